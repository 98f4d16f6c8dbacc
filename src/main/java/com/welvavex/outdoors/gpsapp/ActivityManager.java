/*
 * Builds and holds the static list of selectable activities and gives each activity its default
 * trip fields. init fills the shared activities Vector with a set that depends on the configured
 * application name. getActivityById, sortActivities and resetTripFields all read that same Vector,
 * so init or setActivities has to run before them. sortActivities first loads per-activity usage
 * counts from a record store, whose name the static initializer picks from the app type, and then
 * sorts the list. getDefaultFields maps an activity id to a newly built Vector of fields fetched
 * from TripFieldManager.
 */
package com.welvavex.outdoors.gpsapp;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.file.RecordEnumeration;
import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.Sort;
import com.welvavex.mobile.util.TextUtil;

import java.util.Vector;

public class ActivityManager {
	/**
	 * Numeric activity ids. They are the keys read from the front of each field-store record,
	 * matched by getActivityById and switched on by getDefaultFields, so changing a value stops
	 * records already stored under the old number from matching.
	 */
	public static final int BACKPACKING_ID = 1;
	public static final int BMX_ID = 41;
	public static final int BOATING_ID = 40;
	public static final int CAMPING_ID = 12;
	public static final int CANYONEERING_ID = 28;
	public static final int CLIMBING_ID = 2;
	public static final int DRIVING_ID = 31;
	public static final int FISHING_ID = 10;
	public static final int FLYING_ID = 17;
	public static final int FOUR_WHEELING_ID = 23;
	public static final int GEOCACHING_ID = 19;
	public static final int HIKING_ID = 3;
	public static final int HORSEBACK_RIDING_ID = 20;
	public static final int HUNTING_ID = 11;
	public static final int MOTOCROSSING_ID = 22;
	public static final int MOTOR_BOATING_ID = 13;
	public static final int MOUNTAINEERING_ID = 5;
	public static final int MTN_BIKING_ID = 4;
	public static final int OTHER_ID = 26;
	public static final int PADDLING_ID = 6;
	public static final int PARKOUR_ID = 42;
	public static final int PROSPECTING_ID = 25;
	public static final int RAFTING_ID = 18;
	public static final int ROAD_BIKING_ID = 7;
	public static final int RUNNING_ID = 8;
	public static final int SAILING_ID = 21;
	public static final int SKATE_BOARDING_ID = 44;
	public static final int SKATING_ID = 39;
	public static final int SKIING_ID = 15;
	public static final int SNOW_BOARDING_ID = 16;
	public static final int SNOW_MOBILING_ID = 24;
	public static final int SNOW_SHOEING_ID = 27;
	public static final int SURFING_ID = 43;
	public static final int SWIMMING_ID = 30;
	public static final int TRAIL_RUNNING_ID = 9;
	public static final int WALKING_ID = 29;
	public static final int XC_SKIING_ID = 14;
	/**
	 * Not final because the static initializer may replace it before any store is opened;
	 * setUsageCounterValues opens whichever name is current at that moment.
	 */
	public static String ACTIVITY_FIELD_STORE = "GPSAPP_ACTIVITY_FIELD_TABLE"; 
	/**
	 * Shared list of Activity objects read by every lookup; init and setActivities replace the
	 * reference rather than editing the old Vector.
	 */
	protected static Vector activities = new Vector();
	
	static {
		// app type 2 keeps its activity fields in a separate store
		if (ConfigurationManager.appType.get() == 2)
			ACTIVITY_FIELD_STORE = "OUTDOORS_ACTIVITY_FIELD_TABLE";

	}
	
