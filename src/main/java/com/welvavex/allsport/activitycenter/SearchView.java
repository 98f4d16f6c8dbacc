/*
 * Runs trip searches against the web API and feeds the results list. The search button reads saved
 * filter indexes from shared preferences, while the filters dialog saves its spinner positions and
 * then searches. Both map those indexes into the parallel min/max arrays loaded in setupViews,
 * clear earlier results and call searchTripsOnWeb. That method remembers its arguments so
 * searchMoreTripsOnWeb can request the next page; its listener stores results through the trip
 * manager and signals the handler, which hides the progress bar and either refreshes the list or
 * shows an error toast. A generation counter lets clearResults discard replies from searches it
 * has superseded.
 */
package com.welvavex.allsport.activitycenter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.welvavex.allsport.AllSportView;
import com.welvavex.allsport.SearchResultsListView;
import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.allsportle.R;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.android.GpsAppActivities;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.restapi.FindTrips;

public class SearchView extends AllSportView {

	/**
	 * Dialog id passed to showDialog by the filters button, and the only id onCreateDialog builds
	 * a dialog for; any other id yields null.
	 */
	protected static final int SEARCH_FILTERS_DIALOG = 1000;

	private SearchResultsListView resultListView;
	private ProgressBar progressBar;
	
	private Handler handler;
	
	/**
	 * Parallel arrays where one filter index picks both the min and the max entry, e.g. distance
	 * index 2 sends min[2] and max[2].
	 */
	private CharSequence[] select_search_distance_min;
	private CharSequence[] select_search_distance_max;
	private CharSequence[] select_search_difficulty_min;
	private CharSequence[] select_search_difficulty_max;
	/**
	 * Indexed by the trailhead filter position; the near-me checkbox forces index 1.
	 */
	private CharSequence[] select_search_trailhead_max;


	public static int ACTIVITY_DIALOG_ID;

	/**
	 * Page size; a search starting at offset 0 asks for rows 0 through 24.
	 */
	private final int MAX_RESULTS_PER_SEARCH = 25;
	
	/**
	 * Arguments of the latest searchTripsOnWeb call, replayed by searchMoreTripsOnWeb and nulled
	 * by clearResults.
	 */
	private String lastSearchString;
	private Activity[] lastSelectedActivities;
	private String lastSelectedMinDist;
	private String lastSelectedMinDur;
	private String lastSelectedMinDif;
	private String lastSelectedMaxDist;
	private String lastSelectedMaxDur;
	private String lastSelectedMaxDif;
	private String lastSelectedMaxDistFromMe;
	private String lastLat;
	private String lastLon;
	
	/**
	 * Set by a failed search and reset only by clearResults; read through errorOccured().
	 */
	private boolean errorOccured = false;
	private boolean searchInProgress = false;
	/**
	 * Bumped by clearResults. Each request's listener keeps the value it started with and ignores
	 * its callback once the two differ, so a superseded search cannot insert results or touch the
	 * flags. Volatile so a change made on one thread is seen by a callback on another.
	 */
	private volatile int searchGeneration = 0;
	
	private SQLiteTripManager sqliteTM;
	
	public SearchView(Context context) {
		super(context);
	}

	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Cast to the SQLite implementation because result counting and clearing are called on it.
		sqliteTM = (SQLiteTripManager) TripManager.getInstance();
		
		resultListView = (SearchResultsListView) findViewById(R.id.SearchResultsView);
		resultListView.setParentView(this);
		
