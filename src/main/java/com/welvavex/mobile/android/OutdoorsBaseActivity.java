/*
 * Base activity that ties each screen to the app's trip recording, GPS state and current waypoint.
 * The lifecycle methods do the wiring. onCreate recovers an interrupted recording through
 * TripRecordingService; onResume registers the GPS indicator listener and the recorder and sets
 * location tracking; onPause undoes those registrations and turns tracking off unless a trip is
 * actively recording. The current waypoint is held in default SharedPreferences and the
 * application, and a TripSyncService callback reloads it from the database after syncs.
 * Confirmation prompts go through AlertDialogActivity, and onActivityResult uses the request code
 * to decide whether to close the trip or clear the waypoint.
 */
package com.welvavex.mobile.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.android.locations.UserLocation;
import com.welvavex.mobile.android.service.TripRecordingService;
import com.welvavex.mobile.android.service.TripSyncService;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.android.widgets.GPSIndicator;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.onlinetrips.OnlineTripManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.Vector;

public abstract class OutdoorsBaseActivity extends WelvavexBaseActivity implements ServiceConnection {
	/**
	 * Broadcast by reallyCloseActiveTrip once the upload callback fires, after both a failed and a
	 * successful upload.
	 */
	protected static final String BROADCAST_ACTION_TRIP_UPLOAD_FINISHED = "com.welvavex.outdoors.cabelas.hunt.TRIP_UPLOAD_FINISHED";
	/**
	 * Assigned only by updateGPSIndicator. While it is null, onResume and onPause skip listener
	 * registration.
	 */
	protected LocationListener gpsListener;

	/**
	 * Created by setCurrentWaypointLocation. onPause removes it from TripSyncService and nulls it,
	 * so the next waypoint change builds and registers a fresh one.
	 */
	protected CallbackHandler currentPOIUpdater;
	
	public OutdoorsApplication getOutdoorsApplication(){
		// The cast throws ClassCastException if the application object is not an
		// OutdoorsApplication.
		return  (OutdoorsApplication)getApplication();
	}
	
	/**
	 * Subclass hook that onResume calls with the application's recorder before re-registering it
	 * for location. onPause detaches whatever was set by passing null to setRecordingListener.
	 */
	protected void registerRecordingListener(ActivityRecorder recorder){
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Recovery runs only when the application says a recording was in progress before this
		// activity was created.
		if (getOutdoorsApplication().wasRecording()){
			getOutdoorsApplication().getCurrentTrip();
			// The static isRecording flag means the service still holds recorded points.
			// Continuing the trip and then binding lets the connection hand those points back to
			// the recorder.
			if (TripRecordingService.isRecording){
				getOutdoorsApplication().continueActiveTrip();
				initRecordingServiceConnection();
			}
			// ensureRecordingService does nothing while the shared connected flag is set, so
			// repeated calls from several activities start the service only once.
			if (getOutdoorsApplication().isRecording()){
				ensureRecordingService();
			}
		}
	}
	
	/**
	 * Set the id of the GPSIndicator widget in this activity. If an ID is
	 * passed in this will enable the gps listener
	 * 
	 * @param gpsIndicatorId
	 */
	protected void updateGPSIndicator(final int gpsIndicatorId) {
		// don't attempt to find the widget if it does not exist
		if (gpsIndicatorId > 0) {
			// The listener is only created here and is registered in onResume, so this must be
			// called before onResume for the indicator to update.
			gpsListener = new LocationListener() {
				public void positionChanged(GpsFixData position) {
					// Null fixes and the shared BAD_FIX instance, which is compared by identity,
					// leave the indicator unchanged.
					if (position != null && position != GpsFixData.BAD_FIX) {
						GPSIndicator gpsIndicator = (GPSIndicator) findViewById(gpsIndicatorId);
						gpsIndicator.setGpsLevel(position.getQuality());
					}
				}

				// The waitTill argument is ignored, and status 1 leaves the indicator as it is.
				public void gpsStatusChange(int newStatus, long waitTill) {
					// any status other than 1 means no usable GPS
					if (newStatus != 1) {
						GPSIndicator gpsIndicator = (GPSIndicator) findViewById(gpsIndicatorId);
						gpsIndicator.setGpsLevel(0);
					}
				}
			};
		}
	}

	/**
	 * Track mode applied whenever no unpaused recording is active: in onResume, pauseTracking and
	 * reallyCloseActiveTrip. Subclasses override it to change that mode.
	 */
	protected int defaultTrackMode(){
		return 0;
	}
	
