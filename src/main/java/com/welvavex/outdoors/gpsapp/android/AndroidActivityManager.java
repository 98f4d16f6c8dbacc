/*
 * Reads the activity resource arrays (ids, names, center names, button names, trip names, icons,
 * pace flags) and builds one GpsAppActivities entry per index. The whole list is then handed to
 * ActivityManager in a single call.
 */
package com.welvavex.outdoors.gpsapp.android;

import android.content.Context;
import android.content.res.TypedArray;

import com.welvavex.allsportle.R;
import com.welvavex.outdoors.gpsapp.ActivityManager;

import java.util.Vector;

/**
 * AndroidActivityManager
 *
 * This class lists and stores all possible activities for the activity center screen.
 */

public class AndroidActivityManager
{
	
	public static void init(Context context)
	{
		Vector activites = new Vector();
		
		int[] ids = context.getResources().getIntArray(R.array.activity_id);
		CharSequence[] names = context.getResources().getTextArray(R.array.activity_name);
		CharSequence[] centerNames = context.getResources().getTextArray(R.array.activity_center_name);
		CharSequence[] buttonNames = context.getResources().getTextArray(R.array.activity_button_name);
		CharSequence[] tripNames = context.getResources().getTextArray(R.array.activity_trip_name);
		
		TypedArray icons = context.getResources().obtainTypedArray(R.array.activity_icon);
		TypedArray usesPace = context.getResources().obtainTypedArray(R.array.activity_uses_pace);
		
		// The id array sets the count, so every text array must have at least as many entries; a
		// missing icon yields 0 and a missing pace flag yields false.
		for (int i=0; i < ids.length; i++)
		{
			GpsAppActivities activity = new GpsAppActivities(ids[i], 
													names[i].toString(), 
													centerNames[i].toString(), 
													buttonNames[i].toString(), 
													tripNames[i].toString(), 
													icons.getResourceId(i, 0), 
													usesPace.getBoolean(i, false));
			
			activites.addElement(activity);
		}
		// The typed arrays are released only after the loop, once every value has been copied out
		// of them.
		icons.recycle();
		usesPace.recycle();
		
		
		ActivityManager.setActivities(activites);
	}

}
