/*
 * Fills the spinners of the filters layout once inflation finishes. The activity spinner lists an
 * all-activities entry followed by every activity name. The distance, difficulty and trailhead
 * spinners take their choices from string-array resources through setupSpinner. The positions
 * chosen here are what SearchView stores and maps back to activities and filter values.
 */
package com.welvavex.allsport.activitycenter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.welvavex.allsport.AllSportView;
import com.welvavex.allsportle.R;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.android.GpsAppActivities;

import java.util.Vector;

public class SearchFiltersView extends AllSportView{

	public SearchFiltersView(Context context) {
		super(context);
	}

	public SearchFiltersView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setupViews();
	}

	private void setupViews() {
		Vector activities = ActivityManager.getActivities();
		
		Debug.debugWrite("SFV activities.size=" + activities.size());

		// Position 0 is the all-activities entry, so activity i sits at position i+1; with three
		// activities the array holds four names, and SearchView maps position 3 back to activity
		// 2.
		String[] activityNames = new String[activities.size() + 1]; // plus one for all activities
		activityNames[0] = (getString(R.string.all_activities)); // all activities option. Any better way to handle this?
		for (int i = 0; i < activities.size(); i++) {
			GpsAppActivities activity = (GpsAppActivities) activities.elementAt(i);
			activityNames[i + 1] = activity.getName();
		}  
		Spinner spinner = (Spinner) findViewById(R.id.activitySpinner);
		
		Debug.debugWrite("SFV activityNames.length=" + activityNames.length);

		ArrayAdapter aa = new ArrayAdapter(getContext(), 
				android.R.layout.simple_spinner_item,
				activityNames);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(aa);
		
		setupSpinner(R.id.distSpinner, R.array.select_search_distance, false);
		setupSpinner(R.id.difficultySpinner, R.array.select_search_difficulty, false);
		setupSpinner(R.id.trailHeadSpinner, R.array.select_search_trailhead, false);

	}

	/**
	 * Binds a resource string array to the spinner; multiple selects multiple-choice rows for both
	 * the closed and dropdown views, otherwise the standard spinner rows are used. Every call here
	 * passes false.
	 */
	protected void setupSpinner(int spinnerId, int spinnerItemsArray, boolean multiple) {
		Spinner spinner = (Spinner) findViewById(spinnerId);
		ArrayAdapter adapter = null;
		
		if (multiple) {
			adapter = ArrayAdapter.createFromResource(getContext(), 
					spinnerItemsArray, android.R.layout.simple_list_item_multiple_choice);
			adapter.setDropDownViewResource(android.R.layout.simple_list_item_multiple_choice);
		}
		else {
			adapter = ArrayAdapter.createFromResource(getContext(), 
					spinnerItemsArray, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
		
		spinner.setAdapter(adapter);
	}
	
	

	
}