	@Override
	protected void initAppSpecifics() {
		ResourceManager.addResource("lap", "track");
		ConfigurationManager.SERVER_PRODUCTION = "app-server.example";
		ConfigurationManager.SERVER_TEST = "vdev.app-server.example";
		// A stored URL containing "vdev" is rewritten to SERVER_TEST and any other URL to
		// SERVER_PRODUCTION, so the server side chosen earlier survives while the host values are
		// refreshed.
		if (ConfigurationManager.serverUrl.get().indexOf("vdev") == -1) {
			ConfigurationManager.serverUrl.set(ConfigurationManager.SERVER_PRODUCTION);
		} else {
			ConfigurationManager.serverUrl.set(ConfigurationManager.SERVER_TEST);
		}
	}

	/**
	 * subclasses should call this method OnResume()... will set the gps
	 * listener if a mGpsIndicatorId is provided
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (gpsListener != null) {
			LocationManager.addListener(gpsListener);
		}
		
		// Re-registering the recorder lets an ongoing recording keep receiving positions while
		// this activity is in front.
		ActivityRecorder recorder = getOutdoorsApplication().getActivityRecorder();
		if (recorder != null){
			registerRecordingListener(recorder);			
			recorder.reRegisterForLocation();
			if (!recorder.isPaused()){
				LocationManager.getActiveLocationManager().setTracking(true);
			}
		}

		// Without an unpaused recorder, the default track mode replaces whatever mode a recording
		// had set.
		if (recorder == null || recorder.isPaused()){
			((AndroidLocationManager)LocationManager.getActiveLocationManager()).setTrackMode(defaultTrackMode());	
		}
	}

	/**
	 * subclasses should call this method OnPause()... will remove the gpsListener if 
	 * it has been previously added
	 */
	@Override
	public void onPause() {
		if (gpsListener != null) {
			LocationManager.removeListener(gpsListener);
		}		
		if (currentPOIUpdater != null) {
			TripSyncService.removeListner(currentPOIUpdater);
			currentPOIUpdater = null;
		}

		ActivityRecorder recorder = getOutdoorsApplication().getActivityRecorder();
		if (recorder != null){
			recorder.setRecordingListener(null);
		}
		
		// The unbind is attempted only when a service was actually obtained. An exception is
		// swallowed because the connection may already have unbound itself in onServiceConnected.
		if (tripRecordingServiceConnection != null && tripRecordingService != null){	
			try{
				unbindService(tripRecordingServiceConnection);
			}catch (Exception e) {
			}
		}	
		// Tracking stays on only for a recorder that is recording and not paused, so recording
		// continues while the screen is away.
		if (recorder == null || !recorder.isRecording() || recorder.isPaused()){
			LocationManager.getActiveLocationManager().setTracking(false);
		}
		super.onPause();
	}

	/**
	 * Order matters here: the default track mode is applied, the recorder is paused, the
	 * background service is stopped, and then the trip is saved with its current state.
	 */
	protected void pauseTracking(){
		final ActivityRecorder recorder = getOutdoorsApplication().getActivityRecorder();
		if (recorder != null){
			if (recorder.isRecording()){
				((AndroidLocationManager)LocationManager.getActiveLocationManager()).setTrackMode(defaultTrackMode());					
				recorder.pause();
				stopTripRecordingService();
				//ensure current trip is saved
				TripManager.getInstance().saveTrip(getOutdoorsApplication().getCurrentTrip());
			}
			// Runs whenever a recorder exists, even if nothing was recording.
			showNotification();
		}	
	}

	public void showAlertDialog(final int requestCode, int title, String msg, final int posResId, final int negResId) {
		showAlertDialog(null, requestCode, title, msg, posResId, negResId);
	}
	