	/**
	 * Rebuilds the list from new objects on every call, so repeated calls never duplicate entries,
	 * but usage counts and fields set on the previous objects are gone until sortActivities or
	 * resetTripFields runs again.
	 */
	public static void init() {
		activities = new Vector();

		// We should have flags for what kind of application we are. 
		if ("AllSportGPS".equalsIgnoreCase(ConfigurationManager.applicationName.get())) {
			// The all-sport set uses plain Activity with a boolean flag that is true only for
			// running and walking. It has no OTHER_ID entry, so getActivityById returns null for
			// any id outside these five.
			activities.addElement(new Activity(ResourceManager.getString("running"), "img_icon_activity_running", RUNNING_ID, true));
			activities.addElement(new Activity(ResourceManager.getString("walking"), "img_icon_activity_walking", WALKING_ID, true));
			activities.addElement(new Activity(ResourceManager.getString("roadBiking"), "img_icon_activity_road_cycling", ROAD_BIKING_ID, false));
			activities.addElement(new Activity(ResourceManager.getString("mtnBiking"), "img_icon_activity_mountain_biking", MTN_BIKING_ID, false));
			activities.addElement(new Activity(ResourceManager.getString("skiing"), "img_icon_activity_skiing_snowboarding", SKIING_ID, false));

		} else if ("WelvavexOutdoorsBP".equalsIgnoreCase(ConfigurationManager.applicationName.get())) {
			activities.addElement(new NavigationActivity(ResourceManager.getString("backpacking"), "img_icon_activity_backpacking", BACKPACKING_ID));
			// Inserted at index 0 after backpacking was added, so the list reads basic navigation,
			// backpacking, trail running and so on. This is the only set with an OTHER_ID entry,
			// which getActivityById uses as its fallback.
			activities.insertElementAt(new NavigationActivity(ResourceManager.getString("basicNavigation"), "img_icon_activity_basic_navigation", OTHER_ID), 0);
			activities.addElement(new NavigationActivity(ResourceManager.getString("trailRunning"), "img_icon_activity_trail_running", TRAIL_RUNNING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("mtnBiking"), "img_icon_activity_mountain_biking", MTN_BIKING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("hiking"), "img_icon_activity_hiking", HIKING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("mountaineering"), "img_icon_activity_mountaineering", MOUNTAINEERING_ID));
		} else {
			// The default set holds 32 navigation activities and no OTHER_ID entry; ids such as
			// BMX_ID or PARKOUR_ID are not in it, so looking them up yields null.
			activities.addElement(new NavigationActivity(ResourceManager.getString("hiking"), "img_icon_activity_hiking", HIKING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("driving"), "img_icon_activity_driving", DRIVING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("running"), "img_icon_activity_running", RUNNING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("walking"), "img_icon_activity_walking", WALKING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("roadBiking"), "img_icon_activity_road_cycling", ROAD_BIKING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("mtnBiking"), "img_icon_activity_mountain_biking", MTN_BIKING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("downhillSkiing"), "img_icon_activity_skiing_snowboarding", SKIING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("backpacking"), "img_icon_activity_backpacking", BACKPACKING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("climbing"), "img_icon_activity_climbing", CLIMBING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("mountaineering"), "img_icon_activity_mountaineering", MOUNTAINEERING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("paddling"), "img_icon_activity_paddling", PADDLING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("trailRunning"), "img_icon_activity_trail_running", TRAIL_RUNNING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("fishing"), "img_icon_activity_fishing", FISHING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("hunting"), "img_icon_activity_hunting", HUNTING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("camping"), "img_icon_activity_camping", CAMPING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("motorBoating"), "img_icon_activity_motor_boating", MOTOR_BOATING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("xcSkiing"), "img_icon_activity_xc_skiing", XC_SKIING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("snowBoarding"), "img_icon_activity_snow_boarding", SNOW_BOARDING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("flying"), "img_icon_activity_flying", FLYING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("rafting"), "img_icon_activity_rafting", RAFTING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("geocaching"), "img_icon_activity_geocaching", GEOCACHING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("horsebackRiding"), "img_icon_activity_horse_riding", HORSEBACK_RIDING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("sailing"), "img_icon_activity_sailing", SAILING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("motocrossing"), "img_icon_activity_moto_crossing", MOTOCROSSING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("fourWheeling"), "img_icon_activity_four_wheeling", FOUR_WHEELING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("snowMobiling"), "img_icon_activity_snow_mobiling", SNOW_MOBILING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("prospecting"), "img_icon_activity_prospecting", PROSPECTING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("snowShoeing"), "img_icon_activity_snow_shoeing", SNOW_SHOEING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("canyoneering"), "img_icon_activity_canyoneering", CANYONEERING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("swimming"), "img_icon_activity_swimming", SWIMMING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("skating"), "img_icon_activity_roller_blading", SKATING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("boating"), "img_icon_activity_boating", BOATING_ID));
		}
	}
	
	/**
	 * Linear scan of the static list. An id with no match falls back to the OTHER_ID entry by
	 * looking that id up again, and gives null when the list has no OTHER_ID entry.
	 */
	public static Activity getActivityById(int id) {
		activities = getActivities();
		for (int i=0; i<activities.size(); i++) {
			Activity activity = (Activity) activities.elementAt(i);
			if (activity.getId() == id) {
				return activity;
			}
		}
		// Ends the fallback: the second call passes OTHER_ID, so recursion is at most one level
		// deep. Example: id 99 in the backpacking set returns the basic navigation entry, while in
		// the default set both scans miss and null comes back.
		if (id == OTHER_ID) {
			return null;
		}
		return getActivityById(OTHER_ID);
	}
	
