package com.welvavex.outdoors.gpsapp;

/**
 * An activity recorded for navigation: its trips get a start point of interest, and a trip it
 * races is followed by location rather than by distance.
 */
public class NavigationActivity extends Activity
{
	/**
	 * @param activityName the name of this activity
	 * @param aImagePath the path of this activity's icon
	 * @param aID the id of this activity
	 */
	public NavigationActivity(String activityName, String aImagePath, int aID)
	{
		super(activityName, aImagePath, aID, false);
	}
}
