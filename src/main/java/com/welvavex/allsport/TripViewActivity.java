/*
 * Runs the trip screen that records a GPS activity. It shows the current trip in one of four
 * panels (map, stats, charts, laps), turns the recorder's callbacks into UI refreshes, and runs
 * the start, pause, lap, capture, stop and discard controls. The trip and recorder come from the
 * application object; when the recorder is null the screen can only close. While recording it
 * keeps an ongoing notification and a TripRecordingService running, and on creation it can bind to
 * that service to take back buffered positions. Stopping leads through save, edit and publish
 * dialogs before the activity finishes.
 */
package com.welvavex.allsport;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.allsport.tripview.TripChartView;
import com.welvavex.allsport.tripview.TripLapsView;
import com.welvavex.allsport.tripview.TripMapsView;
import com.welvavex.allsport.tripview.TripStatsView;
import com.welvavex.allsportle.R;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.dialogs.CustomTripleButtonDialog;
import com.welvavex.mobile.android.dialogs.TripEditDialog;
import com.welvavex.mobile.android.dialogs.TripPublishDialog;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.android.media.MediaActivity;
import com.welvavex.mobile.android.service.TripRecordingService;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.android.widgets.GPSIndicator;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.TripSaveListener;
import com.welvavex.outdoors.gpsapp.android.AndroidWeatherManager;
import com.welvavex.outdoors.gpsapp.android.GpsAppActivities;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.onlinetrips.OnlineTripManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.gpsapp.tracking.RecordingListener;
import com.welvavex.outdoors.gpsapp.util.SoundGenerator;
import com.welvavex.outdoors.gpsapp.weather.CurrentWeather;

import java.util.Vector;

