/*
 * Adds online sync controls to the trip list: a status text and a spinning sync button, shown only
 * when a username is set. Tapping the button starts TripSyncService unless a trip is being saved,
 * disables the button and spins its icon. onResume registers a listener with the service and
 * onPause removes it. When the service calls back, the listener reloads the list, lets the spin
 * finish, refreshes the status text and re-enables the button. refreshTripList rebuilds the cursor
 * for the current activity and user and swaps it into the list's adapter.
 */
package com.welvavex.allsport.activitycenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.allsport.AllSportApplication;
import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.allsportle.R;
import com.welvavex.mobile.android.service.TripSyncService;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.onlinetrips.OnlineTripManager;

public class TripListView extends SimpleTripListView {

	/**
	 * Replaced with a new instance on every resume and set to null on pause, so it is only
	 * registered while the view is resumed.
	 */
	private TripSyncListener tripSyncListener;
	private TextView tripListStatusText;
	private ImageView syncButton;
	private RotateAnimation rotateAnimation;

	public TripListView(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Inflate from XML.
	 * 
	 * @param context
	 *            activity context.
	 * @param attrs
	 *            XML attributes.
	 */
	public TripListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected void onFinishInflate() {
		tripListStatusText = (TextView) findViewById(R.id.tripList_status_text);

		// One full turn about the view's centre every 1.5 seconds, repeating until the sync
		// callback sets the repeat count to 0.
		rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setRepeatMode(Animation.RESTART);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setDuration(1500);

		syncButton = (ImageView) findViewById(R.id.sync_button);
		syncButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// While a trip is being saved, a sync is refused and only a toast is shown.
				if (OnlineTripManager.getInstance().isSavingTrip()) {
					Toast.makeText(context, R.string.upload_notification_wait, Toast.LENGTH_LONG).show();
				} else {
					// Disabled so further taps cannot start the service again; the sync callback
					// re-enables it.
					syncButton.setClickable(false);

					// start trip sync
					Intent tripSync = new Intent(context, TripSyncService.class);
					context.startService(tripSync);
					// The repeat count is reset because the previous sync's callback left it at 0.
					rotateAnimation.setRepeatCount(Animation.INFINITE);
					syncButton.startAnimation(rotateAnimation);
				}
			}
		});

		tripSyncListener = new TripSyncListener();

		setSyncControlVisibility();

		super.onFinishInflate();
	}

	private void setSyncControlVisibility() {

		// The controls appear only if the username is non-blank after trimming; otherwise both are
		// hidden.
		if (ConfigurationManager.username.get().trim().length() > 0) {
			updateSyncStatusString();
			tripListStatusText.setVisibility(VISIBLE);
			syncButton.setVisibility(VISIBLE);
			// The button stays disabled while a sync is running and is enabled only when none is.
			// A running spin is not restarted, which would jump the icon back to its start.
			syncButton.setClickable(false);
			if (OnlineTripManager.getInstance().isSyncing()) {
				rotateAnimation.setRepeatCount(Animation.INFINITE);
				if (!rotateAnimation.hasStarted() || rotateAnimation.hasEnded()) {
					syncButton.startAnimation(rotateAnimation);
				}
			} else {
				syncButton.setClickable(true);
			}
			
		} else {
			syncButton.setVisibility(GONE);
			tripListStatusText.setVisibility(GONE);
		}
	}

	/**
	 * Shows when the trips were last synced, or that they are not synced.
	 * 
	 */
	private void updateSyncStatusString() {
		String syncStatus = getString(R.string.trips_not_synced);
		long lastSynced = ConfigurationManager.lastSyncedDateTime.get();
		// Integer.MIN_VALUE marks a user who has never synced. Otherwise the text has two lines:
		// the last-update label, then the date and time of day.
		if (lastSynced != Integer.MIN_VALUE) {
			syncStatus = getString(R.string.last_update) + "\n";
			DateTime dateTime = new DateTime(lastSynced);
			syncStatus = syncStatus + dateTime.getDate(true) + 
					" " + dateTime.getThisTimeOfDay(true);				
		}

		tripListStatusText.setText(syncStatus);
	}


	@Override
	public void onResume() {
		super.onResume();
		// The same instance is passed to removeListner in onPause, so each registration is removed
		// on pause.
		tripSyncListener = new TripSyncListener();
		TripSyncService.registerListener(tripSyncListener);
		setSyncControlVisibility();
	}

	@Override
	public void onPause() {
		TripSyncService.removeListner(tripSyncListener);
		tripSyncListener = null;
		super.onPause();
	}
	
	@Override
	public void refreshTripList() {
		// Fetched lazily from the application. This needs context to be an Activity whose
		// application is an AllSportApplication.
		if (activity == null) {
			activity = ((AllSportApplication)((Activity)context).getApplication()).getCurrentActivity();
		}


		if (myTripsCursor == null) {
			lastUserId = ConfigurationManager.userId.get();
				myTripsCursor = (Cursor) ((SQLiteTripManager) TripManager.getInstance()).getAllTripsByTypeCursor(activity.getId(), (int) lastUserId);
			if (tripListView != null && tripListView.getAdapter() != null)
				((SimpleCursorAdapter)tripListView.getAdapter()).changeCursor(myTripsCursor);
		} else {
			// The old cursor is closed before it is replaced. The first load has no cursor to
			// close, and that is the only difference between the branches.
			myTripsCursor.close();
			lastUserId = ConfigurationManager.userId.get();
				myTripsCursor = (Cursor) ((SQLiteTripManager) TripManager.getInstance()).getAllTripsByTypeCursor(activity.getId(), (int) lastUserId);
			if (tripListView != null && tripListView.getAdapter() != null)
				((SimpleCursorAdapter)tripListView.getAdapter()).changeCursor(myTripsCursor);
		}
		
		// The empty-list view shows only when the new cursor has no rows.
		noTripsView.setVisibility(myTripsCursor.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	private class TripSyncListener implements CallbackHandler {

		public boolean callbackAction(Object sender, String value) {

			// The UI updates are posted through the handler instead of running on the caller's
			// thread.
			handler.post(new Runnable() {

				public void run() {
					refreshTripList();
					// A repeat count of 0 lets the current turn finish and then stops the spin.
					rotateAnimation.setRepeatCount(0);
					updateSyncStatusString();
					syncButton.setClickable(true);
				}

			});
			return true;
		}

	}
}
