package com.welvavex.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Toast;

import com.welvavex.mobile.android.locations.UserLocationManager;
import com.welvavex.mobile.android.login.LoginActivity;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.login.RegisterActivity;
import com.welvavex.mobile.android.messages.MessageManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.android.AndroidWeatherManager;
import com.welvavex.outdoors.gpsapp.android.GpsAppActivities;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;

/**
 * Process-wide state. Most managers are created lazily on first access.
 */
public class WelvavexBaseApplication extends android.app.Application {
    public static final int DIALOG_INITIAL_LOGIN_PROMPT = 25;

    /* flag which indicates whether the application has completed initial loading
     or not, so that Activities can investigate if it needs to show splash screen */
    private static boolean initialized = false;

    /**
     * Static, so it lives as long as the process.
     */
    private static boolean socialNetworksUpdated = false;

    protected LoginManager loginManager;

    protected Trip currentTrip;

    protected ActivityRecorder activityRecorder;
    public void onCreate() {
        super.onCreate();
        // The message manager is created eagerly at startup, unlike the other managers.
        getMessageManager();
    }

    public void setInitialized() {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setSocialNetworksUpdated() {
        socialNetworksUpdated = true;
    }

    public boolean socialNetworksUpdated() {
        return socialNetworksUpdated;
    }

    private UserLocationManager userLocationManager;

    public UserLocationManager getUserLocationManager () {
        // Lazy and unsynchronized. Creation assumes one thread reaches the first call.
        if (userLocationManager==null) {
            userLocationManager = new UserLocationManager(getApplicationContext());
        }
        return userLocationManager;
    }

    private MessageManager messageManager;

    /**
     * Name of the application used by the message manager.
     * Subclasses should override to specify a specific name
     * @return internal name of the app
     */
    protected String getMessageAppName () {
        return getApplicationContext().getString(R.string.app_name_internal);
    }

    /**
     * Get the user identification, which is the configured user name.
     * @return userId
     */
    public String getUserIdentification () {
        return ConfigurationManager.username.get();
    }

    public MessageManager getMessageManager () {
        if (messageManager==null) {
            messageManager = new MessageManager(getApplicationContext());
            // The app name is read once, when the manager is created. A getMessageAppName override
            // must already apply by then.
            messageManager.setAppName(getMessageAppName());
        }
        return messageManager;
    }


    /* App specific methods
       ---------------------*/

    /**
     * Override to return subclass of loginManager
     * Subclass should override platform login activities to ensure the correct login activities
     * are used
     */
    protected LoginManager createLoginManager () {
        return new LoginManager(this);
    }

    /**
     * Override to return subclass of loginActivity
     * Subclass should be carteful to ensure that this activity is subclass of WelvavexLoginActivity
     */
    public Class loginActivityClass () {
        return LoginActivity.class;
    }

    /**
     * Return register activity
     * Subclass should be carteful to ensure that this activity is subclass of WelvavexRegisterActivity
     */
    public Class registerActivityClass () {
        return RegisterActivity.class;
    }

    public LoginManager getLoginManager () {
        // createLoginManager runs only on first access, so subclasses override it to supply their
        // own manager.
        if (loginManager==null) {
            loginManager = createLoginManager();
        }
        return loginManager;
    }

    private AndroidWeatherManager weatherManager = null;
    public AndroidWeatherManager getWeatherManager() {
        if (weatherManager == null) {
            weatherManager = new AndroidWeatherManager();
        }

        return weatherManager;
    }

    public void setCurrentTrip (Trip trip) {
        currentTrip = trip;
        // Trip.updateFields is called even when trip is null.
        Trip.updateFields(currentTrip);
    }

    public Trip getCurrentTrip() {
        if (currentTrip == null) {
            // -1 means no trip is recording. A successful load is cached. A failed load returns
            // null and is retried on the next call.
            int tripId = (int) ConfigurationManager.currentlyRecordingTripId.get();
            if (tripId != -1) {
                Trip theTrip = TripManager.getInstance().getFullTrip(tripId);

                if (theTrip != null) {
                    setCurrentTrip(theTrip);
                    Debug.debugWrite("getCurrentTrip tripId=" + tripId + " trip.getTripID=" + currentTrip.getId());
                    // Loading a trip replaces any existing recorder with one for the last used
                    // activity.
                    ActivityRecorder recorder = new ActivityRecorder(getCurrentActivity(), currentTrip);
                    setActivityRecorder(recorder);
                } else {
                    Debug.debugWrite("TBA:getCurrentTrip() trip with tripId= " + tripId + " was null from the DB!!");
                }
            } else {
                Debug.debugWrite("TBA:getCurrentTrip() currentlyRecordingTripId was -1");
            }
        }
        return currentTrip;
    }

    /*
     * Set the current activity and reset the search filter activity index.
     */
    public void setCurrentActivity(GpsAppActivities activity) {
        ConfigurationManager.lastUsedActivityId.set(activity.getId());
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edt = sharedPrefs.edit();
        // Resetting to -1 clears the search filter activity index whenever the activity changes.
        edt.putInt("search_filters_activity_index", -1);
        edt.commit();
    }

    /*
     * Get the current activity, which is the last used activity.
     */
    public GpsAppActivities getCurrentActivity() {
        int lastId = (int) ConfigurationManager.lastUsedActivityId.get();
        GpsAppActivities currentActivity = (GpsAppActivities) ActivityManager.getActivityById(lastId);
        return currentActivity;
    }

    public void setActivityRecorder(ActivityRecorder activityRecorder) {
        this.activityRecorder = activityRecorder;
    }

    public ActivityRecorder getActivityRecorder() {
        return this.activityRecorder;
    }

    /**
     * Store the map type in the default shared preferences.
     *
     */
    public boolean changeMapType(int mapType, Context context) {
        //set map type
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Always returns true. The value is stored in the application's default preferences, not
        // the context passed in.
        editor.putInt("mapType", mapType);
        editor.commit();

        return true;
    }

    public void takePhoto(Activity activity, Uri photoUri){
        // The caller's onActivityResult must match 101 for photos and 100 for videos.
        final int TAKE_PICTURE = 101;
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        activity.startActivityForResult(i, TAKE_PICTURE);
    }

    public void takeVideo(Activity activity){
        final int CAPTURE_VIDEO = 100;
        Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // "Low", in any case, gives quality 0 and a 30-second limit. Any other value gives quality
        // 1 with no limit.
        cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, ConfigurationManager.androidVideoCameraQuality.get().equalsIgnoreCase("Low") ? 0 : 1);
        if(ConfigurationManager.androidVideoCameraQuality.get().equalsIgnoreCase("Low")) {
            cameraIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
        }
        activity.startActivityForResult(cameraIntent, CAPTURE_VIDEO);

    }

    public boolean checkCacheSizeLimits(Activity activity, long cacheSize) {
        boolean passed = true;
        // Bounds are in MB and inclusive: 1 to 4096 (4*1024). For example, 0 or 5000 is rejected
        // with a toast and returns false.
        long upperLimit = 4*1024;
        long lowerLimit = 1;
        if(cacheSize > upperLimit || cacheSize < lowerLimit) {

            String msg = "Cache Size should be between "+lowerLimit+" MB and "+upperLimit+" MB";
            Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
            toast.show();

            passed = false;
        }

        return passed;
    }
}
