/*
 * Base activity for the tracking screens: it turns user actions (start or pause tracking, mark a
 * point, take a photo, video or audio clip, sync trips) into changes to the current trip. Many
 * actions first need an active trip, so ensureActiveTrip either lets them run now, shows a
 * continue prompt or a create-trip dialog, or auto-creates a trip; the shouldStartTracking and
 * shouldCreateWaypoint flags carry the pending action until onActivityResult or trip creation
 * replays it. Request codes tie each launched dialog or activity to its branch in
 * onActivityResult. The edit position, the editable POI and the pending photo URI are saved in the
 * instance state and restored, so they survive the activity being recreated.
 */
package com.welvavex.mobile.android;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.dialogs.ForwardGeocodingDialog;
import com.welvavex.mobile.android.fragment.OutdoorsFragment;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.login.RegisterActivity;
import com.welvavex.mobile.android.media.GalleryActivity;
import com.welvavex.mobile.android.service.TripSyncService;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.Datum;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.android.AndroidWeatherManager;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.onlinetrips.OnlineTripManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.weather.CurrentWeather;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

public abstract class TrackingBaseActivity extends OutdoorsBaseActivity implements ITripEditActivity {
	/**
	 * Pending "start tracking" request, set by toggleTracking and consumed (cleared, then
	 * startTracking) once a trip is created or continued in ensureActiveTrip or in result cases 4,
	 * 5 and 14.
	 */
	protected boolean shouldStartTracking = false;
	/**
	 * Pending "create waypoint" request. createWaypoint sets it, the same trip creation and
	 * continue paths replay it, and markWaypoint(String, String, GeodeticCoordinate) clears it.
	 */
	protected boolean shouldCreateWaypoint = false;
	/**
	 * Position used by getPOI for every new point, media points included. It is written to the
	 * instance state under "lat", "long" and "alt".
	 */
	protected GeodeticCoordinate currentEditPosition;
	/**
	 * Track targeted by the edit-track (38) and delete-track (37) results; it is set to null after
	 * a delete.
	 */
	protected Track currentTrack;
	/**
	 * Trip that results 17, 34 and 37 save and revise, which is not necessarily the application's
	 * current trip.
	 */
	protected Trip currentTrip;
	/**
	 * Point that the info dialogs 21 and 22 and the edit/delete results act on. Those paths
	 * dereference it, so it must be set before they run.
	 */
	protected PointOfInterest currentEditablePoi;
	protected Bitmap currentMediaBitmap;
	/**
	 * MediaStore row created by takePhoto before the camera starts. Result case 101 either keeps
	 * it or deletes it.
	 */
	private Uri photoUri;
	/**
	 * Bundle key for photoUri, so a pending photo survives the activity being recreated while the
	 * camera runs.
	 */
	private static final String URI = "com.welvavex.mobile.android.media.URI";
	/**
	 * Request code for the sound recorder launched by recordAudio, matched in onActivityResult.
	 */
	public static final int RECORD_AUDIO = 102;
	/**
	 * Listener given to TripSyncService. It exists only between onResume and onPause.
	 */
	protected CallbackHandler tripSyncHandler;

