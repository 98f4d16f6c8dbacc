/*
 * Runs one trip sync in the background each time the service is created, using a static running
 * flag so a second start while a sync is in progress only logs. onCreate sets the flag, registers
 * a callback with OnlineTripManager, then starts syncTrips on a new thread. The callback posts an
 * error notification when the source is an Exception, forwards the result to each static listener,
 * clears the flag and stops the service. Listeners live in a static Vector, so callers register
 * without binding.
 */
package com.welvavex.mobile.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.outdoors.gpsapp.onlinetrips.OnlineTripManager;

import java.util.Vector;

public class TripSyncService extends Service {

	private static boolean running = false;
	private static Object statusLock = new Object();
	private static Vector<CallbackHandler> tripSyncListners = new Vector<CallbackHandler>();

	@Override
	public IBinder onBind(final Intent intent) {
		// Returning null means clients cannot bind; they start the service and get results through
		// registerListener instead.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Debug.debugWrite("TSS:: creating sync service...");
		if (!isRunning()) {

			setRunning(true);

			// The handler is registered before the sync thread starts, so it is in place when
			// syncTrips reports back.
			OnlineTripManager.getInstance().registerTripSyncListener(
					new CallbackHandler() {

						public boolean callbackAction(final Object source,
								final String info) {

							// Only an Exception source raises a notification; any other source is
							// just passed on to the listeners.
							if (source instanceof Exception) {
								final Context context = getApplicationContext();
								final String notificationTitle = getString(R.string.sync_notification_title);
								final String notificationText = ((Exception) source)
										.getMessage();
								final Intent notificationIntent = getPackageManager()
										.getLaunchIntentForPackage(getPackageName());
								// Tapping the notification opens the app's launch activity.
								final PendingIntent contentIntent = PendingIntent
										.getActivity(TripSyncService.this, 0,
												notificationIntent, PendingIntent.FLAG_IMMUTABLE);

								final Notification notification = new Notification(
										R.drawable.sync_status_error, null,
										System.currentTimeMillis());
								notification.flags = Notification.FLAG_AUTO_CANCEL;
								notification.setLatestEventInfo(context,
										notificationTitle, notificationText,
										contentIntent);

								final String ns = Context.NOTIFICATION_SERVICE;
								final NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

								// Always id 0, so a new error replaces the previous notification.
								// Android 8+ shows no notification that names no channel.
								if (android.os.Build.VERSION.SDK_INT >= 26) {
									mNotificationManager.createNotificationChannel(new NotificationChannel("sync",
											notificationTitle, NotificationManager.IMPORTANCE_DEFAULT));
									mNotificationManager.notify(0, Notification.Builder
											.recoverBuilder(context, notification).setChannelId("sync").build());
								} else {
									mNotificationManager.notify(0, notification);
								}
							}

							for (int listnerIndex = 0; listnerIndex < tripSyncListners
									.size(); listnerIndex++) {
								tripSyncListners.get(listnerIndex)
										.callbackAction(source, info);
							}

							// Every callback, success or failure, ends the run, so a later start
							// can sync again.
							setRunning(false);
							stopSelf();

							return true;
						}
					});

			// syncTrips runs on its own thread, keeping the work off the service's main thread.
			final Thread syncTripsThread = new Thread() {
				public void run() {
					OnlineTripManager.getInstance().syncTrips();
				}
			};

			syncTripsThread.start();

		} else {
			Debug.debugWrite("TSS:: sync in progress");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		setRunning(false);
		Debug.debugWrite("TSS:: destroyed");
	}

	private void setRunning(final boolean isRunning) {
		// statusLock guards running, since isRunning may be called from threads other than the one
		// that clears the flag.
		synchronized (statusLock) {
			running = isRunning;
		}
	}

	public static boolean isRunning() {

		synchronized (statusLock) {
			return running;
		}
	}

	/**
	 * Listeners stay in the static list until removeListner is called with the same object.
	 */
	public static void registerListener(final CallbackHandler listener) {
		tripSyncListners.add(listener);
	}

	public static void removeListner(final CallbackHandler listenerToRemove) {
		tripSyncListners.remove(listenerToRemove);
	}
}
