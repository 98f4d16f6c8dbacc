package com.welvavex.outdoors.gpsapp.android;

import com.welvavex.outdoors.gpsapp.Activity;

/**
 * An activity of the Android app, read from the activity resource arrays by
 * AndroidActivityManager: besides its name it has the titles used on the activity center, its
 * button and its trip list, and an icon resource.
 */
public class GpsAppActivities extends Activity
{
	private String activityCenterName;
	private String activityButtonName;
	private String activityTripListName;
	private int imageResourceId;

	/**
	 * @param id the activity id
	 * @param name the activity name
	 * @param centerName the activity center title
	 * @param buttonName the text of the activity's button
	 * @param tripName the title of the activity's trip list
	 * @param iconResId the icon's drawable resource id
	 * @param usesPace true if the activity shows pace rather than speed
	 */
	public GpsAppActivities(int id, String name, String centerName, String buttonName, String tripName,
			int iconResId, boolean usesPace)
	{
		super(name, id, usesPace);
		this.activityCenterName = centerName;
		this.activityButtonName = buttonName;
		this.activityTripListName = tripName;
		this.imageResourceId = iconResId;
	}

	public int getImageResourceId()
	{
		return imageResourceId;
	}

	public String getActivityCenterName()
	{
		return activityCenterName;
	}

	public String getActivityButtonName()
	{
		return activityButtonName;
	}

	public String getActivityTripListName()
	{
		return activityTripListName;
	}
}