	/**
	 * When true, editing or deleting a point or track that already has a server id (not -1) starts
	 * a sync straight away.
	 */
	protected boolean forceSyncingUponTripChanged = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The waypoint is restored here as well as in onRestoreInstanceState, so the edit position
		// is back before subclasses build their views.
		restoreWaypoint(savedInstanceState);
	}

	
	@Override
	public void onResume() {
		super.onResume();
		
		// Paired with unregisterSyncHandler in onPause, so sync results reach this activity only
		// while it is in the foreground.
		registerSyncHandler();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		unregisterSyncHandler();
	}
	
	/**
	 * Creates the handler lazily. Because unregisterSyncHandler nulls the field, every resume
	 * after a pause builds and registers a fresh handler.
	 */
	protected void registerSyncHandler() {
		if (tripSyncHandler == null) {
			tripSyncHandler = new CallbackHandler() {
	
				@Override
				public boolean callbackAction(final Object object, final String action) {
					// The sync callback may arrive on any thread, so tripSyncFinished is run
					// through runOnUiThread before it can touch views.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							tripSyncFinished(object, action);
						}
					});
					// Reports the callback as handled as soon as the UI work is queued, not when
					// it has finished.
					return true;
				}
			};
		}
		TripSyncService.registerListener(tripSyncHandler);
	}

	/**
	 * Does nothing when nothing is registered, so it is harmless to call twice.
	 */
	protected void unregisterSyncHandler() {
		if (tripSyncHandler != null) {
			TripSyncService.removeListner(tripSyncHandler);
			tripSyncHandler = null;
		}
	}
	@Override
	protected void onDestroy() {
	    System.gc();
	    System.runFinalization();
	    System.gc();

		super.onDestroy();
	}
	
	/**
	 * Writes nothing when there is no edit position; restoreWaypoint then finds no "lat" key and
	 * leaves the field as it is.
	 */
	protected void storeWaypoint(Bundle outState) {
		if (currentEditPosition != null) {
			outState.putDouble("lat", currentEditPosition.getLatitude());
			outState.putDouble("long", currentEditPosition.getLongitude());
			outState.putInt("alt", currentEditPosition.getAltitude());
		}
	}

	/**
	 * A null bundle (first launch) is ignored. Latitude and longitude go to the constructor and
	 * altitude is set separately.
	 */
	public void restoreWaypoint(Bundle state) {
		if (state != null && state.containsKey("lat")) {
			currentEditPosition = new GeodeticCoordinate(state.getDouble("lat"), state.getDouble("long"));
			currentEditPosition.setAltitude(state.getInt("alt"));
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle state) {
	    // Restored before the POI and the waypoint so that a camera result arriving after
	    // recreation (case 101) still finds the placeholder URI.
	    photoUri = (Uri) state.get(URI);
	    restoreCurrentEditablePoi(state);
	    restoreWaypoint(state);
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// The order mirrors onRestoreInstanceState: waypoint, photo URI, then editable POI.
		storeWaypoint(outState);
	    outState.putParcelable(URI, photoUri);
	    storeCurrentEditablePoi(outState);
		super.onSaveInstanceState(outState);
	}
	

	/**
	 * Flattens the editable POI and its optional media into "poi-" keys, because the POI object
	 * itself is not put into the bundle.
	 */
	private void storeCurrentEditablePoi(Bundle outState) {
		if (currentEditablePoi != null) {
			outState.putInt("poi-id", currentEditablePoi.getId());
			outState.putString("poi-name", currentEditablePoi.getName());
			outState.putString("poi-desc", currentEditablePoi.getDescription());
			outState.putDouble("poi-lat", currentEditablePoi.getLatitude());
			outState.putDouble("poi-long", currentEditablePoi.getLongitude());
			outState.putInt("poi-alt", currentEditablePoi.getAltitude());
			
			if (currentEditablePoi.getMedia() != null) {
				outState.putBoolean("poi-hasmedia", true);
				outState.putInt("poi-media-size", currentEditablePoi.getMedia().getSize());
				outState.putString("poi-media-author", currentEditablePoi.getMedia().getAuthor());
				outState.putString("poi-media-copyright", currentEditablePoi.getMedia().getCopyright());
				outState.putString("poi-media-content-type", currentEditablePoi.getMedia().getContentType());
				outState.putLong("poi-media-content-ts", currentEditablePoi.getMedia().getTimestamp());
				outState.putString("poi-media-content-uri", currentEditablePoi.getMedia().getFilename());
				outState.putString("poi-media-content-mediatype", currentEditablePoi.getMedia().getType());
				
			} else {
				// Stored explicitly so that restore knows whether to rebuild a Media object.
				outState.putBoolean("poi-hasmedia", false);
			}
		}
	}

	/**
	 * Rebuilds the editable POI. It prefers the live instance with the same id in the
	 * application's current trip, and otherwise makes a new point from the saved coordinates, then
	 * reapplies the saved name, description, id and media.
	 */
	private void restoreCurrentEditablePoi(Bundle state) {
		if (state != null && state.containsKey("poi-name")) {
			// An id of -1 skips the lookup, because such a point cannot be matched in the trip.
			if (state.getInt("poi-id") != -1) {
				Trip localTrip = getOutdoorsApplication().getCurrentTrip();
				// Without a current trip nothing is restored, not even the fallback point built
				// from the saved coordinates.
				if (localTrip == null) return;
				
				int poiId = state.getInt("poi-id");
				Vector<PointOfInterest> points = localTrip.getPoints();
				for(PointOfInterest poi : points) {
					if (poi.getId() == poiId) {
						currentEditablePoi = poi;
						break;
					}
				}
			}
			// Reached when the id is -1 or no point in the trip has that id. A POI already held in
			// the field is kept rather than replaced.
			if (currentEditablePoi == null) {
				currentEditablePoi = new PointOfInterest(state.getDouble("poi-lat"), state.getDouble("poi-long"), state.getInt("poi-alt"));
			}
			currentEditablePoi.setName(state.getString("poi-name"));
			currentEditablePoi.setDescription(state.getString("poi-desc"));
			// The saved id is written back even onto a freshly built point, so an unsaved point
			// keeps -1.
			currentEditablePoi.setId(state.getInt("poi-id"));
			
			// The media path and type go into the Media constructor; the remaining saved fields
			// are copied one by one.
			if (state.getBoolean("poi-hasmedia")) {
				Media media = new Media(state.getString("poi-media-content-uri"), state.getString("poi-media-content-mediatype"));
				media.setSize(state.getInt("poi-media-size"));
				media.setAuthor(state.getString("poi-media-author"));
				media.setCopyright(state.getString("poi-media-copyright"));
				media.setContentType(state.getString("poi-media-content-type"));
				media.setTimestamp(state.getLong("poi-media-content-ts"));
				
				currentEditablePoi.setMedia(media);
			}
		}
	}

	
	/**
	 * Request code 36 has no case in onActivityResult here, so its result falls through to the
	 * superclass.
	 */
	protected void launchRegisterActivity() {
		Intent recAct = new Intent(this, RegisterActivity.class);
		startActivityForResult(recAct, 36);
	}

	/**
	 * Three-button prompt: log in (then sync), create an account, or dismiss.
	 */
	protected void promptLoginRegister() {
		final Dialog d = new Dialog(this, R.style.DefaultDialogTheme);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.login_create_prompt);
		
		final Button loginButton = (Button) d.findViewById(R.id.login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
				LoginManager.LoginListener tryLoginListener = new LoginManager.LoginListener() {
					
					@Override
					public void onLoginFailed(String reason) {
					}
					
					
					@Override
					public void onLogin() {
						// Update the server owner ID
						if (getOutdoorsApplication().getCurrentTrip() != null) {
							// After login, the current trip is stamped with the logged-in user's
							// id as its server owner before any sync starts.
							getOutdoorsApplication().getCurrentTrip().setServerOwnerId((int)ConfigurationManager.userId.get());
						}
						
						// Unlike startSyncingTrips, this path checks only whether a trip save is
						// in progress, not whether a sync is already running.
						if (!OnlineTripManager.getInstance().isSavingTrip()) {
							Intent recAct = new Intent(TrackingBaseActivity.this, TripSyncService.class);
							startService(recAct);

							tripSyncStarted();
						}
					}
				};

				getOutdoorsApplication().getLoginManager().login(TrackingBaseActivity.this, tryLoginListener, false);
			}
		});

		final Button createButton = (Button) d.findViewById(R.id.create_button);
		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
				// The dialog is dismissed first, then RegisterActivity is started with request
				// code 36.
				launchRegisterActivity();
			}
		});
		
		final Button laterButton = (Button) d.findViewById(R.id.later_button);
		laterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});

		d.show();
	}
	
	/**
	 * Hook for subclasses, called right after TripSyncService is started.
	 */
	protected void tripSyncStarted() {
		// Nothing needed here.		
	}

	/**
	 * Hook for subclasses, called on the UI thread with whatever object and action TripSyncService
	 * passed to the listener.
	 */
	protected void tripSyncFinished(Object object, String action) {
		// Nothing needed here.
	}
	
	/**
	 * Hook for subclasses, called from result case 28 before updateViews.
	 */
	protected void updatedGotoLocation() {
		// Do nothing
	}

	/**
	 * This and the notifiers below all forward to the fragment tagged "toolfragment" and do
	 * nothing when no such fragment is attached.
	 */
	protected void updatedTrip() {
		OutdoorsFragment activeFragment = getToolFragment();
		if (activeFragment != null) {
			activeFragment.updatedTrip();
		}
	}

	protected void updateViews() {
		OutdoorsFragment activeFragment = getToolFragment();
		if (activeFragment != null) {
			activeFragment.updateViews();
		} 
	}
	
	protected void locationChanged() {
		OutdoorsFragment activeFragment = getToolFragment();
		if (activeFragment != null) {
			activeFragment.locationChanged();
		} 
	}
	
	protected void updatedWaypoint() {
		OutdoorsFragment activeFragment = getToolFragment();
		if (activeFragment != null) {
			activeFragment.updatedWaypoint();
		} 
	}
	
	protected void updatedPOIs() {
		OutdoorsFragment activeFragment = getToolFragment();
		if (activeFragment != null) {
			activeFragment.updatedPOIs();
		} 
	}

	protected void createdTrip() {
		OutdoorsFragment activeFragment = getToolFragment();
		if (activeFragment != null) {
			activeFragment.createdTrip();
		} 
	}
	
	protected void startedTracking() {
		OutdoorsFragment activeFragment = getToolFragment();
		if (activeFragment != null) {
			activeFragment.startedTracking();
		} 
	}
	
	protected void pausedTracking() {
		OutdoorsFragment activeFragment = getToolFragment();
		if (activeFragment != null) {
			activeFragment.pausedTracking();
		} 
	}
	
	/**
	 * The cast assumes anything tagged "toolfragment" is an OutdoorsFragment. A missing tag gives
	 * null, which every caller checks.
	 */
	protected OutdoorsFragment getToolFragment() {
		OutdoorsFragment activeFragment = (OutdoorsFragment) getSupportFragmentManager().findFragmentByTag("toolfragment");
		
		return activeFragment;
	}

	/**
	 * Adds a named point to the recorder's trip, saves the trip, notifies the fragment and clears
	 * the pending waypoint flag. Only latitude and longitude are taken from position.
	 */
	public void markWaypoint(String name, String desc, GeodeticCoordinate position) {
		PointOfInterest p = new PointOfInterest();
		// Integer.MAX_VALUE sets all 31 low bits, marking every field of the new point dirty.
		p.setDirtyFlags(Integer.MAX_VALUE);
		p.setName(name);
		p.setDescription(desc);
		p.setLatitude(position.getLatitude());
		p.setLongitude(position.getLongitude());

		ActivityRecorder currentRecorder = getOutdoorsApplication().getActivityRecorder();
		// Uses the recorder's trip rather than the application's current trip, so an activity
		// recorder must exist.
		Trip cTrip = currentRecorder.getCurrentTrip();
		// The order index is the list size before appending, so with 3 existing points the new one
		// gets order 3 and becomes the fourth element.
		p.setOrderInTrip(cTrip.getPoints().size());
		cTrip.getPoints().addElement(p);
		
		TripManager.getInstance().saveTrip(cTrip);
		
		updatedPOIs();
		
		// Cleared here so a later trip creation or continue does not open the mark dialog again.
		shouldCreateWaypoint = false;
	}
	
	/**
	 * Clears any pending tracking request so that only the waypoint action is replayed after a
	 * continue or create-trip step.
	 */
	public void createWaypoint() {
		shouldStartTracking = false;
		shouldCreateWaypoint = true;
		
		// Request code 14 routes the continue prompt's answer to the shared 5/14 case in
		// onActivityResult. Dialog 3 is the mark dialog built in onCreateDialog.
		if (ensureActiveTrip(14, R.string.point_continue_message)) {
			showDialog(3);
		}
	}

	/**
	 * Picks the position for a new point and then runs createWaypoint. With no usable fix, a toast
	 * is shown instead.
	 */
	public void markWaypoint() {
		if (getOutdoorsApplication().tripActive()) {
		    // The tracking fix is used only while a trip is active. Otherwise any position left
		    // from an earlier edit or restore is kept.
		    currentEditPosition = LocationManager.getActiveLocationManager().getLastGoodPosition();
		}
		
		// Fallback to the quick fix when the tracking fix is null or no position was set.
		if (currentEditPosition == null) {
			currentEditPosition = LocationManager.getActiveLocationManager().getFastFixPosition();
		}
		
		if (currentEditPosition == null) {
			Toast.makeText(this, R.string.no_valid_location, Toast.LENGTH_LONG).show();
		} else {
			createWaypoint();
		}
	}

	/**
	 * While recording this pauses. Otherwise it records the wish to start tracking and starts at
	 * once only if ensureActiveTrip allows it.
	 */
	public void toggleTracking() {
		if (getOutdoorsApplication().isRecording()) {
			pauseTracking();
		} else {
			shouldStartTracking = true;
			
			// Request code 5 shares its result handling with 14. On the auto-create path
			// ensureActiveTrip has already started tracking and returns false, so tracking is not
			// started twice.
			if (ensureActiveTrip(5, R.string.track_continue_message)) {
				startTracking();
			}
		}
	}

	/**
	 * Returns true only when a trip is active and no continue prompt is needed. Every other path
	 * returns false: a prompt or dialog was shown, or a trip was auto-created and the pending
	 * flags were replayed here.
	 */
	protected boolean ensureActiveTrip(int tripContinueDialogId, int tripContinueTextId) {
		if (getOutdoorsApplication().tripActive()) {
			// If we shouldn't bug the user just update the views and continue on their way...
			if (!getOutdoorsApplication().wasRecording() || !getOutdoorsApplication().tripWasSuspended()) {
				// No prompt is needed unless the app was recording and the trip was suspended;
				// both must hold to reach the prompt.
				updateViews();
				return true;
			} else {
				// The caller's action waits for the answer, which comes back in onActivityResult
				// under tripContinueDialogId.
				showContinuePrompt(tripContinueDialogId, tripContinueTextId);
			}
		} else {
			// With no active trip, the "auto_create" preference decides between making a trip
			// silently and opening the create-trip dialog.
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			boolean autoCreate = settings.getBoolean("auto_create", false);
			if (autoCreate) {
				// The defaults apply when the preferences were never written: the hunting
				// activity, animal "Generic", and the trip_desc_template string as the name.
				int activityId = settings.getInt("auto_create_activityId", ActivityManager.HUNTING_ID);
				String animal = settings.getString("auto_create_animal", "Generic");
				String tName = settings.getString("auto_create_tripName",getString(R.string.trip_desc_template));
				
				//Adds the date to the Trip Name
				tName += SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(Calendar.getInstance().getTime());
				
				// The locale's short date is appended directly, so any space before it must come
				// from the stored name or the template.
				createActiveTrip(activityId, tName, animal);

				// Flags are cleared before the action runs so that re-entry (createWaypoint calls
				// back into ensureActiveTrip) cannot replay them again.
				if (shouldStartTracking) {
					shouldStartTracking = false;
					startTracking();
				}

				if (shouldCreateWaypoint) {
					shouldCreateWaypoint = false;
					createWaypoint();
				}
				updateViews();
			} else {
				openCreateTripDialog();
			}
		}

		// False here tells callers not to run their action themselves; prompts and dialogs resume
		// it later through onActivityResult.
		return false;
	}
	
	/**
	 * Fetches current weather for the user's location on a background thread and stores it against
	 * the trip on the UI thread. Without a known location nothing is requested.
	 */
	protected void storeCurrentWeatherData(final Trip trip) {
	    final AndroidWeatherManager awm = getBaseApplication().getWeatherManager();
	    GeodeticCoordinate location = ((AndroidLocationManager) LocationManager.getActiveLocationManager()).getUserLocation();
	    
	    final GeodeticCoordinate lastLocation = location;
	    // The location is captured now, so the weather is stored with the coordinates from request
	    // time even if the user has moved since.
	    if (location != null) {
		    final AndroidWeatherManager.CurrentWeatherListener listener = new AndroidWeatherManager.CurrentWeatherListener() {
				
				@Override
				public void updatedCurrent(final CurrentWeather weather) {
					// The listener may be called off the UI thread, so the database write is
					// posted to the UI thread.
					TrackingBaseActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
						    ((SQLiteTripManager) TripManager.getInstance()).saveWeatherDataForTripId(weather, trip.getId(), 
						    		lastLocation.getLatitude(), lastLocation.getLongitude());
						}
					});
				}
				
				// A failed fetch is ignored and the trip simply has no weather row.
				@Override
				public void fetchCurrentFailed(int error) {
				}
			};
			
		    // getCurrentWeather is called on a new thread so the request does not block the UI
		    // thread.
		    new Thread() {
		    	@Override
		    	public void run() {
		    		awm.getCurrentWeather(listener);
		    	}
		    }.start();
	    }
	}
	
	/**
	 * Replaces any running recorder with a new one for the given activity, then names, saves, sets
	 * up and publishes its trip and notifies the fragment.
	 */
	protected void createActiveTrip(int activityId, String tripName, String animal) {
		Activity activity = ActivityManager.getActivityById(activityId);
		ActivityRecorder arecorder = getOutdoorsApplication().getActivityRecorder();
		
		// Finish currently active trip, if any
		if (arecorder != null) {
			// The previous recorder is closed and the location manager's track mode is reset
			// before the new recorder takes over.
			arecorder.close();
			((AndroidLocationManager) LocationManager.getActiveLocationManager()).setTrackMode(defaultTrackMode());
		}
		
		// The new recorder supplies the trip object; this method only names it.
		arecorder = new ActivityRecorder(activity);
		getOutdoorsApplication().setActivityRecorder(arecorder);
		Trip trip = arecorder.getCurrentTrip();
		
		trip.setName(tripName);
		// Saving comes before the weather request, whose result is stored against trip.getId().
		TripManager.getInstance().saveTrip(trip);
		storeCurrentWeatherData(trip);
		
		// setup runs after the trip is saved and before the trip becomes the application's current
		// trip and the fragment is told via createdTrip.
		arecorder.setup();
		getOutdoorsApplication().setCurrentTrip(trip);
		createdTrip();

	}


	/**
	 * Does nothing without a current trip. Otherwise it turns on the recording service and
	 * location tracking, then resumes or starts the recorder.
	 */
	protected void startTracking() {
		if (getOutdoorsApplication().getCurrentTrip() != null) {
			ensureRecordingService();
			LocationManager.getActiveLocationManager().setTracking(true);
			ActivityRecorder r = getOutdoorsApplication().getActivityRecorder();
			// A paused recorder is resumed so its trip continues, instead of start being called on
			// it again.
			if (r.isPaused()) {
				r.resume();
			} else {
				r.start();
			}
			
	    	showNotification();
	    	startedTracking();
		}
	}
	
	/**
	 * Runs the superclass pause first, then lets the fragment react.
	 */
	@Override
	protected void pauseTracking() {
		super.pauseTracking();
		pausedTracking();
	}

	/**
	 * Shows AlertDialogActivity with "continue" as the positive button and "create new" as the
	 * negative one. The answer arrives under requestCode.
	 */
	private void showContinuePrompt(int requestCode, int messageId) {
		Intent alert = new Intent(this, AlertDialogActivity.class);
		alert.putExtra("title", R.string.trip_continue_title);
		alert.putExtra("message", messageId);
		alert.putExtra("pos", R.string.trip_continue_button);
		alert.putExtra("neg", R.string.trip_create_new_button);
		
		// The dialog's result codes (2 to continue, 3 to close the trip) are handled in the 5/14
		// case of onActivityResult.
		startActivityForResult(alert, requestCode);
	}


    /**
     * Builds the HTML that dialog 21 turns into styled text with Html.fromHtml: a bold location
     * label, the coordinates, then a bold description label and the description.
     */
    protected String currentPOIText(final PointOfInterest p) {
        StringBuffer sb = new StringBuffer(200);
        // Coordinates use the configured location format and datum, with "," between the parts.
        sb.append("<b>").append(getString(R.string.location_label)).append("</b><br/>").append(p.formatLocation((int)ConfigurationManager.locationFormat.get(), Datum.fromName(ConfigurationManager.datum.get()), ",")).append("<br/> ");
        sb.append("<b>").append(getString(R.string.description_label)).append("</b><br/>");

        String desc = p.getDescription();
        // A null description becomes an empty line rather than the text "null".
        sb.append(desc == null ? "" : desc).append("<br/>");
        
        return sb.append("").toString();
    }
    
    /**
     * Give the current editable POI the specified name, description and coordinates and add it to the current trip.
     */
    public void addCurrentEditablePoi(final String name, final String desc, final GeodeticCoordinate gc) {
        currentEditablePoi.setName(name);
        currentEditablePoi.setDescription(desc);
        currentEditablePoi.setLatitude(gc.getLatitude());
        currentEditablePoi.setLongitude(gc.getLongitude());

        // Requires a current trip and a non-null currentEditablePoi; altitude from gc is not
        // applied.
        Trip cTrip = getOutdoorsApplication().getCurrentTrip();
        // As in markWaypoint, the order is the point count before appending.
        currentEditablePoi.setOrderInTrip(cTrip.getPoints().size());
        cTrip.getPoints().addElement(currentEditablePoi);
        
        TripManager.getInstance().saveTrip(cTrip);
        
        updatedPOIs();
    }
	 
   // Create a POI at the current edit position.
   protected PointOfInterest getPOI() {
       // Requires currentEditPosition to be set, because it is dereferenced here. Each call
       // returns a new point.
       return new PointOfInterest(currentEditPosition.getLatitude(), currentEditPosition.getLongitude(), currentEditPosition.getAltitude());
   }
	 
   /**
    * The gallery opens only when some point carries media; getNextPointId counts the points
    * without media, plus one. Opening the gallery finishes this activity.
    */
   public void openGallery() {        
   	 Trip trip = getOutdoorsApplication().getCurrentTrip();
        // Worked example: 5 points with getNextPointId() 6 gives 5 == 5, so the toast is shown;
        // with getNextPointId() 4, 5 != 3 and the gallery opens.
        if(trip.getPoints().size() != trip.getNextPointId() - 1){
    	     
            Intent intent = new Intent(this, GalleryActivity.class);
            startActivity(intent);
            // This activity is finished after the gallery is started, so returning from the
            // gallery does not come back here.
            finish();
        }else{
       	 Toast.makeText(this, R.string.nomedia_in_trip, Toast.LENGTH_SHORT).show();
        }
    }
   
   /**
    * Creates an empty JPEG entry in external MediaStore images first, so the camera has a URI to
    * write into.
    */
   public void takePhoto() {        
		final ContentValues v = new ContentValues(7);
        String imageName = "trip-Photo";
		v.put(MediaStore.Images.ImageColumns.TITLE, imageName);
        v.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, imageName);
        long now = System.currentTimeMillis();
        v.put(MediaStore.Images.ImageColumns.DATE_TAKEN,Long.valueOf(now));
        v.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");

        // Kept in a field and in the instance state; onActivityResult case 101 later uses or
        // deletes this row.
        this.photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        
       ((WelvavexBaseApplication)getApplication()).takePhoto(this, this.photoUri);
   }
   
   public void takeVideo() {
	  ((WelvavexBaseApplication)getApplication()).takeVideo(this);
   }
   
   /**
    * Starts the system sound recorder; its URI comes back under RECORD_AUDIO.
    */
   public void recordAudio(){
	   Intent i = new Intent("android.provider.MediaStore.RECORD_SOUND");
	   startActivityForResult(i,RECORD_AUDIO);
   }
   
   /**
    * Wraps the recorded clip in a 3GPP audio Media and attaches it to a new point at the current
    * edit position.
    */
   private void audioRecorded(String uriPath, int size) {
	   Debug.debugWrite("audioRecorded()-uriPath=" + uriPath);
       // Get a new POI - set Name and URI etc. 
       Trip trip = getOutdoorsApplication().getCurrentTrip();
       // Names are numbered per media type, for example "Audio " followed by the trip's next audio
       // id.
       String audioId = "Audio " + trip.getNextMediaId(Media.TYPE_AUDIO);
       Media m = new Media(uriPath, Media.TYPE_AUDIO);
       m.setSize(size);
       m.setAuthor(ConfigurationManager.username.get());
       m.setCopyright(ConfigurationManager.username.get());
       m.setContentType("audio/3gpp");
       m.setTimestamp(System.currentTimeMillis());
       
       PointOfInterest poi = getPOI();
       poi.setMedia(m);
       poi.setName(audioId);
       
       // The point is not added to the trip here; it is handed to
       // launchAddMediaDialogPositionPrompt.
       launchAddMediaDialogPositionPrompt(poi);   	   
   }
   
   /**
    * Returns a byte count for the content behind uri, or 0 when the stream cannot be opened or
    * read.
    */
   private int getSize(Uri uri) {
	   int size = 0;
	   try {
		   InputStream input = getContentResolver().openInputStream(uri);
		   try {
			   // The size is the stream's available() count, read once right after opening.
			   size = input.available();
		   } finally {
			   input.close();
		   }
	   } catch (Exception e) {
		   e.printStackTrace();
	   }
	   
	   // Any failure has already been printed, so callers receive 0 instead of an exception.
	   return size;
   }
   
   /**
    * Same shape as audioRecorded, but with the video type, the "Video " prefix and content type
    * video/3gpp.
    */
   public void videoRecorded(String uriPath, int size) {
       // Get a new POI - set Name and URI etc. 
       Trip trip = getOutdoorsApplication().getCurrentTrip();
       // The counter is per media type, so video numbering does not move when photos or audio are
       // added.
       String videoId = "Video " + trip.getNextMediaId(Media.TYPE_VIDEO);
       Media m = new Media(uriPath, Media.TYPE_VIDEO);
       m.setSize(size);
       m.setAuthor(ConfigurationManager.username.get());
       m.setCopyright(ConfigurationManager.username.get());
       m.setContentType("video/3gpp");
       m.setTimestamp(System.currentTimeMillis());

       PointOfInterest poi = getPOI();
       poi.setMedia(m);
       poi.setName(videoId);
       
       launchAddMediaDialogPositionPrompt(poi);
   }
   
   /**
    * Same shape again, with the photo type, the "Photo " prefix and content type image/jpeg.
    */
   public void photoTaken(String uriPath, int size) {
       // Get a new POI - set Name and URI etc. 
       Trip trip = getOutdoorsApplication().getCurrentTrip();
       // The local is named videoId but holds the photo name.
       String videoId = "Photo " + trip.getNextMediaId(Media.TYPE_PHOTO);
       Media m = new Media(uriPath, Media.TYPE_PHOTO);
       m.setSize(size);
       m.setAuthor(ConfigurationManager.username.get());
       m.setCopyright(ConfigurationManager.username.get());
       m.setContentType("image/jpeg");
       m.setTimestamp(System.currentTimeMillis());

       PointOfInterest poi = getPOI();
       poi.setMedia(m);
       poi.setName(videoId);
       
       launchAddMediaDialogPositionPrompt(poi);
   }
   
   
   /**
    * Starts up the sync service. Asks the user to log in first if needed;
    * while a sync or a trip save is running, only tells the user to wait.
    */
   public void startSyncingTrips() {
		// When logged out, syncing goes through the login prompt, whose success path starts the
		// service itself.
		if (!getOutdoorsApplication().getLoginManager().isUserLoggedIn()) {
			promptLoginRegister();
		} else {
			// Both a running sync and a running save block a new start, so at most one sync is
			// started from here at a time.
			if (!OnlineTripManager.getInstance().isSyncing() && !OnlineTripManager.getInstance().isSavingTrip()) {
				Intent recAct = new Intent(this, TripSyncService.class);
				startService(recAct);
				
				tripSyncStarted();
			} else{
				Toast.makeText(this, R.string.sync_notification_wait, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Runs every time a managed dialog is shown, so dialogs 21 and 22 always reflect the current
	 * editable POI rather than the one present when they were first created.
	 */
	@Override
	public void onPrepareDialog(int id, Dialog d)
	{
		// Both cases dereference currentEditablePoi, so it must be set before showDialog(21) or
		// showDialog(22).
		switch (id) {
			case 21 : 
			{
				PointOfInterest p = currentEditablePoi;

				// Set the dialog title
				((TextView)d.findViewById(R.id.titleText)).setText(p.getName());

				// Set the info text
				Spanned t = Html.fromHtml(currentPOIText(p));
				((TextView)d.findViewById(R.id.info_text)).setText(t);
				break;
			}	
			case 22 :
	            // The show-media button is hidden when the point has no media.
	            int visibility = currentEditablePoi.getMedia() == null ? View.GONE : View.VISIBLE;

	            d.findViewById(R.id.show_media_button).setVisibility(visibility);
	            break;
		}
		// Other dialog ids, and these two as well, also go to the superclass.
		super.onPrepareDialog(id, d);
	}

	
	// Create custom dialogs
	@Override
	public Dialog onCreateDialog(int id)
	{
		// Builds the dialogs this class owns: 21 (point details), 22 (point menu), 3 (mark menu)
		// and 7 (forward geocoding). Any other id goes to the superclass.
		Dialog rvDialog = null;
		switch (id) {
			case 21 : // Just have a simple dialog with the text 
			{
				final Dialog d = new Dialog(this, R.style.DefaultDialogTheme);
				d.requestWindowFeature(Window.FEATURE_NO_TITLE);
				d.setContentView(R.layout.dialog_popup_info_details);
				
				final Button okb = (Button)d.findViewById(R.id.ok_button);
				okb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// removeDialog rather than dismiss, so the details dialog is built anew
						// the next time it is shown.
						removeDialog(21);
					}
				});
				rvDialog = d;
				break;
			}
			case 22 :
			{
				final Dialog d = new Dialog(this);
				d.requestWindowFeature(Window.FEATURE_NO_TITLE);
				d.setContentView(R.layout.dialog_popup_info_menu);
				final Button detailb = (Button)d.findViewById(R.id.show_details_button);
				detailb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Points with media open dialog 18; the others open the plain details
						// dialog 21.
						if (currentEditablePoi.getMedia() != null) {
							showDialog(18);
						} else {
							showDialog(21);
						}
						d.dismiss();
					}
				});
				final Button gotob = (Button)d.findViewById(R.id.goto_button);
				gotob.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Makes the selected point the current waypoint target.
						setCurrentWaypointLocation(currentEditablePoi);
						d.dismiss();
					}
				});
				rvDialog = d;
				break;
			}
			case 3 : 
			{
			     	final Dialog d = new Dialog(this, R.style.DefaultDialogTheme);
				d.requestWindowFeature(Window.FEATURE_NO_TITLE);
				d.setContentView(R.layout.dialog_mark);
				
				final Button markb = (Button)d.findViewById(R.id.mark_button);
				markb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						d.dismiss();
						// Marks a new point built from currentEditPosition, which markWaypoint set
						// before this dialog was shown.
						markPosition(getPOI());
					}
				});
				final Button photob = (Button)d.findViewById(R.id.photo_button);
				photob.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						d.dismiss();
						takePhoto();
					}
				});
				
				final Button voideob = (Button)d.findViewById(R.id.video_button);
				voideob.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						d.dismiss();
						takeVideo();
					}
				});
				
			    final Button audioPic = (Button) d.findViewById(R.id.audio_button);
	            audioPic.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                    d.dismiss();
	                    recordAudio();
	                }
	            });
	            
	            final ImageButton gallery = (ImageButton) d.findViewById(R.id.gallery_button);
	            gallery.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                    d.dismiss();
	                    openGallery();
	                }
	            });
				rvDialog = d;
				break;
			}
			case 7 :
			{
				// Returned directly instead of going through rvDialog.
				return new ForwardGeocodingDialog(this);	
			}
			default :
				// Unknown ids are created by the superclass.
				return super.onCreateDialog(id);
				
	        }
		return rvDialog;
	}
	
	/**
	 * Dispatches each result by the request code used when launching. -1 and 0 are
	 * Activity.RESULT_OK and RESULT_CANCELED; 1, 2 and 3 are this app's own codes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		
		case 2 :		
			if (resultCode == 1) {
				Bundle b = data.getExtras();
				if (b != null) {
					// Altitude is not passed on: the coordinate is built from latitude and
					// longitude only.
					markWaypoint(b.getString("name"), b.getString("desc"), new GeodeticCoordinate(b.getDouble("lat"), b.getDouble("long")));
				}
			}
		    
			break;
		
		case 19 :		
			if (resultCode == 1) {
				Bundle b = data.getExtras();
				if (b != null) {
					// Like case 2, but fills in the existing editable POI instead of creating a
					// new point.
					addCurrentEditablePoi(b.getString("name"), b.getString("desc"), new GeodeticCoordinate(b.getDouble("lat"), b.getDouble("long")));
				}
			}
			break;
		
		// Edit Point	
		case 17 :	
			if (resultCode == 1) {
				if (data.getExtras() != null) {
					String name = data.getExtras().getString("name");
					String desc = data.getExtras().getString("desc");
					double lat = data.getExtras().getDouble("lat");
					double lon = data.getExtras().getDouble("long");

					// The second argument flags a real change. For an old name of null and a new
					// name of "", the strings differ, yet the length is 0 and the old name is
					// null, so the flag is false.
					currentEditablePoi.setName(name, !name.equals(currentEditablePoi.getName()) && (name.length() != 0 || currentEditablePoi.getName() != null));
					currentEditablePoi.setDescription(desc, !desc.equals(currentEditablePoi.getDescription()) && (desc.length() != 0 || currentEditablePoi.getDescription() != null));
					// Latitude and longitude are flagged changed on any exact double difference.
					currentEditablePoi.setLatitude(lat, lat != currentEditablePoi.getLatitude());
					currentEditablePoi.setLongitude(lon, lon != currentEditablePoi.getLongitude());
					
					// The trip is saved first, then its revision number is written.
					TripManager.getInstance().saveTrip(currentTrip);
					((SQLiteTripManager) TripManager.getInstance()).updateTripRevisionNum(currentTrip.getId(), currentTrip.getRevisionNumber());
					
					// Only points already known to the server (server id not -1) trigger an
					// immediate sync.
					if (forceSyncingUponTripChanged && currentEditablePoi.getServerId() != -1) {
						runOnUiThread(new Runnable() {
							public void run() {								
								startSyncingTrips();
							}
						});
					}
					
					updatedTrip();
					checkUpdateCurrentWaypoint(currentEditablePoi);
				}
			}	
			break;
		
		// Delete Point	
		case 34 :	
			if (resultCode == 2) {
				// The point is flagged for deletion and the trip saved before the point leaves the
				// in-memory list.
				currentEditablePoi.setToDelete(true);
				TripManager.getInstance().saveTrip(currentTrip);
				((SQLiteTripManager) TripManager.getInstance()).updateTripRevisionNum(currentTrip.getId(), currentTrip.getRevisionNumber());
				
				if (forceSyncingUponTripChanged && currentEditablePoi.getServerId() != -1) {
					runOnUiThread(new Runnable() {
						public void run() {								
							startSyncingTrips();
						}
					});
					
					// Only drop it from the list; it stays flagged for deletion
					currentTrip.getPoints().remove(currentEditablePoi);
				} else {
					// Points not synced, or when forced syncing is off, are removed from the trip
					// entirely.
					currentTrip.removePOI(currentEditablePoi);
				}
				
				updatedTrip();
				// The field is cleared before the waypoint check, and the check receives the
				// deleted point through a temporary reference.
				PointOfInterest tempPoi = currentEditablePoi;
				currentEditablePoi = null;
				checkForDeletingCurrentWaypoint(tempPoi);
			}
			break;

		// Edit Track	
		case 38 :	
			if (resultCode == 1) {
				// Both extras and a current track are required; otherwise the result is ignored.
				if (data.getExtras() != null && currentTrack != null) {
					String name = data.getExtras().getString("trackName");
					String desc = data.getExtras().getString("trackDesc");

					currentTrack.setName(name, !name.equals(currentTrack.getName()) && (name.length() != 0 || currentTrack.getName() != null));
					currentTrack.setDescription(desc, !desc.equals(currentTrack.getDescription()) && (desc.length() != 0 || currentTrack.getDescription() != null));
					
					((SQLiteTripManager) TripManager.getInstance()).updateTrack(currentTrack);
					
					// The track is updated on its own with updateTrack, with no trip save or
					// revision update, then synced if it has a server id.
					if (forceSyncingUponTripChanged && currentTrack.getServerId() != -1) {
						runOnUiThread(new Runnable() {
							public void run() {								
								startSyncingTrips();
							}
						});
					}
					
					updatedTrip();
				}
			}	
			break;
			
		// Delete Track	
		case 37 :	
			if (resultCode == 2) {
				// Same sequence as deleting a point, applied to the current track and the trip's
				// track list.
				currentTrack.setToDelete(true);
				TripManager.getInstance().saveTrip(currentTrip);
				((SQLiteTripManager) TripManager.getInstance()).updateTripRevisionNum(currentTrip.getId(), currentTrip.getRevisionNumber());
				
				if (forceSyncingUponTripChanged && currentTrack.getServerId() != -1) {
					runOnUiThread(new Runnable() {
						public void run() {								
							startSyncingTrips();
							
						}
					});
					
					// Only drop it from the list; it stays flagged for deletion
					currentTrip.getTracks().remove(currentTrack);
				} else {
					currentTrip.removeTrack(currentTrack);
				}

				// Cleared so that later track results cannot act on the deleted track.
				currentTrack = null;
				updatedTrip();
			}
			break;

		case 101 :			
			// A successful capture needs the placeholder URI from takePhoto. The captured point
			// then gets that URI's size and name.
			if (resultCode == -1 && this.photoUri != null) {				
			    // If the camera returned a different URI, the unused placeholder row is deleted
			    // and the returned one is used instead.
			    if (data != null && data.getData() != null && !data.getData().equals(this.photoUri)) {
			        this.getContentResolver().delete(this.photoUri, null, null);
			        this.photoUri = data.getData();
			    }
			    int size = this.getSize(this.photoUri);
			    photoTaken(this.photoUri.toString(), size);
			    this.photoUri = null;
			}else if(resultCode == 0){
				 // On cancel the empty placeholder row is removed so no blank image entry is left
				 // behind.
				 if (this.photoUri != null) {
					    this.getContentResolver().delete(this.photoUri, null, null);
					    this.photoUri = null;
				 }
			}	 
			break;
			
		case 27:
			if (resultCode == -1) {
				locationChanged();
			}
			break;
			
		case 100 :			
			// The video URI comes from the returned intent, since takeVideo creates no
			// placeholder.
			if (resultCode == -1) {
				if (data != null){
					Uri uri = data.getData();
				    int size = this.getSize(uri);
				    videoRecorded(uri.toString(), size);
				}
			}
			break;
			
		// Answers to the continue prompt from toggleTracking (5) and createWaypoint (14).
		case 5 :
		case 14 :
			// 3 closes the active trip. 2 continues it and then replays any pending start or
			// waypoint request.
			if (resultCode == 3) {
				closeActiveTrip(true);
			} else if (resultCode == 2) {
				getOutdoorsApplication().continueActiveTrip();
				
				if (shouldStartTracking) {
					shouldStartTracking = false;
					startTracking();
				}

				if (shouldCreateWaypoint) {
					shouldCreateWaypoint = false;
					createWaypoint();
				}
			}
			
			break;
			
		case 32:
			// 2 force-closes the active trip and then opens the create-trip dialog.
			if (resultCode == 2) {
				reallyCloseActiveTrip();
				openCreateTripDialog();
			}
			break;
		
		case 4:
			if (resultCode == 1) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					String tripName = extras.getString("tripName");

					String animal = extras.getString("animal");
					int huntType = extras.getInt("huntType");

					int activityId = ActivityManager.HUNTING_ID;
					// huntType 1 selects activity 26; any other value keeps the hunting activity.
					if (huntType == 1) {
						activityId = 26;
					}

					createActiveTrip(activityId, tripName, animal);
					
					if (shouldStartTracking) {
						shouldStartTracking = false;
						startTracking();
					}

					if (shouldCreateWaypoint) {
						shouldCreateWaypoint = false;
						createWaypoint();
					}
					updateViews();
				}
			}
			break;
		
		// Unlike case 100, data is not checked for null before its URI is read.
		case RECORD_AUDIO :
			if (resultCode == -1) {
				Debug.debugWrite("onActivityResult returned audioUri  = " + data.getDataString());
				Uri uri = data.getData();
				int size = this.getSize(uri);
				Debug.debugWrite("onActivityResult audioUri" + uri + "Size=" + size);
			    audioRecorded(uri.toString(),size);
			    
			}
			break;
			
		// 1 refreshes the goto target through the subclass hook, then the views.
		case 28:
			if (resultCode == 1) {
				updatedGotoLocation();
				updateViews();
			}
			break;
			
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
}