	/**
	 * The extras keys are read by AlertDialogActivity. The chosen result returns to
	 * onActivityResult, or to the fragment when one is passed, tagged with requestCode.
	 */
	public void showAlertDialog(Fragment fragment, final int requestCode, int title, String msg, final int posResId, final int negResId) {
		Intent intent = new Intent(this, AlertDialogActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("messageText", msg);
		intent.putExtra("pos", posResId);
		intent.putExtra("neg", negResId);
		if (fragment == null) {
			startActivityForResult(intent, requestCode);
		} else {
			startActivityFromFragment(fragment, intent, requestCode);
		}
	}

	public void showAlertDialog(final int requestCode, int title, int msg, final int posResId, final int negResId) {
		showAlertDialog(null, requestCode, title, getString(msg), posResId, negResId);
	}

	public void showNotification(){
		
	}
	
	public UserLocation getCurrentWaypoint() {
		// Latitude and longitude are stored as longs scaled by one million. For example, a stored
		// value of 45123456 becomes 45.123456.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String locName = prefs.getString(getString(R.string.pref_cwp_name), null);
		// Only a missing name means no waypoint. detachCurrentWaypoint writes an empty name, so
		// after it this method still returns a location, with id 0.
		if (locName == null) {
			return null;
		}
		return new UserLocation(prefs.getInt(getString(R.string.pref_cwp_id), 0), 
				locName,
				prefs.getLong(getString(R.string.pref_cwp_lat), 0l)/1000000.0, 
				prefs.getLong(getString(R.string.pref_cwp_long), 0l)/1000000.0, 
				"");
	}
	
	/**
	 * Hook called after the current waypoint has changed.
	 */
	protected void updatedWaypointLocation(){}
	
	/**
	 * A null POI clears the waypoint by passing a null name and zero id and coordinates.
	 */
	public void setCurrentWaypointLocation(final PointOfInterest location) {
		if (location == null) {
			setCurrentWaypointLocation(null, 0, 0, 0);
		} else {
			setCurrentWaypointLocation(location.getName(), location.getId(), location.getLatitude(),
					location.getLongitude());
		}
	}
	
	public void setCurrentWaypointLocation(String name, int id, double latitude, double longitude) {
		// One callback per activity is reused. After each TripSyncService notification it reloads
		// the waypoint from the database through updateCurrentWaypoint.
		if (currentPOIUpdater == null) {
			currentPOIUpdater = new CallbackHandler() {
				public boolean callbackAction(Object result, String message) {
					updateCurrentWaypoint();
					return true;
				}
			};
		}
		// Registration happens on every call, including when the waypoint is cleared.
		TripSyncService.registerListener(currentPOIUpdater);		
		getOutdoorsApplication().setCurrentWaypointLocation(name, id, latitude, longitude);
		updatedWaypointLocation();
	}	

	protected void detachCurrentWaypoint() {
		// Removal is best effort. Any exception is ignored so that the preference reset below
		// still runs.
		if (currentPOIUpdater != null) {
			try{
				TripSyncService.removeListner(currentPOIUpdater);
			}catch (Exception ex) {}
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);		
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putInt(getString(R.string.pref_cwp_id), 0);
		prefEditor.putString(getString(R.string.pref_cwp_name), "");
		// commit writes synchronously, so later reads of pref_cwp_id see 0 at once.
		prefEditor.commit();
		updatedWaypointLocation();
	}

	/**
	 * If the given POI is the current waypoint, we update the name, lat and lng
	 * @param searchPOI
	 */
	protected void checkUpdateCurrentWaypoint(PointOfInterest searchPOI) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		int id = prefs.getInt(getString(R.string.pref_cwp_id), 0);
		// An id of 0 means no waypoint, so a POI whose id is 0 never matches.
		if (id != 0 && id == searchPOI.getId()) {
			getOutdoorsApplication().setCurrentWaypointLocation(searchPOI.getName(),
					searchPOI.getId(),
					searchPOI.getLatitude(),
					searchPOI.getLongitude());
			updatedWaypointLocation();
		}
	}

