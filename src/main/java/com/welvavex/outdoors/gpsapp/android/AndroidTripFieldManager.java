package com.welvavex.outdoors.gpsapp.android;

import android.content.Context;
import android.content.res.TypedArray;

import com.welvavex.allsportle.R;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;

import java.util.Vector;

public class AndroidTripFieldManager
{
	public static void init(Context context)
	{
		Vector customFields = new Vector();
		
		// ids, shortNames and the realtime array are read at the same index as names. Each must be
		// at least as long as tripview_stats, because names.length sets the loop bound.
		int[] ids = context.getResources().getIntArray(R.array.tripview_stats_id);
		CharSequence[] names = context.getResources().getTextArray(R.array.tripview_stats);
		CharSequence[] shortNames = context.getResources().getTextArray(R.array.tripview_stats_short);
		TypedArray real = context.getResources().obtainTypedArray(R.array.tripview_stats_realtime);
		
		//The for loop starts at 1 since the NONE record occupies same array element in both arrays.
		//We don't have to add the none record for trip field set since it is hardcoded to be blank.
		for (int i=1; i<names.length; i++)
		{
			// A missing realtime entry falls back to false.
			TripField field = new TripField(ids[i], names[i].toString(), shortNames[i].toString(), real.getBoolean(i, false));
			customFields.addElement(field);
		}
		real.recycle();
		
		// Replaces the default list from TripFieldManager.init, and setFields re-sorts it by name.
		TripFieldManager.setFields(customFields);
	}

}
