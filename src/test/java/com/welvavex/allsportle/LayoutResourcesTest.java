/*
 * Checks the app's resources against what its code expects, under a plain Application so none of
 * the app's own startup runs. A custom inflater swaps every project view for a LinearLayout tagged
 * with its class name. The LAYOUTS and SLOTS tables then drive two tests over inflated layouts. A
 * third test parses preference screens as raw XML for their keys, and a fourth checks that
 * parallel arrays have matching lengths and expected entries. Every resource name is resolved
 * through id, which fails with the missing name instead of returning zero.
 */
package com.welvavex.allsportle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

import android.app.Application;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Inflates each layout the code loads and finds every id its code looks up, of the type the code
 * casts it to. The project's own view classes are checked by their tag name: they are put in as
 * plain layouts here, so that this test needs no running application behind them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutResourcesTest {

	/**
	 * Package prefixes joined to class names in the LAYOUTS table.
	 */
	private static final String AS = "com.welvavex.allsport.";
	private static final String MA = "com.welvavex.mobile.android.";

	/** layout name, then id=Type pairs; a Type with a dot is a project view class. */
	private static final String[][] LAYOUTS = {
		{ "main", "drawer=SlidingDrawer", "Gallery01=" + MA + "widgets.WarpFlow", "goButton=Button",
			"menu_profile_button=Button", "menu_settings_button=Button", "menu_help_button=Button",
			"menu_messages_button=Button", "forecast_view=" + AS + "mainpage.ForecastView", "temperatureText=TextView",
			"weatherImg=ImageView", "locationText=TextView", "change_location=Button", "MyCastAd=ImageView",
			"condition_entries_layout=View", "currentConditionText=TextView", "lastUpdatedText=TextView",
			"entry_5=LinearLayout", "forecast_entries_layout=LinearLayout", "day_5=LinearLayout", "dayText=TextView",
			"dayImgView=ImageView", "dayHighText=TextView", "dayLowText=TextView", "label_view=TextView",
			"value_view=TextView" },
		{ "login_create_prompt", "login_button=Button", "create_button=Button", "later_button=Button",
			"check_nevermore=CheckBox" },
		{ "activitycenter", "title=TextView", "icon=ImageView", "MyRunsButton=Button", "new_button=Button",
			"StatsView=" + AS + "activitycenter.StatsView", "MyRunsView=" + AS + "activitycenter.TripListView",
			"SearchView=" + AS + "activitycenter.SearchView", "ToolsView=GridView", "MenuButtons=RadioGroup",
			"HomeButton=Button", "SearchButton=Button", "ToolsButton=Button",
			"weeklyTripList=" + AS + "activitycenter.SimpleTripListView", "ChartType=RadioGroup", "weekButton=Button",
			"monthButton=Button", "aggregatelinearLayoutLeft=LinearLayout", "aggregatelinearLayoutMiddle=LinearLayout",
			"aggregatelinearLayoutRight=LinearLayout", "statsChartHeadingText=TextView",
			"weeklyTripList_exit_button=ImageButton", "statsLinearLayout=View", "chartsButtons=View",
			"chartView=com.soldario.aiCharts.ChartView", "weeklyTripList_nav_pane=View", "weeklyTripList_heading=TextView",
			"lastDaysTitle=TextView", "TripList=ListView", "no_trips=TextView", "tripList_status_text=TextView",
			"sync_button=ImageView", "SearchResultsView=" + AS + "SearchResultsListView", "SearchTripList=ListView",
			"SearchFiltersButton=Button", "searchresults_progress_bar=ProgressBar", "searchButton=Button",
			"nearMeCheckBox=CheckBox", "searchEditText=EditText" },
		{ "tool_grid_item", "ToolLabel=TextView", "ToolImage=ImageButton" },
		{ "list_item_mytrip", "NameView=TextView", "DateView=TextView", "DetailView1=TextView", "DetailView2=TextView",
			"QuickActionButton=ImageButton", "list_item_fully_saved_status_icon=ImageView" },
		{ "progressbar_w_label", "progress_label=TextView" },
		{ "search_filters", "activitySpinner=Spinner", "distSpinner=Spinner", "difficultySpinner=Spinner",
			"trailHeadSpinner=Spinner", "search_filters_cancel_button=Button", "search_filters_ok_button=Button" },
		{ "tripview", "activity_title=TextView", "activity_icon=ImageView", "TripMapView=" + AS + "tripview.TripMapsView",
			"TripStatsView=" + AS + "tripview.TripStatsView", "TripChartsView=" + AS + "tripview.TripChartView",
			"TripLapsView=" + AS + "tripview.TripLapsView", "TripViewMenuButtons=RadioGroup", "MapsButton=Button",
			"StatsButton=Button", "ChartsButton=Button", "LapsButton=Button", "ExpandedStats=View", "SingleRowStats=View",
			"ButtonFullScreenMap=ImageButton", "ButtonHalfScreenMap=ImageButton", "LinearLayoutStatsSmall=LinearLayout",
			"LinearLayoutStatsFirstRow=LinearLayout", "LinearLayoutStatsSecondRowLeft=LinearLayout",
			"LinearLayoutStatsSecondRowRight=LinearLayout", "mapview=" + MA + "map.WelvavexMapView",
			"MapTypeSpinner=Spinner", "CenterMapButton=ToggleButton", "weatherTemp=TextView", "weatherIcon=ImageView",
			"menu_lap_button=Button", "menu_capture_button=Button", "menu_start_button=Button", "menu_stop_button=Button",
			"gps_indicator=" + MA + "widgets.GPSIndicator", "StatusText=TextView",
			"TripViewStatsFirstRow=LinearLayout", "TripViewStatsFourthRowRight=LinearLayout",
			"ChartTypeSpinner=Spinner", "chartView=com.soldario.aiCharts.ChartView",
			"LapTreeView=" + AS + "tripview.LapTreeView", "LapList=ExpandableListView", "AutoLapButton=Button",
			"AutoLapsSection=LinearLayout" },
		{ "tripreview", "TripMapView=" + AS + "tripview.TripMapsView", "mapview=" + MA + "map.WelvavexMapView",
			"menu_guide_button=Button", "menu_media_gallery_button=Button", "menu_race_button=Button",
			"menu_stop_button=Button", "menu_lap_button=Button", "menu_start_button=Button", "StatusText=TextView" },
		{ "list_item_lap_header", "NameView=TextView", "LapTimeView=TextView", "DistView=TextView" },
		{ "list_item_lap_detail", "LabelView=TextView", "ValueView=TextView" },
		{ "searchresults_preview", "trip_preview_img_view=ImageView", "trip_preview_name=TextView",
			"trip_preview_summary=TextView", "tripstats_entries_layout=LinearLayout", "trip_preview_trailhead=TextView",
			"menu_download_button=Button", "menu_raceagainst_button=Button", "menu_useasguide_button=Button" },
		{ "forecast_condition_entry", "label_view=TextView", "value_view=TextView" },
		{ "help", "help_version=TextView" },
		{ "beta", "edit_email=EditText", "edit_unlock=EditText", "beta_error_text=TextView" },
		{ "allsport_online", "imageButton1=ImageView" },
		{ "cowbell", "CowbellDebugTextView01=TextView", "CowbellDebugTextView06=TextView" },
		{ "program_edit_dialog", "ButtonAdd=Button", "ButtonSave=Button", "ButtonDelete=Button", "nameField=TextView",
			"trigger_list=LinearLayout" },
		{ "program_edit_item", "typeSpinner=Spinner", "valueUnit=TextView", "valueField=EditText", "ButtonDelete=Button" },
		{ "lvl_dialog", "buy_button=Button", "email_support_button=Button", "exit_button=Button" },
		{ "dialog_popup_info_details", "titleText=TextView", "info_text=TextView", "show_media_button=View",
			"ok_button=Button" },
		{ "dialog_popup_info_menu", "titleText=TextView", "info_text=TextView", "show_details_button=Button",
			"goto_button=Button" },
		{ "dialog_mark", "mark_button=Button", "photo_button=Button", "video_button=Button", "audio_button=Button",
			"gallery_button=ImageButton" },
		{ "gallery_view", "media_gallery=Gallery" },
		{ "media_options", "menu_gallery_button=Button", "menu_take_photo_button=Button",
			"menu_take_video_button=Button" },
		{ "dialog_overlays", "mapTypeSpinner=Spinner", "map_overlay_layout=LinearLayout" },
		{ "item_checkable", "item_label=TextView", "check_button=CheckBox" },
		{ "map_info_popup", "info_text=TextView" },
		{ "dialog_waypoint", "name_entry=View", "desc_entry=View", "label_view=TextView", "entry_view=TextView",
			"position_entry=" + MA + "widgets.PositionEntryView", "layoutUTM=View", "layoutDMS=View",
			"latitude_entry=View", "longitude_entry=View", "direction_button=ToggleButton", "deg=EditText",
			"min=EditText", "sec=EditText", "grid=EditText", "east=EditText", "north=EditText",
			"format_spinner=Spinner" },
		{ "dialog_trip_create", "name_entry=View", "label_view=TextView", "entry_view=TextView",
			"auto_create_checkbox=CheckBox" },
		{ "dialog_jump", "ToolsView=GridView" },
		{ "dialog_locations", "location_list=ListView" },
		{ "item_location_checkable", "location_name=TextView", "default_check=CheckBox", "delete_button=ImageButton" },
		{ "not_logged_in", "button_login=Button", "button_register=Button", "button_skip=Button" },
		{ "publish", "button_send=Button", "toggle_share=ToggleButton", "toggle_facebook=ToggleButton",
			"toggle_twitter=ToggleButton" },
		{ "forward_geocoding_dialog", "find_location_progress=View", "find_location_error=TextView",
			"find_location_entry=EditText", "search_button=ImageButton", "my_location_button=Button" },
		{ "dialog_track_edit", "TitleEditView=EditText", "DescriptionEditView=EditText" },
		{ "trip_edit_detail", "TitleEditView=EditText", "DescriptionEditView=EditText", "ButtonOk=Button" },
		{ "login", "edit_username=EditText", "edit_password=EditText", "error_text=TextView" },
		{ "register", "edit_username=EditText", "edit_password=EditText", "error_text=TextView",
			"login_button=Button", "edit_password_confirm=EditText", "edit_email=EditText", "edit_weight=EditText",
			"unitsSpinner=Spinner", "registration=RelativeLayout", "weight=RelativeLayout" },
		{ "weight", "unitsSpinner=Spinner", "edit_weight=EditText" },
		{ "messages", "no_messages=RelativeLayout", "message_list=ListView", "progress_bar=LinearLayout" },
		{ "list_item_message", "SubjectView=TextView", "FromView=TextView", "DateView=TextView",
			"QuickActionButton=ImageButton" },
		{ "message_detail", "MessageView=WebView", "SubjectView=TextView", "FromView=TextView",
			"progress_bar=ProgressBar" },
		{ "actionbar", "ActionsView=ViewGroup" },
		{ "actionbar_item", "ActionLabel=TextView", "ActionImage=ImageView" },
		{ "splash" }, { "search_main" }, { "searchresults_main" },
	};

	/**
	 * Stat slots whose children the code reads by position: layout, slot ids, then the child
	 * paths that must be TextViews ("1/0" is child 0 of child 1).
	 */
	private static final String[][][] SLOTS = {
		{ { "activitycenter" }, { "aggregatelinearLayoutLeft", "aggregatelinearLayoutMiddle", "aggregatelinearLayoutRight" },
			{ "0", "1", "2" } },
		{ { "tripview" }, { "LinearLayoutStatsFirstRow", "LinearLayoutStatsSecondRowLeft", "LinearLayoutStatsSecondRowRight" },
			{ "0", "1" } },
		{ { "tripview" }, { "LinearLayoutStatsSmall" }, { "0", "1", "2" } },
		{ { "tripview" }, { "TripViewStatsFirstRow", "TripViewStatsSecondRowLeft", "TripViewStatsSecondRowRight",
			"TripViewStatsThirdRowLeft", "TripViewStatsThirdRowRight", "TripViewStatsFourthRowLeft",
			"TripViewStatsFourthRowRight" }, { "0", "1/0", "1/1" } },
	};

	/** preference screens loaded through R.layout, then the keys their activities bind. */
	private static final String[][] PREFERENCES = {
		{ "profile", "weight_edit", "unit_system", "facebook_checkbox", "twitter_checkbox", "youtube_checkbox",
			"login", "register" },
		{ "settings", "update_distance_edit", "rest_detection_checkbox", "cache_maps_checkbox",
			"maps_cache_size_edit", "autostart_checkbox", "media_deletion_checkbox", "sound_checkbox" },
		{ "twitter_pref", "twitter_user", "twitter_password" },
		{ "youtube_login", "youtube_user", "youtube_password" },
	};

	/** Puts a plain layout, tagged with its class name, in place of each project view. */
	private static LayoutInflater inflater(Context context) {
		// cloneInContext gives this test its own inflater, so the factory is not set on the
		// context's shared one, which accepts only one factory.
		LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
		inflater.setFactory2(new LayoutInflater.Factory2() {
			// The parent is ignored; both overloads share one rule.
			public View onCreateView(View parent, String name, Context c, AttributeSet attrs) {
				return onCreateView(name, c, attrs);
			}

			public View onCreateView(String name, Context c, AttributeSet attrs) {
				// Returning null hands framework views such as Button back to the inflater's
				// normal creation.
				if (!name.startsWith("com.welvavex.") && !name.startsWith("com.soldario.")) {
					return null;
				}
				LinearLayout stand = new LinearLayout(c, attrs);
				// The full tag name is kept for the comparison in
				// eachLayoutHoldsTheViewsItsCodeLooksUp.
				stand.setTag(name);
				return stand;
			}
		});
		return inflater;
	}

	/**
	 * getIdentifier returns 0 when no resource of that type and name exists, and the assertion
	 * turns that into a message naming it.
	 */
	private static int id(Context context, String type, String name) {
		int id = context.getResources().getIdentifier(name, type, context.getPackageName());
		assertTrue(type + " " + name + " is missing", id != 0);
		return id;
	}

	/**
	 * Resolves a bare type name by trying three framework packages in order. For example, Button
	 * is found in android.widget, View and ViewGroup in android.view, and WebView in
	 * android.webkit.
	 */
	private static Class<?> viewClass(String simpleName) throws ClassNotFoundException {
		String[] packages = { "android.widget.", "android.view.", "android.webkit." };
		for (String p : packages) {
			try {
				return Class.forName(p + simpleName);
			} catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		// Reached only when none of the three packages has the class.
		throw new ClassNotFoundException(simpleName);
	}

	@Test
	public void eachLayoutHoldsTheViewsItsCodeLooksUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Layouts are inflated under the app theme, so attributes that refer to the theme can
		// resolve.
		context.setTheme(R.style.GpsAppTheme);
		LayoutInflater inflater = inflater(context);
		for (String[] entry : LAYOUTS) {
			// A null root inflates the layout as a detached tree.
			View root = inflater.inflate(id(context, "layout", entry[0]), null);
			for (int i = 1; i < entry.length; i++) {
				// Splits at the first '=':
				// "Gallery01=com.welvavex.mobile.android.widgets.WarpFlow" gives name Gallery01
				// and type com.welvavex.mobile.android.widgets.WarpFlow.
				String name = entry[i].substring(0, entry[i].indexOf('='));
				String type = entry[i].substring(entry[i].indexOf('=') + 1);
				View view = root.findViewById(id(context, "id", name));
				String where = entry[0] + "/" + name;
				assertNotNull(where + " not found", view);
				// A dot marks a project view, which the factory replaced, so its tag is compared;
				// the chartView entry under com.soldario is handled the same way.
				if (type.indexOf('.') >= 0) {
					assertEquals(where, type, view.getTag());
				} else {
					// isInstance accepts subclasses, so an ImageButton meets an ImageView entry
					// and any view meets a View entry.
					assertTrue(where + " is " + view.getClass().getName() + ", not " + type,
							viewClass(type).isInstance(view));
				}
			}
		}
	}

	@Test
	public void statSlotsHoldTheTextsTheCodeReadsByPosition() {
		Context context = RuntimeEnvironment.getApplication();
		context.setTheme(R.style.GpsAppTheme);
		LayoutInflater inflater = inflater(context);
		// Each SLOTS entry holds the layout name at [0][0], the slot ids at [1] and the child
		// paths at [2].
		for (String[][] slots : SLOTS) {
			View root = inflater.inflate(id(context, "layout", slots[0][0]), null);
			for (String slot : slots[1]) {
				for (String path : slots[2]) {
					// The slot is looked up again for every path, because the walk below
					// overwrites view.
					View view = root.findViewById(id(context, "id", slot));
					// "1/0" takes child 1 of the slot, then child 0 of that. A step on a view that
					// is not a ViewGroup throws ClassCastException.
					for (String index : path.split("/")) {
						view = ((android.view.ViewGroup) view).getChildAt(Integer.parseInt(index));
					}
					// A missing child leaves view null, which instanceof also rejects.
					assertTrue(slot + " child " + path + " is no TextView", view instanceof android.widget.TextView);
				}
			}
		}
	}

	@Test
	public void preferenceScreensHoldTheKeysTheirActivitiesBind() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		for (String[] entry : PREFERENCES) {
			Set<String> keys = new HashSet<String>();
			// Preference screens are read as raw XML rather than inflated, so only their
			// attributes are looked at.
			XmlResourceParser parser = context.getResources().getXml(id(context, "layout", entry[0]));
			// Walks every parse event until the end of the document, collecting the android:key of
			// each start tag.
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				if (e == XmlPullParser.START_TAG) {
					// The attribute is looked up in the Android namespace, so keys in other
					// namespaces are not counted.
					String key = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
					if (key != null) {
						keys.add(key);
					}
				}
			}
			// Every listed key must appear somewhere in the screen; extra keys are allowed.
			for (int i = 1; i < entry.length; i++) {
				assertTrue(entry[0] + " lacks key " + entry[i], keys.contains(entry[i]));
			}
		}
	}

	@Test
	public void arraysMeetWhatTheCodeRequires() {
		Context context = RuntimeEnvironment.getApplication();
		android.content.res.Resources res = context.getResources();
		// the activity arrays are read by one index, and unknown ids fall back to OTHER_ID 26
		int[] activityIds = res.getIntArray(R.array.activity_id);
		boolean other = false;
		for (int activityId : activityIds) {
			// The scan covers all ids, so id 26 may sit at any position.
			other |= activityId == 26;
		}
		assertTrue("activity id 26 is missing", other);
		// These four text arrays are read with the same index as activity_id, so each must have
		// the same length.
		int[] parallel = { R.array.activity_name, R.array.activity_center_name, R.array.activity_button_name,
				R.array.activity_trip_name };
		for (int array : parallel) {
			assertEquals(activityIds.length, res.getTextArray(array).length);
		}
		// The icon and pace arrays are read as typed arrays, which are recycled once the checks
		// are done.
		android.content.res.TypedArray icons = res.obtainTypedArray(R.array.activity_icon);
		android.content.res.TypedArray pace = res.obtainTypedArray(R.array.activity_uses_pace);
		assertEquals(activityIds.length, icons.length());
		assertEquals(activityIds.length, pace.length());
		for (int i = 0; i < icons.length(); i++) {
			// An icon entry whose drawable cannot be loaded fails here.
			assertNotNull(icons.getDrawable(i));
		}
		icons.recycle();
		pace.recycle();
		// trip fields: NONE first, the other arrays parallel
		int[] fieldIds = res.getIntArray(R.array.tripview_stats_id);
		// Index 0 of tripview_stats_id must be 0.
		assertEquals(0, fieldIds[0]);
		assertEquals(fieldIds.length, res.getTextArray(R.array.tripview_stats).length);
		assertEquals(fieldIds.length, res.getTextArray(R.array.tripview_stats_short).length);
		// search filter values in line with their labels
		int[][] filters = { { R.array.select_search_distance, R.array.select_search_distance_min,
				R.array.select_search_distance_max }, { R.array.select_search_difficulty,
				R.array.select_search_difficulty_min, R.array.select_search_difficulty_max },
				{ R.array.select_search_trailhead, R.array.select_search_trailhead_max } };
		// filter[0] holds the labels and the following arrays must match its length; the trailhead
		// filter has only a max array.
		for (int[] filter : filters) {
			for (int i = 1; i < filter.length; i++) {
				assertEquals(res.getTextArray(filter[0]).length, res.getTextArray(filter[i]).length);
			}
		}
		// the map type menu and spinner name the types by their first character
		assertEquals(res.getTextArray(R.array.mapTypeNames).length, res.getTextArray(R.array.mapTypeValues).length);
		// common_resource names library string fields that GpsApp copies by reflection
		for (String key : res.getStringArray(R.array.common_resource)) {
			try {
				// getField finds R.string's public fields, so each key must name a string in the
				// library's R.
				com.welvavex.mobile.android.R.string.class.getField(key);
			} catch (NoSuchFieldException e) {
				// A missing field is rethrown as an assertion failure naming the key.
				throw new AssertionError("common_resource names no string " + key);
			}
		}
		// WeightActivity compares the unit entries with these two strings
		String[] units = res.getStringArray(R.array.units);
		// The order matters: english must be entry 0 and metric entry 1.
		assertEquals(context.getString(R.string.english), units[0]);
		assertEquals(context.getString(R.string.metric), units[1]);
	}
}
