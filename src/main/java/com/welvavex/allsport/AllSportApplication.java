/*
 * Holds the session state that screens share through inherited accessors: the current sport
 * activity, the activity recorder and the current trip. It also offers the entry points that act
 * on that state: opening the activity center, adding a lap, starting a race against an earlier
 * trip, and building the tool items shown in the center's grid.
 */
package com.welvavex.allsport;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.welvavex.allsport.tools.AllSportOnline;
import com.welvavex.allsport.tools.Cowbell;
import com.welvavex.allsport.tools.ProgramEditActivity;
import com.welvavex.allsportle.R;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.android.widgets.PopupActionBar;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.android.GpsAppActivities;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;

import java.util.ArrayList;
import java.util.List;

public class AllSportApplication extends OutdoorsApplication
{
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The activity center's onCreate reads the activity stored here. If none is set, it falls back
	 * to the "other" activity.
	 */
	public void launchGpsAppActivity(Context context, GpsAppActivities activity) 
	{
		Intent intent = new Intent(context, ActivityCenterActivity.class);
		context.startActivity(intent);
        setCurrentActivity(activity);
	}
	
	/**
	 * Adds a lap only while a recorder exists. The activity center clears the recorder when it
	 * opens, so laps are ignored until a new session starts.
	 */
	public void triggerLap(Context context)
	{
		if (getActivityRecorder() != null) {
			getActivityRecorder().newLap();
		}
	}
	
	/**
	 * The recorder takes its activity from the followed trip. The recorder and its trip are stored
	 * before the race starts and before the trip view opens.
	 */
	public void startRace(Context context, Trip followedTrip, boolean normalOverlay) {
    	ActivityRecorder recorder = new ActivityRecorder(followedTrip.getActivity());
    	setActivityRecorder(recorder);
    	setCurrentTrip(recorder.getCurrentTrip());
    	recorder.startRace(followedTrip, normalOverlay);

    	Intent intent = new Intent(context, TripViewActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * Copies the manager's activities into a new list, so changes the caller makes to it leave the
	 * manager's collection untouched.
	 */
	public List<GpsAppActivities> getCarouselItems()
	{
    	return new ArrayList<GpsAppActivities>(ActivityManager.getActivities());
	}
	
	/**
	 * Items are added in a fixed order: online, cowbell, intervals, settings. Road biking gets all
	 * four, which is the initial capacity; every other activity gets three.
	 */
	public ArrayList<ActionBarItem> getToolActionItems(final Context context, GpsAppActivities activity)
	{
		ArrayList<ActionBarItem> items = new ArrayList<ActionBarItem>(4);
		
		ActionBarItem onlineItem = new ActionBarItem(R.drawable.icon_online, getString(R.string.as_online), new ActionBarItem.ItemAction() {
			public void action(PopupActionBar popup) {
				Intent intent = new Intent(context, AllSportOnline.class);
				context.startActivity(intent);
			}});
        items.add(onlineItem);
        
        // The cowbell tool appears only for road biking.
        if (activity.getId() == ActivityManager.ROAD_BIKING_ID) {
            ActionBarItem cowbellItem = new ActionBarItem(R.drawable.icon_cowbell, getString(R.string.cowbell), new ActionBarItem.ItemAction() {
                public void action(PopupActionBar popup) {
                    Intent intent = new Intent(context, Cowbell.class);
                    context.startActivity(intent);
                }});
        	items.add(cowbellItem);
        }

        ActionBarItem intervalsItem = new ActionBarItem(R.drawable.icon_intervals, getString(R.string.intervals), new ActionBarItem.ItemAction() {
            public void action(PopupActionBar popup) {
	        	// Login is checked when the tool is tapped, not when the list is built, so logging
	        	// in later enables it without rebuilding the grid.
	        	if (!getLoginManager().isUserLoggedIn()) {
	        		Toast.makeText(context, R.string.error_not_logged_in, Toast.LENGTH_LONG).show();
	        	} else {
                    Intent intent = new Intent(context, ProgramEditActivity.class);
                    context.startActivity(intent);
	        	}
            }});
        items.add(intervalsItem);
        
        // This is the only item whose label is a literal instead of a string resource.
        ActionBarItem settingsItem = new ActionBarItem(R.drawable.settings, "Settings", new ActionBarItem.ItemAction() {
            public void action(PopupActionBar popup) {
                Intent intent = new Intent(context, SettingsActivity.class);
                context.startActivity(intent);
            }});
        items.add(settingsItem);
       
        return items;
	}

	public Class getMainActivityClass()
	{
		return MainPageActivity.class;
	}
}