public class TripViewActivity extends GpsAppActivity
   implements RecordingListener, ServiceConnection {

   /**
    * Trip shown on this screen, taken from the application in onCreate; the stop dialogs save,
    * rename, flag or delete this same object.
    */
   protected Trip trip;
   /**
    * Shared recorder from the application. It may be null, and the click handlers and back key
    * check for that before use, falling back to just finishing.
    */
   private ActivityRecorder recorder;

   /**
    * Kept in a field so onActivityResult can forward results to the publish dialog while it
    * exists.
    */
   private TripPublishDialog publishDialog;
   private TripMapsView mapsScreen;
   private View statsScreen;
   private View chartsScreen;
   private View lapsScreen;

   private Button stopCloseButton;
   private Button playPauseButton;
   private Button lapButton;
   private Button captureButton;

   /**
    * Request code compared in onActivityResult; a result with this code and RESULT_OK is passed to
    * the open publish dialog as a completed Twitter login.
    */
   private final int TWITTER_LOGIN = 0;
   
   /**
    * SharedPreferences keeps registered listeners only weakly, so this field is what keeps the map
    * type listener reachable for the activity's lifetime.
    */
   private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
   /**
    * Set in onCreate when device GPS is off. onResume clears it and resets the GPS only once the
    * setting is on again, so the reset runs once per off-to-on change.
    */
   private boolean needGpsReset;
   
   /**
    * Filled only by tripRecordingServiceConnection; while it stays null, onDestroy skips unbinding
    * that connection.
    */
   private TripRecordingService tripRecordingService = null;
   
   /**
    * Layout used by onCreate. A subclass can override it to supply another layout, which must
    * still contain every view id looked up here.
    */
   protected int tripViewResource() {
      return R.layout.tripview;
   }

   /**
    * Reverses onPause: restores the map view state, refreshes the weather, and reattaches the
    * recorder when there is one.
    */
   @Override
   public void onResume() {
      super.onResume();

      mapsScreen.restoreMapViewState();

      // The weather request runs on a plain thread; updateWeather's callback posts its view
      // changes back through runOnUiThread.
      new Thread() {
         public void run() {
            updateWeather();
         }
      }.start();

      if (this.recorder != null) {
         
         // The reset waits until GPS is really on, for example after the user returns from the
         // settings screen opened by displayGpsDisabledNotice.
         if (needGpsReset && AndroidLocationManager.isDeviceGPSSettingsOn()) {
        	 needGpsReset = false;
        	 LocationManager.getActiveLocationManager().resetGPS();
         }

         // onPause cleared the listener, so it is set again here together with the location
         // registration; without both, recording updates would no longer reach this screen.
         this.recorder.setRecordingListener(this);
         this.recorder.reRegisterForLocation();
         updateButtonIcons();

         ((TripLapsView)lapsScreen).updateLaps();
      }
   }

   /**
    * Clears the recorder listener set in onResume and saves the map view state that onResume
    * restores.
    */
   @Override
   public void onPause() {
      super.onPause();

      mapsScreen.saveMapViewState();

      if (this.recorder != null) {
         this.recorder.setRecordingListener(null);
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Both come from the application, so a recreated activity picks up the trip and recorder
      // that are already in use.
      trip = ((AllSportApplication)getApplication()).getCurrentTrip();
      this.recorder = ((AllSportApplication)getApplication()).getActivityRecorder();

      // Must run before setContentView, because window features cannot be requested once content
      // is set.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(tripViewResource());

      TextView name = (TextView) findViewById(R.id.activity_title);
      name.setText(this.trip.getActivity().getName());

      // Activity icon image.
      ImageView imageView = (ImageView)findViewById(R.id.activity_icon);
      imageView.setImageResource(
         ((GpsAppActivities)this.trip.getActivity()).getImageResourceId());

      // This sets up a listener for changes in the preferences so we can
      // change our map type when it does change.
      mapsScreen = (TripMapsView) findViewById(R.id.TripMapView);
      // A long press on the map opens the map type menu.
      registerForContextMenu(mapsScreen.getMapView());
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      // The stored map type is an index into the mapTypeValues array, and the first character of
      // that entry becomes the map type code; with no stored value the index defaults to 0.
      prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
         @Override
         public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (key.equals("mapType"))
               mapsScreen.getMapView().setMapType(getResources().getTextArray(
               R.array.mapTypeValues)[prefs.getInt("mapType", 0)].charAt(0));
         }
      };
      prefs.registerOnSharedPreferenceChangeListener(prefListener);

      statsScreen = findViewById(R.id.TripStatsView);
      chartsScreen = findViewById(R.id.TripChartsView);
      lapsScreen = findViewById(R.id.TripLapsView);

      // The map panel is visible first; the radio group below switches between all four panels.
      mapsScreen.setVisibility(View.VISIBLE);
      statsScreen.setVisibility(View.GONE);
      chartsScreen.setVisibility(View.GONE);
      lapsScreen.setVisibility(View.GONE);

      RadioGroup menuButtons = (RadioGroup) findViewById(R.id.TripViewMenuButtons);

      // Each selection hides all four panels, refreshes the chosen one's stats and then shows only
      // it, so exactly one panel is visible after any change.
      menuButtons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
         public void onCheckedChanged(RadioGroup group, int checkedId) {
            mapsScreen.setVisibility(View.GONE);
            statsScreen.setVisibility(View.GONE);
            chartsScreen.setVisibility(View.GONE);
            lapsScreen.setVisibility(View.GONE);

            switch (checkedId) {
               case R.id.MapsButton:
                  mapsScreen.updateStats();
                  mapsScreen.setVisibility(View.VISIBLE);
                  break;
               case R.id.StatsButton:
                  ((TripStatsView)statsScreen).updateStats();
                  statsScreen.setVisibility(View.VISIBLE);
                  break;
               case R.id.ChartsButton:
                  ((TripChartView)chartsScreen).updateStats();
                  chartsScreen.setVisibility(View.VISIBLE);
                  break;
               case R.id.LapsButton:
            	  ((TripLapsView)lapsScreen).updateStats();
                  lapsScreen.setVisibility(View.VISIBLE);
                  break;
            }
         }
      });

      View.OnClickListener clickListener = new View.OnClickListener() {
         public void onClick(View v) {
         }
      };

      ( (Button) findViewById(R.id.MapsButton)).setOnClickListener(clickListener);
      ( (Button) findViewById(R.id.StatsButton)).setOnClickListener(clickListener);
      ( (Button) findViewById(R.id.ChartsButton)).setOnClickListener(clickListener);
      ( (Button) findViewById(R.id.LapsButton)).setOnClickListener(clickListener);

      // Must run before the autostart branch below, whose updateButtonIcons call uses the button
      // fields filled here.
      setupButtons();

      final View expandedStatsLayout = findViewById(R.id.ExpandedStats);
      final View singleRowStatsLayout = findViewById(R.id.SingleRowStats);
      
      // The "expandStats" preference defaults to true, so the expanded layout shows on first use;
      // the three handlers below keep the preference in step with the visible layout.
      if (prefs.getBoolean("expandStats", true)) {
         singleRowStatsLayout.setVisibility(View.GONE);
         expandedStatsLayout.setVisibility(View.VISIBLE);
      } else {
         singleRowStatsLayout.setVisibility(View.VISIBLE);
         expandedStatsLayout.setVisibility(View.GONE);
      }

      // One editor shared by the three handlers; commit writes each change synchronously.
      final SharedPreferences.Editor prefsEditor = prefs.edit();

      ImageButton statsCollapseButton = (ImageButton)findViewById(R.id.ButtonFullScreenMap);

      statsCollapseButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            singleRowStatsLayout.setVisibility(View.VISIBLE);
            expandedStatsLayout.setVisibility(View.GONE);
            prefsEditor.putBoolean("expandStats", false);
            prefsEditor.commit();
         }
      });

      ImageButton statsExpandButton = (ImageButton)findViewById(R.id.ButtonHalfScreenMap);

      statsExpandButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            singleRowStatsLayout.setVisibility(View.GONE);
            expandedStatsLayout.setVisibility(View.VISIBLE);
            prefsEditor.putBoolean("expandStats", true);
            prefsEditor.commit();
         }
      });

      LinearLayout smallStatsLayout = (LinearLayout)findViewById(
         R.id.LinearLayoutStatsSmall);

      smallStatsLayout.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            singleRowStatsLayout.setVisibility(View.GONE);
            expandedStatsLayout.setVisibility(View.VISIBLE);
            prefsEditor.putBoolean("expandStats", true);
            prefsEditor.commit();
         }
      });
      
      // When a recording service is already running, it is bound twice: once with this activity,
      // whose callbacks only log, and once with tripRecordingServiceConnection, whose callback
      // hands buffered positions back to the recorder.
      if(recorder != null && TripRecordingService.isRecording)
      {
      	Debug.debugWrite("TVA:: onCreate>bindService");
    	bindService (new Intent(this, TripRecordingService.class), this, Context.BIND_AUTO_CREATE);
    	bindService (new Intent(this, TripRecordingService.class), tripRecordingServiceConnection, Context.BIND_AUTO_CREATE);
      }
      
      // Start recording right away when auto start is enabled
      if (recorder != null && ConfigurationManager.activityAutoStart.get()) {
    	// Autostart repeats the steps of a first Start press: recorder start, tone, service,
    	// button state and notification.
    	Debug.debugWrite("TVA:: autostart ON");
         recorder.start();
   	 	 SoundGenerator.playStartTone();
   	 	 startTripRecordingService();
         updateButtonIcons();
         sendRecordingNotification();
      }
      
      updateStatusText();

      // When GPS is off, the notice leads to the settings screen and needGpsReset tells onResume
      // to reset GPS once it is back on.
      if(!AndroidLocationManager.isDeviceGPSSettingsOn()) {
    	  
    	  needGpsReset = true;
    	  displayGpsDisabledNotice();
      }
   }
      
   /**
    * The single OK button opens device settings and then dismisses the dialog.
    */
   private void displayGpsDisabledNotice() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.gps_required_msg);
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				openSettings();
				dialog.dismiss();
			}
		});
		builder.show();		
   }
   
   /**
    * Posts notification id 1, which opens the app's main activity when tapped;
    * removeRecordingNotification cancels the same id.
    */
   private void sendRecordingNotification() {
	   
	   String ns = Context.NOTIFICATION_SERVICE;
	   Intent notificationIntent = new Intent(this, ((OutdoorsApplication)getApplication()).getMainActivityClass());
	   notificationIntent.setAction("android.intent.action.MAIN");
	   notificationIntent.addCategory("android.intent.category.LAUNCHER");
	   
	   // The intent carries MAIN/LAUNCHER so that tapping the notification opens the app's main
	   // activity. Android 12 refuses a PendingIntent without a mutability flag.
	   PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
	   Notification notification = new Notification(R.drawable.recording_status, null,
	          System.currentTimeMillis());
	   
	   // NO_CLEAR and ONGOING_EVENT keep the user from swiping the notification away, so it stays
	   // until removeRecordingNotification runs.
	   notification.flags =  Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
	   
	   notification.setLatestEventInfo(getApplicationContext(), getString(R.string.trip_recording_notification_title),
		          getString(R.string.trip_recording_notification_msg), contentIntent);
	   
	   NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
	   
	   mNotificationManager.notify(1, notification);
   }
   
   /**
    * Cancels id 1, the id used by sendRecordingNotification; it is called on pause, stop and
    * discard.
    */
   private void removeRecordingNotification()
   {
	   String ns = Context.NOTIFICATION_SERVICE;
	   NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
	   
	   mNotificationManager.cancel(1);	   
   }

   public void onDestroy(){
	   super.onDestroy();
	   Debug.debugWrite("TVA:: onDestroy called");
	   // The activity's own connection may already be unbound; the exception is then ignored.
	   try {
		   unbindService(this);
	   } catch (Exception e) {
	   }
	   // The second connection is unbound only when it actually delivered a service; the try
	   // absorbs the exception Android throws for a connection that is no longer bound.
	   if(tripRecordingServiceConnection == null || tripRecordingService == null)
		   return;
	   try {
  			unbindService(tripRecordingServiceConnection);
  		}catch (Exception e) {
  		}
   }

   /**
    * Asks the weather manager for current conditions; the listener writes the temperature and
    * condition icon on the UI thread, and a failed fetch leaves the previous values in place.
    */
   private void updateWeather() {

      final AndroidWeatherManager weatherManager = ((AllSportApplication) getApplication()).
         getWeatherManager();

      AndroidWeatherManager.CurrentWeatherListener currentListener = new
      AndroidWeatherManager.CurrentWeatherListener() {
         public void updatedCurrent(final CurrentWeather currentWeather) {
            runOnUiThread(new Runnable() {
               public void run() {
                  String tempString = weatherManager.localizedTemperatureString(
                     currentWeather.getTemperature());
                  ( (TextView) findViewById(R.id.weatherTemp)).setText(tempString);

                  ImageView image = (ImageView) findViewById(R.id.weatherIcon);
                  // The condition id is used as the image level, so the weather icon drawable
                  // chooses its entry by that level.
                  image.setImageLevel(currentWeather.getConditionID());
               }
            });
         }

         public void fetchCurrentFailed(int errid) {
         }
      };

      weatherManager.getCurrentWeather(currentListener);
   }

   protected void setupButtons() {

      lapButton = (Button) findViewById(R.id.menu_lap_button);
      captureButton = (Button) findViewById(R.id.menu_capture_button);
      playPauseButton = (Button) findViewById(R.id.menu_start_button);
      stopCloseButton = (Button) findViewById(R.id.menu_stop_button);

      // Lap handling lives in the application; the lap list and toast follow later through
      // lapUpdate.
      lapButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            ((AllSportApplication) getApplicationContext()).triggerLap(
               TripViewActivity.this);
         }
      });

      captureButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            if (recorder != null) {

               // Save trip before capturing media
               trip.saveAsync(new TripSaveListener() {
                  public void saveComplete() { }
                  public void saveFailed() { }
               });

               Intent intent = new Intent(TripViewActivity.this, MediaActivity.class);
               startActivity(intent);
            }
         }
      });

      playPauseButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {

            if (recorder != null) {

               // Captured before toggling so the code below can tell a fresh start from a resume.
               boolean wasRecording = recorder.isRecording();

               recorder.toggleRecordingState();

               // After the toggle, recording and not paused shows the notification, and paused or
               // stopped removes it. The service starts only on a change from not recording to
               // recording: a first Start starts it, while Pause followed by Resume does not.
               if(recorder.isRecording()) {
            	   if(!recorder.isPaused()) {
	            	   sendRecordingNotification();
		               if(!wasRecording) {
		            	   // Only start the service when recording has just begun, not on resume
		            	   startTripRecordingService();
		               }
	            	   
            	   }            	   
            	   else
            		   removeRecordingNotification();
               }
               else
            	   removeRecordingNotification();
               updateButtonIcons();
            }
         }
      });

      // When not recording, the recorder is closed and the screen finishes without asking; while
      // recording, displayStopConfirmation asks first.
      stopCloseButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {

            if (recorder == null) {
               finish();
               return;
            }

            if (recorder.isRecording()) {
               displayStopConfirmation();
            }
            else {
               recorder.close();
               finish();
            } 
         }
      });
   }

   /**
    * Builds a three-way choice to end the trip: Save, Discard or Cancel, where Cancel only closes
    * the dialog.
    */
   private void displayStopConfirmation() {
      final CustomTripleButtonDialog alert = new CustomTripleButtonDialog(this);

      alert.setTitle(getText(R.string.end_current_trip));

      alert.setPositiveButton(R.string.save, new View.OnClickListener() {
         public void onClick(View view) {

            // Save stops recording, the service and the notification and stores the trip, then
            // chains the edit dialog and the publish dialog. The activity finishes only when the
            // edit dialog is cancelled or the publish dialog is dismissed.
            recorder.close();
            recorder.stop();
            stopTripRecordingService();
            removeRecordingNotification();

            TripManager.getInstance().saveTrip(trip);

            final TripEditDialog editDialog = new TripEditDialog(TripViewActivity.this, trip);
            editDialog.setButtonListener(new View.OnClickListener() {
               public void onClick(View v) {

                  // Save name and description
                  trip.setName(editDialog.getName(), true);
                  // The setters are followed by updateTrip through the SQLite manager, so the
                  // stored trip gets the edited name and description.
                  trip.setDescription(editDialog.getDescription(), true);
                  ((SQLiteTripManager)TripManager.getInstance()).updateTrip(trip, true);
                  
                  editDialog.dismiss();

                  // Receives the outcome of the online save: data that is an Exception shows the
                  // upload error toast, anything else the success toast.
                  final CallbackHandler callbackHandler = new CallbackHandler() {
                     public boolean callbackAction(Object data, String callbackLabel) {
                        if (data instanceof Exception) {
                           showToast(R.string.error_trip_upload);
                        }
                        else {
                           showToast(R.string.trip_uploaded);
                        }
                        return true;
                     }
                  };

                  publishDialog = new TripPublishDialog(TripViewActivity.this,
                     getLoginManager(), trip);
                  publishDialog.setPublishListener(new View.OnClickListener() {
                     public void onClick(View v) {

                        // Flags 6 and 4 are set only when sharing is on and the matching network
                        // is chosen, and flag 11 is cleared before the sync thread starts.
                        trip.setFlag(7, publishDialog.isShare());
                        trip.setFlag(6,
                                     publishDialog.isShare() &&
                                     publishDialog.isFacebook());

                        trip.setFlag(4,
                                     publishDialog.isShare() &&
                                     publishDialog.isTwitter());
                        
                        trip.setFlag(11, false);

                        // The upload runs off the UI thread; the handler above reports its result
                        // as a toast.
                        new Thread() {
                           public void run() {
                              ((AndroidOnlineTripManager)OnlineTripManager.getInstance()).
                                 saveAndSync(trip, callbackHandler, true);
                           }
                        }.start();
                        // This dismissal also runs StopDialogDismissListener, which sets flag 11
                        // to true and finishes the activity.
                        publishDialog.dismiss();
                     }
                  });

                  // End the trip once the publish dialog is dismissed
                  publishDialog.setOnDismissListener(new StopDialogDismissListener());
                  publishDialog.show();
               }
            });
            // Backing out of the edit dialog ends the screen the same way dismissing the publish
            // dialog does.
            editDialog.setOnCancelListener(new StopDialogCancelListener());
            editDialog.show();
            // The confirmation is closed only after the edit dialog is on screen.
            alert.dismiss();
         }
      });

      // Discard stops and closes the recorder, ends the service and the notification, deletes the
      // stored trip by id, and finishes.
      alert.setNeutralButton(R.string.discard, new View.OnClickListener() {
         public void onClick(View view) {
            recorder.stop();
            recorder.close();
            stopTripRecordingService();
            removeRecordingNotification();
            ((SQLiteTripManager)TripManager.getInstance()).
               deleteTrip(trip.getId(), TripViewActivity.this);
            finish();
            alert.dismiss();
         }
      });
      
      alert.setNegativeButton(R.string.cancel, new View.OnClickListener() {
         public void onClick(View view) {
            alert.dismiss();
         }
      });

      alert.show();
   }

   /**
    * A Twitter login result reaches the dialog only while it is showing; any other request code is
    * forwarded to the publish dialog whenever one exists.
    */
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == TWITTER_LOGIN) {
         if (resultCode == RESULT_OK) {
            if (publishDialog != null && publishDialog.isShowing()) {
               publishDialog.twitterLoginSuccess();
            }
         }
      }
      else {
         if (publishDialog != null) {
            publishDialog.onActivityResult(requestCode, resultCode, data);
         }
      }
   }

   /**
    * Shared ending of the publish flow: marks the trip with flag 11 and finishes the activity.
    */
   public class StopDialogDismissListener implements DialogInterface.OnDismissListener {
      public void onDismiss(DialogInterface dialog) {
         trip.setFlag(11, true);
         finish();
      }
   }

   /**
    * The same ending for an edit dialog that was cancelled.
    */
   public class StopDialogCancelListener implements DialogInterface.OnCancelListener {
      public void onCancel(DialogInterface dialog) {
         trip.setFlag(11, true);
         finish();
      }
   }

   /**
    * Needs a non-null recorder and buttons filled by setupButtons. The play button has three
    * states: not recording shows Start, recording shows Pause, and paused shows Resume with the
    * start icon.
    */
   public void updateButtonIcons() {

      if (recorder.isRecording() == false) {
         playPauseButton.setText(R.string.start);
         playPauseButton.setCompoundDrawablesWithIntrinsicBounds(0,
            R.drawable.start, 0, 0);
      }
      else if (recorder.isPaused() == false) {
         playPauseButton.setText(R.string.pause);
         playPauseButton.setCompoundDrawablesWithIntrinsicBounds(0,
            R.drawable.pause, 0, 0);
      }
      else {
         playPauseButton.setText(R.string.resume);
         playPauseButton.setCompoundDrawablesWithIntrinsicBounds(0,
            R.drawable.start, 0, 0);
      }

      if (recorder.isRecording()) {
         stopCloseButton.setText(R.string.stop);
         stopCloseButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.stop,
            0, 0);
      }
      else {
         // Close
         stopCloseButton.setText(R.string.close);
         stopCloseButton.setCompoundDrawablesWithIntrinsicBounds(0, 
            R.drawable.icon_close, 0, 0);
      }

      // While a program runs, laps are not taken by hand, so the lap button is disabled and
      // labelled Auto.
      if (recorder.isRunningProgram()) {
         lapButton.setEnabled(false);
         lapButton.setText(R.string.auto);
         lapButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.lap_off, 0, 0);
      }
      else {
         lapButton.setEnabled(true);
         lapButton.setText(R.string.lap);
         lapButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.lap, 0, 0);
      }
   }

   /**
    * A long press on the map view, registered in onCreate, lands here and is passed to the Menu
    * overload.
    */
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      onCreateContextMenu(menu);
   }

   /**
    * Inflates the map type choices into the given menu and always returns true.
    */
   public boolean onCreateContextMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.map_type, menu);
      return true;
   }

   /**
    * Each map type item sets its single-character map type code on the map view; other items
    * change nothing, and the return value comes from super.
    */
   public boolean onContextItemSelected(MenuItem item) {

      switch (item.getItemId()) {
         case R.id.street:
            mapsScreen.getMapView().setMapType('s');
            break;
         case R.id.topo:
            mapsScreen.getMapView().setMapType('t');
            break;
         case R.id.aerial:
            mapsScreen.getMapView().setMapType('a');
            break;
         case R.id.hybrid:
            mapsScreen.getMapView().setMapType('h');
            break;
         case R.id.terrain:
            mapsScreen.getMapView().setMapType('r');
            break;
      }
      return super.onContextItemSelected(item);
   }

   /**
    * Adds one item titled Settings, which onOptionsItemSelected matches by title, so the two
    * strings must stay equal.
    */
   public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
      menu.add(1, Menu.FIRST, 1, "Settings");
      return true;
   }

   /**
    * Reports every item as handled, whether or not it was Settings.
    */
   public boolean onOptionsItemSelected(MenuItem item) {
      super.onOptionsItemSelected(item);

      boolean handled = true;

      if (item.getTitle().equals("Settings")) {
         Intent intent = new Intent(TripViewActivity.this, SettingsActivity.class);
         startActivity(intent);
      }

      return handled;
   }

   /**
    * Recorder callback passed straight to playGpsFoundTone.
    */
   public void gpsFoundUpdate() {
      playGpsFoundTone();
   }

   /**
    * Recorder callback passed straight to playGpsLostTone.
    */
   public void gpsLostUpdate() {
      playGpsLostTone();
   }

   /**
    * Called by the recorder on each update. The GPS indicator changes only for a usable fix (not
    * null and not BAD_FIX), the status text is posted to the UI thread, and only the first shown
    * panel, checked as map, stats, laps then charts, refreshes its stats.
    */
   public void recordingUpdate() {

      if (this.recorder.getCurrentPosition() != null) {
         GpsFixData currentFix = this.recorder.getCurrentPosition().getGpsFixData();
         if (currentFix != null && currentFix != GpsFixData.BAD_FIX) {
            GPSIndicator gps = (GPSIndicator) findViewById(R.id.gps_indicator);
            gps.setGpsLevel(currentFix.getQuality());
         }
      }

      runOnUiThread(new Runnable() {
         public void run() {
            updateStatusText();
         }
      });

      if (mapsScreen.isShown()) {
         mapsScreen.updateStats();
      }
      else if (statsScreen.isShown()) {
         ((TripStatsView)statsScreen).updateStats();
      }
      else if (lapsScreen.isShown()) {
         ((TripLapsView)lapsScreen).updateStats();
      }
      else if (chartsScreen.isShown()) {
         ((TripChartView)chartsScreen).updateStats();
      }

   }

   /**
    * Builds the status line in steps, each later step overwriting the earlier one: race text, then
    * resting, then the status code. For example, racing with status 6 ends up showing the paused
    * text; an empty final text hides the view.
    */
   private void updateStatusText() {

      TextView t = (TextView) findViewById(R.id.StatusText);

      if (t != null && recorder != null) {
         ActivityRecorder r = recorder;

         // Clear the status text
         t.setText("");

         if (r.isRacing()) {
            // A non-negative result counts as won or ahead. A result of -12 once the race is over
            // gives the race label, lost and "(12 sec)".
            int result = r.getRaceResult();
            String raceText = getString(R.string.race) + ": ";

            if (r.isRaceOver()) {
               raceText += result >= 0 ? getString(R.string.won) :
                  getString(R.string.lost);

               raceText += " (" + Math.abs(result) + " " + getString(R.string.sec) + ")";
            }
            else {
               raceText += result >= 0 ? getString(R.string.ahead) :
                  getString(R.string.behind);

               raceText += " " + Math.abs(result) + " " + getString(R.string.sec);
            }

            t.setText(raceText);
         }

         if (r.isResting()) {
            t.setText(getString(R.string.resting));
         }

         // Status 1 shows the starting text only while the GPS status is not 1; status 8 shows a
         // GPS line only before the current trip has started.
         switch (r.getStatus()) {
            case 5:
               t.setText(getString(R.string.gps_out));
               break;
            case 6:
               t.setText(getString(R.string.paused));
               break;
            case 1:
               if(r.getGpsStatus() != 1)
            	   t.setText(getString(R.string.starting));
               break;
            case 8:
               if (r.getCurrentTrip() != null && !r.getCurrentTrip().isStarted()) {
                  if (r.getGpsStatus() == 1)
            	   	   t.setText(getString(R.string.gps_ok));
                  else
                	   t.setText(getString(R.string.getting_gps));               
               }
               break;
            default:
               break;
         }

         if (t.getText().length() > 0) {
            t.setVisibility(View.VISIBLE);
         }
         else {
            t.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Refreshes the laps panel; the first lap (count 1) gets no tone or toast, and later laps toast
    * the previous lap's time.
    */
   public void lapUpdate() {
      ((TripLapsView)lapsScreen).updateLaps();

      if (trip.getLapCount() > 1) {
         playNotificationTone();
         showToast(
            getString(R.string.lap_time) + ": " + DateTime.getTimeString(trip.getPrevLapTime()));
      }
   }

   /**
    * Stop/Close dialog when back button is pressed
    */
   public boolean onKeyDown(int keyCode, KeyEvent event) {

      // Only the first Back press acts (key repeats are ignored), making the same choice as the
      // stop/close button; any other key returns false and is left unhandled.
      boolean handled = false;

      if (keyCode == KeyEvent.KEYCODE_BACK &&
          event.getRepeatCount() == 0) {

         if (this.recorder == null) {
            finish();
            handled = true;
         }
         else if (recorder.isRecording()) {
            displayStopConfirmation();
            handled = true;
         }
         else {
            recorder.close();
            finish();
            handled = true;
         }
      }
      return handled;
   }

   // The search key is ignored on this screen
   public boolean onSearchRequested() {
      return false;
   }

   /**
    * startService keeps the service running apart from any binding, and bindService attaches this
    * activity's connection, which only logs. A failure is logged and not rethrown.
    */
   protected void startTripRecordingService() {
   	try{
   		Debug.debugWrite("Creating trs service...");
   		Intent intent = new Intent(this, TripRecordingService.class);
   		startService(intent);
   		bindService(intent, this, Context.BIND_AUTO_CREATE);
   	}catch(Exception ex){
   		Debug.debugWrite("Exception creating trs service: " + ex);
   	}
    }
   
   protected void stopTripRecordingService() {
	   // Clears the stored recording trip id to -1 and the paused flag before stopping the
	   // service.
	   ConfigurationManager.currentlyRecordingTripId.set(-1L);
       ConfigurationManager.currentlyRecordingTripPaused.set(false);
        try {
			Intent intent = new Intent(this, TripRecordingService.class);
			stopService(intent);
			// unbindService throws when this activity is not bound; the empty catch absorbs that.
			unbindService(this);
        }
   		catch (Exception e) {
		}
   }
   
   /**
    * This activity's own connection only logs; the service instance is obtained through
    * tripRecordingServiceConnection.
    */
   @Override
     public void onServiceConnected(ComponentName className, IBinder service) {
	   	Debug.debugWrite("TVA:: connected to Trip Recording service");
    }

	@Override
	public void onServiceDisconnected(ComponentName className) {
	   	Debug.debugWrite("TVA:: disconnected from Trip Recording service");
	}

	   /**
	    * One-shot connection used from onCreate. It takes the service from the LocalBinder,
	    * reclaims buffered positions while the service is still recording, and unbinds itself in
	    * every branch.
	    */
	   private ServiceConnection tripRecordingServiceConnection = new ServiceConnection() {
		   
		    @Override
		        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
		    	Debug.debugWrite("TVA::TRSC>onServiceConnected");
		        tripRecordingService = ((TripRecordingService.LocalBinder)rawBinder).getService();
		        if(tripRecordingService != null && recorder != null && TripRecordingService.isRecording) {
		        	Debug.debugWrite("TVA:: onServiceConnected>requiring recording");
		        	if(getApplication() != null) {
		        		// Positions buffered by the service are handed to the recorder, which
		        		// resumes recording from them.
		        		Vector<GpsPosition> bufferedLocations = tripRecordingService.reacquireRecording();
		        		Debug.debugWrite("onServiceConnected bufferedLocation.size()"+bufferedLocations.size());
		        		recorder.resumeRecording(bufferedLocations);
		        	}
		        	else
		        		Debug.debugWrite("TVA:: onServiceConnected not getting BufferedLocations");
		        	unbindService(tripRecordingServiceConnection);
		        }
		        else {
		        	// Reached when the recorder is missing or the service is no longer recording:
		        	// it unbinds, then stops the service, which also clears the stored recording
		        	// id.
		        	Debug.debugWrite("TVA:: onServiceConnected>unbind TRSC");
		        	unbindService(tripRecordingServiceConnection);
		        	stopTripRecordingService();
		        }
		        }

		        @Override
		        public void onServiceDisconnected(ComponentName className) {
		        	Debug.debugWrite("TVA::TRSC>onServiceDisconnected");
		        	// Android calls this only when the connection to the service is lost, not
		        	// after unbindService, so the field may still hold the service after the
		        	// unbinds above.
		        	tripRecordingService = null;
		        }
		    };
}
