package com.welvavex.mobile.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.database.SQLException;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Persisting GPS location point service
 * 
 * 
 */

public class TripRecordingService extends Service implements
		LocationListener {

	/**
	 * Static, so it outlives any one service instance; every fix, including bad ones, is appended
	 * here.
	 */
	private static Vector<GpsFixData> locations = new Vector<GpsFixData>();

	private GpsPointsDbAdapter db;

	private IBinder binder = new LocalBinder();

	LocationManager androidLocationManager;

	public static boolean isRecording = false;

	@Override
	public IBinder onBind(final Intent intent) {
		Debug.debugWrite("TRS onBind()");
		return binder;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		Debug.debugWrite("TRS onUnbind()");
		return super.onUnbind(intent);
	}

	public class LocalBinder extends Binder {
		public TripRecordingService getService() {
			Debug.debugWrite("TRS:: getService()");
			return TripRecordingService.this;
		}
	}

	@Override
	public boolean stopService(final Intent name) {
		Debug.debugWrite("TRS stopService()");
		stopServicing();
		stopSelf();
		return super.stopService(name);
	}

	@Override
	public void onRebind(final Intent intent) {
		Debug.debugWrite("TRS onRebind()");
		super.onRebind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assumed when Build.VERSION.SDK is not a plain number.
		int sdk = 3;
		Debug.debugWrite("TRS oncreate () called");
		try {
			sdk = Integer.parseInt(Build.VERSION.SDK);
		} catch (NumberFormatException nfe) {
			// keep the default when the sdk version is not a number
		}

		// make it foreground
		if (sdk >= 5) {
			// startForeground is called by reflection so this class still loads on platforms older
			// than API 5, which use setForeground instead.
			try {
				final Class<?> serviceClass = Class
						.forName("android.app.Service");
				final Class<?>[] paramTypes = new Class<?>[2];
				paramTypes[0] = Integer.TYPE;
				paramTypes[1] = Notification.class;
				final Method meth = serviceClass.getMethod("startForeground",
						paramTypes);
				final Object[] params = new Object[2];
				// Notification id for the foreground service.
				params[0] = Integer.valueOf(1000);
				params[1] = new Notification();
				// Android 8 refuses a foreground notification without a channel and a small icon.
				if (sdk >= 26) {
					String title = getString(R.string.trip_recording_notification_title);
					((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
							new NotificationChannel("recording", title, NotificationManager.IMPORTANCE_LOW));
					params[1] = new Notification.Builder(this, "recording").setSmallIcon(R.drawable.recording_status)
							.setContentTitle(title).build();
				}
				meth.invoke(this, params);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		} else {
			setForeground(true);
		}

		try {
			// is there a Main activity running?
			if (Application.getInstance() == null) {
				// no, we are in new process restart
				isRecording = true;
				Debug.debugWrite("TRS onCreate(): Is it restart.........YES");
				if (db != null && db.isOpen()) {
					// close the old connection
					try {
						db.close();
					} catch (final Exception e) {
						// ignore failures closing the old connection
					}
				}

				// let's reopen the database.
				db = new GpsPointsDbAdapter(this);
				try {
					db = db.open();
				} catch (final SQLException e) {
					e.printStackTrace();
				}
				androidLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

				// Register the listener with the Location Manager to receive
				// location
				// updates
				androidLocationManager
						.requestLocationUpdates(
								LocationManager.GPS_PROVIDER,
								1000, 1, this);
			} else {
				// the main app is running; don't start the recording
				isRecording = false;
				Debug
						.debugWrite("TRS onCreate():Is it restart.........NO, NOT currently recording, do nothing");

				// close any old connection to the database,
				// and then open a new one to flush the table
				if (db == null) {
					// The UI is running, so any points left from an earlier run are stale and get
					// deleted below.
					db = new GpsPointsDbAdapter(this);
				} else if (db.isOpen()) {
					try {
						db.close();
					} catch (final Exception e) {
						// may already be closed; ignore
					}
				}
				// reopen the database and flush the table
				try {
					db = db.open();
					db.deleteAllGpsPoints();
					db.close();
				} catch (final SQLException e) {
					e.printStackTrace();
				}
				// No location updates are registered on this path.
				return;
			}
		} catch (final Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * reacquires recording is called after the Activity kill/restart has cycled
	 * and we want to get the tracks for this recording back to the UI thread
	 * (new process)
	 * 
	 * @return all recorded points
	 */
	public Vector<GpsPosition> reacquireRecording() {
		Debug.debugWrite("reacquireRecording called");
		Vector<GpsPosition> allLocations = new Vector<GpsPosition>();

		if (db != null) {
			allLocations = db.fetchAllGpsPoints();
		} else {
			Debug.debugWrite("reacquireRecording oops db was null Why?");

		}

		// This deletes the stored points, so the returned vector is the only remaining copy.
		stopServicing();

		Debug.debugWrite("reacquireRecording returing alllocation with size ="
				+ allLocations.size());
		return allLocations;
	}

	/**
	 * Removes updates from the LocationManager
	 */
	private void removeUpdates() {
		androidLocationManager.removeUpdates(this);
	}

	/**
	 * Stops location updates, flushes and closes the database and marks the
	 * recording as stopped.
	 */
	private void stopServicing() {

		if (androidLocationManager != null) {
			removeUpdates();
		}

		if (db != null && db.isOpen()) {

			// just flush the db
			try {
				// Points are deleted before closing, so a stopped recording leaves nothing to
				// reacquire.
				db.deleteAllGpsPoints();
				db.close();
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		isRecording = false;
	}

	@Override
	public void onDestroy() {
		Debug.debugWrite("TRS:: onDestroy()");

		isRecording = false;

		if (androidLocationManager != null) {
			removeUpdates();
		}

		// flush the db
		try {
			// The database is opened here only to empty the table, even if it was never opened
			// before.
			if (db == null) {
				db = new GpsPointsDbAdapter(this);
			}

			if (!db.isOpen()) {
				db = db.open();
			}
			db.deleteAllGpsPoints();
			Debug.debugWrite("TRS:: onDestroy.. calling db.close()");
			db.close();
		} catch (final SQLException e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	public void onStart() {
		Debug.debugWrite("TRS onStart()");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		Debug.debugWrite("TRS onStartCommand()");
		// START_STICKY lets the system restart the service after a kill; onCreate then sees no
		// Application and resumes recording.
		return START_STICKY;
	}

	/**
	 * Store the GPS point into the database
	 */
	@Override
	public void onLocationChanged(final Location location) {

		GpsFixData gpsPoint;

		// Fixes with accuracy over 64 m are stored as BAD_FIX. Accuracy goes in as thousandths of
		// a metre and speed as km/h, e.g. 12.5 m gives 12500 and 10 m/s gives 36.0.
		if (location != null) {
			// check accuracy of point
			if (location.getAccuracy() <= 64.0) {
				// speed is converted from m/s to km/h
				gpsPoint = GpsFixData
						.create(location.getLatitude(), location
								.getLongitude(), (int) location.getAltitude(),
								(int) (location.getAccuracy() * 1000.0),
								0,
								0,
								4, location.getSpeed()
										* 3.6,
								(int) location.getBearing(), location.getTime(),
								GpsFixData
										.qualityFromAccuracy((int) (location
												.getAccuracy() * 1000.0)),
								location.hasSpeed(), false, false, location
										.hasAccuracy(), System
										.currentTimeMillis());
			} else {
				gpsPoint = GpsFixData.clone(GpsFixData.BAD_FIX);
				// Gives bad fixes a real time so they still sort into place by timestamp.
				gpsPoint.setSystemTimestamp(System.currentTimeMillis());
			}
		} else {
			gpsPoint = GpsFixData.clone(GpsFixData.BAD_FIX);
			gpsPoint.setSystemTimestamp(System.currentTimeMillis());
		}

		locations.addElement(gpsPoint);
		// Nothing is stored, and -1 is returned, when the database is not open.
		db.createGpsPoint(gpsPoint);
		Debug.debugWrite("TRS onLocationChanged() saved gpsPoint="+gpsPoint);
	}

	@Override
	public void onProviderDisabled(final String provider) {

	}

	@Override
	public void onProviderEnabled(final String provider) {

	}

	@Override
	public void onStatusChanged(final String provider, final int status,
			final Bundle extras) {

	}

}