		setupViews();
	}

	/**
	 * Loads the filter value arrays, wires the filters and search buttons, and creates the handler
	 * that reports search outcomes back to this view.
	 */
	private void setupViews() {
		//load arrays resources
		select_search_distance_min = getContext().getResources().getTextArray(R.array.select_search_distance_min);
		select_search_distance_max = getContext().getResources().getTextArray(R.array.select_search_distance_max);
		select_search_difficulty_min = getContext().getResources().getTextArray(R.array.select_search_difficulty_min);
		select_search_difficulty_max = getContext().getResources().getTextArray(R.array.select_search_difficulty_max);
		

		Button filtersRadioButton = (Button) findViewById(R.id.SearchFiltersButton);
		filtersRadioButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showDialog(SEARCH_FILTERS_DIALOG);
			}
		});
		
		select_search_trailhead_max = getContext().getResources().getTextArray(R.array.select_search_trailhead_max);

		progressBar = (ProgressBar) findViewById(R.id.searchresults_progress_bar);
		progressBar.setVisibility(View.GONE);

		// Created here on the UI thread, so network callbacks post to it instead of touching views
		// themselves.
		handler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				// The bar is hidden for both outcomes, before choosing between an error toast and
				// a list refresh.
				progressBar.setVisibility(View.GONE);

				// WelvavexException messages are shown as they are; any other exception gets the
				// generic search error text.
				if (msg.obj != null && msg.obj instanceof Exception) {
					if (msg.obj instanceof WelvavexException) {
						showToast(((Exception)msg.obj).getMessage());
					}
					else {
						showToast(R.string.error_search);
					}
				}
				else {
					// An empty message, or any payload that is not an exception, means the trip
					// manager now holds the new page.
					resultListView.refreshResults();
				}
			}
		};

		Button searchButton = (Button) findViewById(R.id.searchButton);
		searchButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Shown first, and hidden again if the search is abandoned for lack of a position.
				progressBar.setVisibility(View.VISIBLE);

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SearchView.this.getContext());
				// Defaults match an untouched filters dialog: -1 means no activity was ever
				// chosen, and 0 picks the first entry of each array.
				final int activityPreferenceIndex = prefs.getInt("search_filters_activity_index", -1);
				final int distancePreferenceIndex = prefs.getInt("search_filters_distance_index", 0);
				final int difficultyPreferenceIndex = prefs.getInt("search_filters_difficulty_index", 0);
				final int trailHeadPreferenceIndex = prefs.getInt("search_filters_trailhead_index", 0);

				Activity[] selectedActivities = new Activity[] { getAllSportApplication().getCurrentActivity() };
				// Index 0 is the all-activities entry, so index n maps to activity n-1; both 0 and
				// the unset -1 send null, matching that entry.
				if (activityPreferenceIndex > 0) {		// a specific activity selected
					final GpsAppActivities gpsAppActivity = (GpsAppActivities) ActivityManager.getActivities().get(activityPreferenceIndex - 1);
					selectedActivities[0] = gpsAppActivity;
					Debug.debugWrite("SV searching for activities:" + selectedActivities[0].getName());
				}
				else {
					selectedActivities = null;
				}

				//check if nearme checkbox is checked, then overwite value in dat form
				CheckBox cb =(CheckBox) findViewById(R.id.nearMeCheckBox);
				// A checked near-me box replaces the saved trailhead index with 1, e.g. a saved 0
				// becomes 1 and then requires a position.
				int trailDistFromMeIndex = (cb.isChecked()) ? 1 : trailHeadPreferenceIndex;

				String lat = null;
				String lon = null;
				// Any non-zero trailhead index needs coordinates; with index 0 the search still
				// runs, with null lat and lon.
				GpsFixData lastKnownPosition = LocationManager.getActiveLocationManager().getFastFixPosition();
				if (lastKnownPosition != null) {
					lat = String.valueOf(lastKnownPosition.getLatitude());
					lon = String.valueOf(lastKnownPosition.getLongitude());
				}
				else if (trailDistFromMeIndex > 0) {
					progressBar.setVisibility(View.GONE);
					showToast(R.string.cantSearchNoLocation);
					return;
				}

				EditText et = (EditText) findViewById(R.id.searchEditText);

				// Must run before searchTripsOnWeb: it zeroes the stored total and bumps the
				// generation, so replies to an earlier search are dropped.
				clearResults();
				
				searchTripsOnWeb(
						0, // offset
						MAX_RESULTS_PER_SEARCH,		
						et.getText().toString(), // search string
						selectedActivities,
						select_search_distance_min[distancePreferenceIndex].toString(),
						select_search_distance_max[distancePreferenceIndex].toString(),
						null, // min dur
						null, // max dur
						select_search_difficulty_min[difficultyPreferenceIndex].toString(),
						select_search_difficulty_max[difficultyPreferenceIndex].toString(),
						select_search_trailhead_max[trailDistFromMeIndex].toString(),
						lat,
						lon
						);
			}
		});
	}
	
	@Override
	public void onDestroy() {
		// Passes destruction to the results list first, then to the superclass.
		resultListView.onDestroy();
		super.onDestroy();
	}

	/**
	 * Issues one FindTrips request for rows offset through offset+resultSize-1 inclusive, e.g.
	 * offset 25 with size 25 asks for rows 25 to 49, after recording every filter argument for the
	 * next page.
	 */
	private  void searchTripsOnWeb(
			final int offset, 
			final int resultSize, 
			final String searchString, 
			Activity[] selectedActivities, 
			String minDist,
			String maxDist,
			String minDur,
			String maxDur,
			String minDif,
			String maxDif, //difficulty bar
			String maxDistFromMe, // distance form me spinner
			String currentLat,
			String currentLon
		) {
		
		final int generation = searchGeneration;
		RestAPISuccessFailureListener findTripsListener = new RestAPISuccessFailureListener() {
			
			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod findTrips, Exception e) {
				// A failure from a search that clearResults has since replaced is dropped
				// silently.
				if (generation != searchGeneration) {
					return;
				}
				errorOccured = true;
				searchInProgress = false;
				
				Message msg = new Message();
				msg.obj = e;
				handler.sendMessage(msg);
			}
			
			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod method) {
				if (generation != searchGeneration) {
					return;
				}
				SQLiteTripManager tripManager = (SQLiteTripManager) TripManager.getInstance();
				// Stores the returned trips, then records the reported total capped at 1000, e.g.
				// 5000 becomes 1000 and 40 stays 40; hasMoreResults compares this total with the
				// stored count.
				tripManager.insertTripResults(((FindTrips)method).getResults());
		
				// see if this is more or less than 1000
				ConfigurationManager.searchResultNum.set(
						(((FindTrips)method).getResultNum() < 1000) ? 
								((FindTrips)method).getResultNum() : 1000);
				
				searchInProgress = false;

				handler.sendEmptyMessage(0); 
			}
		};

		// used to resubmite search for more results
		lastSearchString = searchString;
		lastSelectedActivities = selectedActivities;
		lastSelectedMinDist = minDist;
		lastSelectedMaxDist = maxDist;
		lastSelectedMinDur = minDur;
		lastSelectedMaxDur = maxDur;
		lastSelectedMinDif = minDif;
		lastSelectedMaxDif = maxDif;
		lastSelectedMaxDistFromMe = maxDistFromMe;
		lastLat = currentLat;
		lastLon = currentLon;

		FindTrips findTrips = new FindTrips(
				findTripsListener,
				searchString, 
				offset,
				offset + resultSize - 1,
				selectedActivities,
				minDist,
				maxDist,
				minDur,
				maxDur,
				minDif,
				maxDif,
				maxDistFromMe, // distance form me spinner
				currentLat,
				currentLon
				);
		
		try {
			// Set before execute, so a completion reported during the call is not overwritten
			// afterwards.
			searchInProgress = true;
			findTrips.execute();
		} catch (Exception e) {
			// An exception thrown while starting the request takes the same path as a failure
			// callback: the flags are updated and the exception goes to the handler for a toast.
			e.printStackTrace();
			errorOccured = true;
			searchInProgress = false;
			Message msg = new Message();
			msg.obj = e;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Requests the next page using the stored result count as offset, e.g. 25 stored rows give
	 * offset 25, with the filters saved by the last searchTripsOnWeb call.
	 */
	public void searchMoreTripsOnWeb() {
		searchTripsOnWeb(
				sqliteTM.getTripSearchResultCount(), // current search results
				MAX_RESULTS_PER_SEARCH,		
				lastSearchString, // search string
				lastSelectedActivities,
				lastSelectedMinDist,
				lastSelectedMaxDist,
				lastSelectedMinDur, // min dur
				lastSelectedMaxDur, // max dur
				lastSelectedMinDif,
				lastSelectedMaxDif,
				lastSelectedMaxDistFromMe,
				lastLat,
				lastLon
				);
	}
	
	public boolean hasMoreResults() {
		// True while the capped total exceeds the stored rows, e.g. a total of 40 with 25 stored;
		// false once all 40 are stored, or when the total is 0 after clearResults.
		return (ConfigurationManager.searchResultNum.get() > sqliteTM.getTripSearchResultCount());
	}
	
	public boolean errorOccured() {
		return errorOccured;
	}

	public boolean isSearchInProgress() {
		return searchInProgress;
	}

	/**
	 * Resets the error, last search information and last search results.
	 */
	private void clearResults() {
		// Zeroing the total keeps hasMoreResults false until a new reply arrives.
		ConfigurationManager.searchResultNum.set(0L);
		// Invalidates the listeners of every request started before this call.
		searchGeneration++;
		sqliteTM.clearTripSearchResults();
		
		errorOccured = false;
		lastSearchString = null;
		lastSelectedActivities = null;
		lastSelectedMinDist = null;
		lastSelectedMaxDist = null;
		lastSelectedMinDur = null;
		lastSelectedMaxDur = null;
		lastSelectedMinDif = null;
		lastSelectedMaxDif = null;
		lastSelectedMaxDistFromMe = null;
		lastLat = null;
		lastLon = null;
	}

	/**
	 * Builds the filters dialog preset from the saved preferences; its OK button saves the spinner
	 * positions, then runs a fresh search as the search button does, but with these selections.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
				
		switch (id) {
		
		case SEARCH_FILTERS_DIALOG:
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SearchView.this.getContext());
			final int activityPreferenceIndex = prefs.getInt("search_filters_activity_index", -1);
			final int distancePreferenceIndex = prefs.getInt("search_filters_distance_index", 0);
			final int difficultyPreferenceIndex = prefs.getInt("search_filters_difficulty_index", 0);
			final int trailHeadPreferenceIndex = prefs.getInt("search_filters_trailhead_index", 0);

			LayoutInflater factory = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View searchFiltersView = factory.inflate(R.layout.search_filters, null); 

			final Spinner activitySpinner = (Spinner) searchFiltersView.findViewById(R.id.activitySpinner);
			GpsAppActivities currentActivity = getAllSportApplication().getCurrentActivity();
			int activityIndex;
			// With no saved choice, the current activity is preselected; indexOf returns -1 when
			// it is not listed, which gives position 0, the all-activities entry. E.g. a current
			// activity at list index 2 preselects position 3.
			if (activityPreferenceIndex == -1) {		// no activity selected
				activityIndex = ActivityManager.getActivities().indexOf(currentActivity) + 1;
			}
			else {
				activityIndex = activityPreferenceIndex;
			}
			activitySpinner.setSelection(activityIndex);

			final Spinner distanceSpinner = (Spinner) searchFiltersView.findViewById(R.id.distSpinner);
			distanceSpinner.setSelection(distancePreferenceIndex);

			final Spinner difficultySpinner = (Spinner) searchFiltersView.findViewById(R.id.difficultySpinner);
			difficultySpinner.setSelection(difficultyPreferenceIndex);

			final Spinner trailHeadSpinner = (Spinner) searchFiltersView.findViewById(R.id.trailHeadSpinner);
			trailHeadSpinner.setSelection(trailHeadPreferenceIndex);
			
			final AlertDialog filtersDialog = new AlertDialog.Builder(getContext()).setView(searchFiltersView).
	    	create();

			Button cancelButton = (Button) searchFiltersView.findViewById(R.id.search_filters_cancel_button);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					filtersDialog.dismiss();
				}
			});

			Button okButton = (Button) searchFiltersView.findViewById(R.id.search_filters_ok_button);
			okButton.setOnClickListener(new View.OnClickListener() {

				// Read once, when this listener is built during dialog creation, not when OK is
				// pressed.
				private final String searchString = ((EditText) findViewById(R.id.searchEditText)).getText().toString();
				
				public void onClick(View view) {
					filtersDialog.dismiss();

					Activity[] selectedActivities = new Activity[] { getAllSportApplication().getCurrentActivity() };
					Debug.debugWrite("SV searching for activitys:" + selectedActivities[0].getName());

					// remember selections 
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SearchView.this.getContext());
					SharedPreferences.Editor e = prefs.edit();
					// Selections are saved before the location check, so they persist even when
					// the search is refused.
					e.putInt("search_filters_activity_index", activitySpinner.getSelectedItemPosition());
					e.putInt("search_filters_distance_index", distanceSpinner.getSelectedItemPosition());
					e.putInt("search_filters_difficulty_index", difficultySpinner.getSelectedItemPosition());
					e.putInt("search_filters_trailhead_index", trailHeadSpinner.getSelectedItemPosition());
					e.commit();
					
					int activitySelection = activitySpinner.getSelectedItemPosition();
					Debug.debugWrite("SV searching for activitySelection:" + activitySelection);
					// Same mapping as the search button: position n means activity n-1, and
					// position 0 means null for all activities.
					if (activitySelection > 0) {		// a specific activity selected
						final GpsAppActivities gpsAppActivity = (GpsAppActivities) ActivityManager.getActivities().get(activitySelection - 1);
						selectedActivities[0] = gpsAppActivity;
						Debug.debugWrite("SV searching for activities:" + selectedActivities[0].getName());
					}
					else {
						selectedActivities = null;
					}
					
					int distanceSelection = distanceSpinner.getSelectedItemPosition();

					int difficultySelection = difficultySpinner.getSelectedItemPosition();

					int trailHeadSelection = trailHeadSpinner.getSelectedItemPosition();
					
					String lat = null;
					String lon = null;
					// The near-me checkbox is not consulted here; only the trailhead position
					// decides whether a location is required.
					GpsFixData lastKnownPosition = LocationManager.getActiveLocationManager().getFastFixPosition();
					if (lastKnownPosition != null) {
						lat = String.valueOf(lastKnownPosition.getLatitude());
						lon = String.valueOf(lastKnownPosition.getLongitude());
					}
					else if (trailHeadSelection > 0) {
						showToast(R.string.cantSearchNoLocation);
						return;
					}

					// Progress is shown only after the location check, so a refused search has
					// nothing to hide.
					progressBar.setVisibility(View.VISIBLE);
					clearResults();
					
					searchTripsOnWeb(
							0, // offset
							MAX_RESULTS_PER_SEARCH,
							searchString, // search string
							selectedActivities,
							select_search_distance_min[distanceSelection].toString(),
							select_search_distance_max[distanceSelection].toString(),
							null,
							null,
							select_search_difficulty_min[difficultySelection].toString(),
							select_search_difficulty_max[difficultySelection].toString(),
							select_search_trailhead_max[trailHeadSelection].toString(),
							lat,
							lon
							);
				}
			});
			dialog = filtersDialog;
		}
		
		return dialog;
	}
}
