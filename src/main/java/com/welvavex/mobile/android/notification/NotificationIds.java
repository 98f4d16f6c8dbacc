package com.welvavex.mobile.android.notification;

/**
 * The values must stay distinct, otherwise one notification replaces the other.
 */
public class NotificationIds {
	// Unique ID for each platform notification so that they don't clash with each other.
	
	public static final int NOTIFICATION_ID_TRIP_SYNC = 0;
	public static final int NOTIFICATION_ID_TRIP_RECORDING = 1;
	

}
