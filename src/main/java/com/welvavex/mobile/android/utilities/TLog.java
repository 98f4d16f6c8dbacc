package com.welvavex.mobile.android.utilities;

import android.util.Log;

/**
 * Writes trace messages of the Android layer to the platform log.
 */
public class TLog {

	private static final String TAG = "Welvavex";

	public static void log(String message) {
		Log.d(TAG, message);
	}

	/**
	 * Logs the message followed by the value.
	 */
	public static void log(String message, Object value) {
		Log.d(TAG, message + value);
	}
}