	/**
	 * When user deletes a POI we make sure we check and see if it is the currently active waypoint
	 * @param searchPOI
	 */
	protected void checkForDeletingCurrentWaypoint(PointOfInterest searchPOI) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int id = prefs.getInt(getString(R.string.pref_cwp_id), 0);
		if (id != 0 && id == searchPOI.getId()) {
			// Request code 35 is handled in onActivityResult, where the choice either detaches the
			// waypoint or clears it.
			showAlertDialog(35, R.string.title_confirm_deletion_point, getString(R.string.action_confirm_deletion_waypoint),
					R.string.button_continue_navigation, R.string.button_clear_navigation);
		}
	}

	/**
	 * After a sync we update the current waypoint with any change in location from the DB
	 */
	protected void updateCurrentWaypoint(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		int id = prefs.getInt(getString(R.string.pref_cwp_id), 0);
		if (id != 0) {
			// Assumes the TripManager singleton is the SQLite implementation, and that the
			// returned cursor has name, _id, latitude and longitude columns.
			Cursor cPOI = ((SQLiteTripManager) TripManager.getInstance()).getPoi(id);
			try {
				// If the POI row is gone, the stored waypoint is left unchanged.
				if (cPOI.moveToFirst()) {
					getOutdoorsApplication().setCurrentWaypointLocation(
										cPOI.getString(cPOI.getColumnIndex("name")),
										cPOI.getInt(cPOI.getColumnIndex("_id")),
										cPOI.getDouble(cPOI.getColumnIndex("latitude")),
										cPOI.getDouble(cPOI.getColumnIndex("longitude")));
				}
			} finally {
				// The cursor is closed in finally so that a failing column lookup does not leak
				// it.
				cPOI.close();
			}
		}		
	}
	
	public void closeActiveTrip(boolean createNew) {
		// The request code encodes createNew: 32 when true and 31 when false. Only 31 is matched
		// in onActivityResult; 32 is passed to super.
		showAlertDialog(createNew ? 32 : 31, 
				R.string.close_trip_title, 
				getString(R.string.close_trip_text),
				R.string.yes_button,
				R.string.no_button);
	}

	protected void showTripSyncStatus(boolean started){}

	/**
	 * actually turn off recording and close this trip...
	 */
	protected void reallyCloseActiveTrip() {
		setCurrentWaypointLocation(null);
		updatedWaypointLocation();

		// Resets the persisted recording markers to no trip and not paused.
		ConfigurationManager.currentlyRecordingTripId.set(-1L);
		ConfigurationManager.currentlyRecordingTripPaused.set(false);
		// flag 11 marks the trip as recording
		getOutdoorsApplication().getCurrentTrip().setFlag(11, false);
		
		// Everything after this point, including the save, upload and closeTrip, runs only when a
		// recorder exists.
		ActivityRecorder recorder = getOutdoorsApplication().getActivityRecorder();
		if (recorder != null) {
			recorder.stop();
			recorder.close();
	
			// The service is stopped after the recorder is closed, and the trip is saved locally
			// before any upload is attempted.
			stopTripRecordingService();
			
			TripManager.getInstance().saveTrip(getOutdoorsApplication().getCurrentTrip());

			// Upload is attempted only for a logged-in user. Otherwise the trip stays saved
			// locally only.
			if (getOutdoorsApplication().getLoginManager().isUserLoggedIn()) {
				showTripSyncStatus(true);	
				AndroidOnlineTripManager onlineTripsManager = (AndroidOnlineTripManager) OnlineTripManager.getInstance();
				onlineTripsManager.saveAndSync(getOutdoorsApplication().getCurrentTrip(), new CallbackHandler() {						
					public boolean callbackAction(final Object object, String message) {
						// The sync callback may arrive off the main thread, so the Toast and
						// status updates are posted to the UI thread.
						runOnUiThread(new Runnable(){
							public void run() {								
								if (object instanceof Exception){
									showTripSyncStatus(false);		
									Toast.makeText(
											OutdoorsBaseActivity.this,
											R.string.error_trip_upload,
											Toast.LENGTH_SHORT	).show();									
									Log.w("CBA>reallyCloseActiveTrip", getString(R.string.error_trip_upload), (Exception) object);
								}else{
									showTripSyncStatus(false);
									Toast.makeText(
											OutdoorsBaseActivity.this,
											R.string.trip_uploaded,
											Toast.LENGTH_SHORT	).show();										
								}
							}});
						// Sent from the callback's own thread right after posting the UI work,
						// whatever the upload outcome.
						sendBroadcast(new Intent(BROADCAST_ACTION_TRIP_UPLOAD_FINISHED));
						return true;
					}
				});
			}
			// The trip is closed and the field values reset without waiting for the asynchronous
			// upload to finish.
			getOutdoorsApplication().closeTrip();
			TripFieldManager.resetAllValues();	
			((AndroidLocationManager)LocationManager.getActiveLocationManager()).setTrackMode(defaultTrackMode());	
		}
	}

	/***************************************************************************
	 * TripRecordingService support
	 **************************************************************************/
	protected TripRecordingService tripRecordingService = null;
	protected ServiceConnection tripRecordingServiceConnection;
	/**
	 * Static, so one flag is shared by all activities: it is set when the service is started and
	 * cleared when it is stopped.
	 */
	private static boolean connected = false;

	/**
	 * The binding is used only to reclaim points. In each branch of onServiceConnected, the
	 * connection unbinds itself right away.
	 */
	private void initRecordingServiceConnection() {
		Debug.debugWrite("CBA:initRecordingServiceConnection TRS.isRecording =" + TripRecordingService.isRecording);
		tripRecordingServiceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder rawBinder) {	
				OutdoorsApplication app = getOutdoorsApplication(); 
				if (app == null) 
				{
					Debug.debugWrite("CBA:initRecordingServiceConnection application was null.. returning ");
				}
				else 
				{
					ActivityRecorder recorder = app.getActivityRecorder();
					tripRecordingService = ((TripRecordingService.LocalBinder) rawBinder).getService();
					
					Debug.debugWrite("CBA:initRecordingServiceConnection tripRecordingService  "+tripRecordingService);
					Debug.debugWrite("CBA:initRecordingServiceConnection recorder  "+recorder);
					Debug.debugWrite("CBA:initRecordingServiceConnection TripRecordingService.isRecording  "+ TripRecordingService.isRecording);
					// Points are reclaimed only if the service, the recorder and the recording
					// flag are all present. Otherwise the service is stopped so that it does not
					// run without a recorder.
					if (tripRecordingService != null && recorder != null && TripRecordingService.isRecording) {
						Vector<GpsPosition> recordedPoints = tripRecordingService.reacquireRecording();
						recorder.resumeRecording(recordedPoints);
						
						unbindService(tripRecordingServiceConnection);
					} else {
						Debug.debugWrite("CBA:initRecordingServiceConnection unbinding  tripRecordingServiceConnection ");
						try{
							unbindService(tripRecordingServiceConnection);
						}catch (Exception e) {
							Debug.debugWrite("initRecordingServiceConnection e while unbinding. : "+e.getMessage());						
						}
						Intent intent = new Intent(OutdoorsBaseActivity.this, TripRecordingService.class);
						stopService(intent);					
					}
				}
			}
	
			public void onServiceDisconnected(ComponentName className) {
				tripRecordingService = null;
			}	
		};
		
		// Binding uses BIND_AUTO_CREATE and happens only while the service reports recording.
		if (TripRecordingService.isRecording) {
			//If recording, there should be a service to recover 
			Debug.debugWrite("CBA:initRecordingServiceConnection calling bindService()");
			bindService(new Intent(OutdoorsBaseActivity.this, TripRecordingService.class), tripRecordingServiceConnection, Context.BIND_AUTO_CREATE);
		}		
	}

	/**
	 * Starts the service with startService. Failures are logged and leave connected false, so a
	 * later call retries.
	 */
	protected void ensureRecordingService(){
		Debug.debugWrite("CBA::ensureRecordingService connected="+connected);		
		if (!connected) {
			try {
				Intent intent = new Intent(OutdoorsBaseActivity.this, TripRecordingService.class);
				startService(intent);
				connected = true;
			} catch (Exception e) {
				Debug.debugWrite("Exception creating trs service: "+e);
			}
		}
	}

	/**
	 * Stopping also drops the connection object, so onPause stops trying to unbind it.
	 */
	protected void stopTripRecordingService(){
		Debug.debugWrite("CBA::stopTripRecordingService + connected="+connected);		
		if (connected) {
			try {
				Intent intent = new Intent(OutdoorsBaseActivity.this, TripRecordingService.class);
				stopService(intent);
				tripRecordingServiceConnection = null;
				connected = false;
			}catch (Exception e){}
		}
	}
	
	/**
	 * This activity's own ServiceConnection callback only sets the shared connected flag.
	 */
	public void onServiceConnected(ComponentName className, IBinder service) {
		Debug.debugWrite("CBA onServiceConnected");
		connected = true;
	}

	public void onServiceDisconnected(ComponentName className) {
	}
	/**************************************************************************
	 * end TripRecordingService support
	 **************************************************************************/
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 31 is the close-trip prompt, where result 2 closes the trip. 35 is the delete-waypoint
		// prompt, where result 2 detaches and result 3 clears the waypoint. Every other code goes
		// to super.
		switch (requestCode){
		case 31:
			if (resultCode == 2){
				reallyCloseActiveTrip();
			}
			break;
		case 35:
			if (resultCode == 2){
				detachCurrentWaypoint();
			} else if (resultCode == 3){
				setCurrentWaypointLocation(null);
				updatedWaypointLocation();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