	/**
	 * Copies the usage number from every record of the activity field store onto the matching
	 * Activity in the shared list. Any exception stops reading the remaining records and is only
	 * logged; counts already applied stay on their activities.
	 */
	protected static void setUsageCounterValues(Vector activities) {
		RecordStore fieldRecords = null;
		RecordEnumeration re = null;
		try {
			// Opened on each call and closed in the finally block, so the store is not held open
			// between sorts.
			fieldRecords = Application.getPlatformProvider().openRecordStore(ACTIVITY_FIELD_STORE, true);
			re = fieldRecords.enumerateRecords(false);
			
			while (re.hasNextElement()) {
				int recordId = re.nextRecordId();
				
				// Text before the first comma is the activity id. A record without a comma makes
				// indexOf return -1, so substring throws, and non-numeric id text makes parseInt
				// throw; either way the outer catch ends the scan for all later records.
				String fieldData = new String(fieldRecords.getRecord(recordId));
				
				// record layout: "<activityId>,...;<usage>"
				int activityRecordId = Integer.parseInt(fieldData.substring(0,fieldData.indexOf(",")));
				Debug.debugWrite("Activity Field Store: " + fieldData);
				
				// Records keyed -1 belong to no activity and are skipped before any lookup.
				if (activityRecordId == -1) {
					continue;
				}
				
				// Goes through the fallback lookup, so a record whose id is missing from the list
				// updates the OTHER_ID entry when the list has one, and is skipped when the lookup
				// gives null.
				Activity activity = getActivityById(activityRecordId);
				if (activity == null) {
					continue;
				}
				
				// The usage is the text after the first semicolon. Example: "3,5,6;7" parses id 3
				// from before the comma and sets usage 7 on the HIKING_ID activity. A record with
				// no semicolon or a non-numeric usage leaves the previous count in place, and
				// later records for the same activity overwrite earlier ones.
				Vector usageVector = TextUtil.split(fieldData, ";");
				if (usageVector.size() > 1) {
					String usageString = (String) usageVector.elementAt(1);
					try {
						activity.setUsage(Integer.parseInt(usageString));
					} catch (NumberFormatException nfe) {

					}
				}
			}
			
		} catch (Exception e) {
			Debug.debugWrite("Error while usage counter from RMS");
		} finally {
			// Runs on success and failure alike, so the enumeration is destroyed and the store
			// closed even when parsing throws; errors from closing are ignored.
			if (re != null) {
				re.destroy();
			}
			if (fieldRecords != null) {
				try {
					fieldRecords.closeRecordStore();
				} catch (Exception e) {}
			}
		}
	}
	
	/**
	 * Replaces the shared list outright; later lookups, sorts and resets all work on the Vector
	 * passed here.
	 */
	public static void setActivities(Vector activities) {
		ActivityManager.activities = activities;
	}

	public static Vector getActivities() {
		return activities;
	}
	
	/**
	 * Loads stored usage counts first so the Activity objects already carry them when Sort.sort
	 * reorders the shared Vector, using a blank Activity with id -1 as its second argument.
	 */
	public static void sortActivities() {
		setUsageCounterValues(getActivities());
		Sort.sort(activities, new Activity("", -1, false));
	}

	/**
	 * Returns a new Vector on each call, so the Vector itself is never shared between activities.
	 * Ids without their own case, OTHER_ID among them, get distance, total time and speed; hunting
	 * leads with location and has seven fields, the most of any case.
	 */
	public static Vector getDefaultFields(int activityId) {
		Vector fields = new Vector();
		switch (activityId) {
			case HIKING_ID:
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.DISTANCE_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.TOTAL_TIME_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.SPEED_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.AVG_SPEED_ID));
				break;
			// Mountain biking, road biking and BMX share one list, as do walking and running,
			// which show pace and average pace instead of speed and average speed.
			case MTN_BIKING_ID:
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.DISTANCE_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.TOTAL_TIME_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.SPEED_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.AVG_SPEED_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.CALORIES_ID));
				break;
			case ROAD_BIKING_ID:
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.DISTANCE_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.TOTAL_TIME_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.SPEED_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.AVG_SPEED_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.CALORIES_ID));
				break;
			case BMX_ID:
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.DISTANCE_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.TOTAL_TIME_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.SPEED_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.AVG_SPEED_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.CALORIES_ID));
				break;	
			case WALKING_ID:
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.DISTANCE_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.TOTAL_TIME_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.PACE_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.AVG_PACE_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.CALORIES_ID));
				break;
			case RUNNING_ID:
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.DISTANCE_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.TOTAL_TIME_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.PACE_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.AVG_PACE_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.CALORIES_ID));
				break;
			case HUNTING_ID:
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.LOCATION_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.SPEED_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.DIRECTION_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.ELEVATION_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.PACE_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.TOTAL_TIME_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.DISTANCE_ID));
				break;
			case SKIING_ID:
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.DISTANCE_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.TOTAL_TIME_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.SPEED_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.AVG_SPEED_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.MAX_SPEED_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.CALORIES_ID));
				break;
			default:
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.DISTANCE_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.TOTAL_TIME_ID));
				fields.addElement(TripFieldManager.getFieldById(TripFieldManager.SPEED_ID));
				break;
		}
		return fields;
	}

	/**
	 * Gives every activity now in the shared list its own freshly built default field Vector,
	 * discarding fields set before. Only activities present at call time are covered, so this must
	 * run after init or setActivities.
	 */
	public static void resetTripFields() {
		Vector activities = getActivities();
		for (int i=0; i<activities.size(); i++) {
			Activity activity = (Activity) activities.elementAt(i);
			activity.setFields(getDefaultFields(activity.getId()));
		}
	}
}
