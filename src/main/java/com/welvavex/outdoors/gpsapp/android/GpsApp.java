/*
 * Sets up the Android GPS application: the constructor installs the platform provider and
 * configuration, creates the location manager with its GPS filter chain, registers the activity,
 * trip-field, trip, online-trip and user-profile managers, and copies shared strings into
 * ResourceManager. The order of these steps matters because each one reads, through static
 * accessors, state that earlier steps installed. After construction, getAuthToken returns the
 * stored session key, renewing it through a blocking REST call when it has expired. authLock makes
 * callers take turns so that only one renewal runs at a time. The remaining methods report name
 * and version details from the app's resources and package info.
 */
package com.welvavex.outdoors.gpsapp.android;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.allsportle.R;
import com.welvavex.mobile.Application;
import com.welvavex.mobile.PlatformProvider;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.AndroidPlatformProvider;
import com.welvavex.mobile.android.BaseActivity;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.android.user.SQLiteUserProfileManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.exceptions.InvalidCredentialsException;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.gps.filters.CalculatedHeadingFilter;
import com.welvavex.mobile.gps.filters.CalculatedSpeedFilter;
import com.welvavex.mobile.gps.filters.CoffeeFilter;
import com.welvavex.mobile.gps.filters.ElevationSpikeFilter;
import com.welvavex.mobile.gps.filters.KalmanFilter;
import com.welvavex.mobile.gps.filters.KalmanHelper;
import com.welvavex.mobile.gps.filters.LimitedHeadingFilter;
import com.welvavex.mobile.gps.filters.OutOfBoundGpsDataFilter;
import com.welvavex.mobile.gps.filters.RemoveInaccurateGpsDataFilter;
import com.welvavex.mobile.gps.filters.RepeatedPointFilter;
import com.welvavex.mobile.gps.filters.SpeedFirFilter;
import com.welvavex.mobile.gps.filters.SpeedSpikeFilter;
import com.welvavex.mobile.gps.filters.SpuriousPointFilter;
import com.welvavex.mobile.gps.filters.ZeroElevationFilter;
import com.welvavex.mobile.gps.filters.ZeroLatitudeAndLongitudeFilter;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.ApplicationContainer;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.init.UserProfileManager;
import com.welvavex.outdoors.gpsapp.onlinetrips.OnlineTripManager;
import com.welvavex.outdoors.gpsapp.restapi.GetAnonymousAuthToken;
import com.welvavex.outdoors.gpsapp.restapi.GetLoginAuthToken;

/**
 * Specific GPS Application operations
 */
public class GpsApp extends Application {
	/** Object used for lock */
	private final Object authLock = new Object();

    /**
     * The activity passed to the constructor; getAuthToken reaches the login manager through it.
     */
    private BaseActivity context;
    /**
     * The application object, used for string resources, package info and the SQLite-backed
     * managers.
     */
    private android.app.Application appContext;

    /**
     * Constructor
     * 
     * @param act
     *            the android activity
     * @throws WelvavexException
     *             if the manager initialization fails welvavex mobile exception
     *             is thrown
     */
    public GpsApp(BaseActivity act) throws WelvavexException {
        // Delegates with no application containers, so Application receives null for both.
        this(null, null, act);
    }

    /**
     * Constructor based on an applicationContainer
     * 
     * @param applicationContainer
     *            ApplicationContainer
     * @param externalContainer
     *            external ApplicationContainer
     * @param act
     *            the android activity
     * @throws WelvavexException
     *             if the manager initialization fails welvavex mobile exception
     *             is thrown
     */
    protected GpsApp(ApplicationContainer applicationContainer, ApplicationContainer externalContainer, BaseActivity act) throws WelvavexException {
        super(applicationContainer, externalContainer);
        context = act;
        appContext = ((Activity)act).getApplication();

	// Any failure here, including running out of memory, is rethrown as WelvavexException. The
	// platform provider is set first because later steps read it through
	// Application.getPlatformProvider().
	try {
		PlatformProvider platform = new AndroidPlatformProvider(appContext, (Activity)act, null);
		Application.setPlatformProvider(platform);
		
		String configName = "GPSAPP_CONFIG";
		// must be instantiated before the trip manager
		ConfigurationManager.init(configName);
	} catch (OutOfMemoryError e) {
	    throw new WelvavexException("There is not enough memory available to run this application.");
	} catch (java.lang.Throwable t) {
	    throw new WelvavexException("Failed to initialize config manager: " + t.toString());
	}

        // This call sits outside the try above, so an exception here reaches the caller unwrapped;
        // it depends on the platform provider and configuration set just before.
        Application.getPlatformProvider().initConfigSettings();
        
        LocationManager locationManager = new AndroidLocationManager();
	// The shared instance is registered before any filter is attached, and initGpsFilters works on
	// this same object.
	LocationManager.initializeInstance(locationManager);
        initGpsFilters(locationManager);

        // initialize manager after GPS filters are initialized
	AndroidActivityManager.init(appContext);
	AndroidTripFieldManager.init(appContext);
	TripManager.setInstance(new SQLiteTripManager(appContext));
        OnlineTripManager.setInstance(new AndroidOnlineTripManager(appContext, (Activity)act));

        UserProfileManager.setInstance(new SQLiteUserProfileManager(appContext));

        initCommonResources();
    }

    /**
     * Copies each string named in the common_resource array from the library's string resources
     * into ResourceManager under the same key. Each key is looked up by reflection as a field of
     * the library R.string class. A key with no such field, or any other reflection failure,
     * leaves resourceId at -1. That key is then skipped silently, so a misspelled key never
     * reaches ResourceManager and raises no error.
     */
    protected void initCommonResources() {
    	Class<com.welvavex.mobile.android.R.string> RS = com.welvavex.mobile.android.R.string.class;
        String[] resourceKeys = appContext.getResources().getStringArray(R.array.common_resource);
        for (int i = 0; i < resourceKeys.length; i++) {
            String resourceKey = resourceKeys[i];
            
            int resourceId = -1;
            try {
                // getInt is given the class object as its instance argument; this works because
                // R.string fields are static, so Java ignores that argument.
                resourceId = RS.getField(resourceKey).getInt(RS);
            } catch (Exception e) { 
            }
            
            if (resourceId != -1) {
                String resourceValue = appContext.getString(resourceId);
                ResourceManager.addResource(resourceKey, resourceValue);
            }
        }
    }

    /**
     * apply filters to GPS data.
     * 
     * @param locationManager
     *            location manager used by the application
     */
    private void initGpsFilters(LocationManager locationManager) {
        // Each optional filter is added only when its configuration flag is on, in the order
        // written here. The last three filters are added unconditionally, so every call adds at
        // least SpuriousPointFilter, ZeroElevationFilter and ZeroLatitudeAndLongitudeFilter.
        if (ConfigurationManager.Filters.coffeeFilter.get()) {
            locationManager.addFilter(new CoffeeFilter());
        }

        if (ConfigurationManager.Filters.elevationSpikeFilter.get()) {
            locationManager.addFilter(new ElevationSpikeFilter());
        }

        if (ConfigurationManager.Filters.headingLookbackFilter.get()) {
            locationManager.addFilter(new CalculatedHeadingFilter());
        }

        if (ConfigurationManager.Filters.kalmanFilter.get()) {
            locationManager.addFilter(new KalmanFilter());
            // Default gain string, replaced when the platform property Welvavex-FilterString is
            // set.
            String kalmanGainString = ".01|.3|.1|.1|.99|1.020408|.75";
            // A non-null platform property replaces the default gain string. The gain string is
            // set only on this Kalman path, so setGainString is not called here when the Kalman
            // filter is off.
            if (Application.getPlatformProvider().getProperty("Welvavex-FilterString") != null) {
                kalmanGainString = Application.getPlatformProvider().getProperty("Welvavex-FilterString");
            }
            KalmanHelper.setGainString(kalmanGainString);
        }

        if (ConfigurationManager.Filters.limitedHeadingFilter.get()) {
            locationManager.addFilter(new LimitedHeadingFilter());
        }

        if (ConfigurationManager.Filters.usesOutOfBoundGpsDataFilter.get()) {
            locationManager.addFilter(new OutOfBoundGpsDataFilter());
        }

        if (ConfigurationManager.Filters.repeatedPointFilter.get()) {
            locationManager.addFilter(new RepeatedPointFilter());
        }

        if (ConfigurationManager.Filters.removeInaccurateGpsDataFilter.get()) {
            locationManager.addFilter(new RemoveInaccurateGpsDataFilter());
        }

        if (ConfigurationManager.Filters.speedFilter.get()) {
            // The three FIR weights sum to 1.0 (0.4 + 0.3 + 0.3).
            locationManager.addFilter(new SpeedFirFilter(new double[] { 0.4, 0.3, 0.3 }));
        }

        if (ConfigurationManager.Filters.speedLookbackFilter.get()) {
            locationManager.addFilter(new CalculatedSpeedFilter(ConfigurationManager.Filters.onlyFilterCalculatedSpeed
                    .get()));
        }

        if (ConfigurationManager.Filters.speedSpikeFilter.get()) {
            locationManager.addFilter(new SpeedSpikeFilter());
        }

        locationManager.addFilter(new SpuriousPointFilter());
        locationManager.addFilter(new ZeroElevationFilter());
        locationManager.addFilter(new ZeroLatitudeAndLongitudeFilter());
    }
    
    /**
     * Builds the login token request for getAuthToken's logged-in path; because the method is
     * protected, a subclass can override it to supply its own GetLoginAuthToken.
     */
    protected GetLoginAuthToken getLoginAuthTokenMethod(RestAPISuccessFailureListener listener) {
        return new GetLoginAuthToken(listener);
    }
    
    @Override
    public String getAuthToken() throws InvalidCredentialsException, WelvavexException {
        // Only one thread at a time can check expiry and renew the key. A second caller that
        // arrives during a renewal waits here and then runs the expiry check itself, instead of
        // sending a request in parallel.
        synchronized (authLock) {
            if (ConfigurationManager.isSessionKeyExpired()) {
		        // A monitor created for each call; both REST callbacks notify it to wake the
		        // thread waiting below.
		        final Object lock = new Object();
		        
		        RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener() {
		        	@Override
		        	public void onRestAPIMethodCallSuccess(RestAPIMethod method) {
		        		synchronized (lock) {
		        			lock.notify();
		        		}
		        	}
		        	@Override
		        	public void onRestAPIMethodCallFailure(RestAPIMethod method,
		        			Exception e) {
		        		synchronized (lock) {
		        			// Clearing the key makes the isEmpty check below throw
		        			// WelvavexException.
		        			ConfigurationManager.sessionKey.set("");
		        			if (e instanceof InvalidCredentialsException) {
		        		        // invalid credentials: log the user out
		        		        context.getLoginManager().logout();
		        		    }
		                    lock.notify();
		        		}
		        	}
		        };
		
		        boolean tryLogin = false;
		        RestAPIMethod request;
		        // The credentialed login request is used only when a user is logged in and has
		        // stored credentials; otherwise an anonymous token is requested. tryLogin records
		        // which path was taken, for the credentials check after the wait.
		        if (context.getLoginManager().isUserLoggedIn() && context.getLoginManager().credentialsSet()) {
	                tryLogin = true;
	                request = getLoginAuthTokenMethod(listener);
		        } else {
		            request = new GetAnonymousAuthToken(listener);
		        }
		        
		        try {
		        	// execute runs while this thread holds lock. A callback on another thread
		        	// therefore cannot enter its synchronized block and notify until wait releases
		        	// the monitor, so the notification cannot arrive before the wait starts.
		        	synchronized (lock) {
		        	    request.execute();
		        	    lock.wait();
		        	    // On the login path, credentials found unset after the callback are
		        	    // reported as InvalidCredentialsException rather than as a general
		        	    // failure.
		        	    if (tryLogin && !context.getLoginManager().credentialsSet()) {
		        	        throw new InvalidCredentialsException();
		        	    }
		        	    // This check comes after the credentials test, so a failed login whose
		        	    // credentials were cleared throws InvalidCredentialsException, not this
		        	    // general error.
		        	    if (ConfigurationManager.sessionKey.isEmpty()) {
		        	        throw new WelvavexException(appContext.getString(R.string.errorUnexpected));
		        	    }
		        	}
		        } catch (InterruptedException e) {
		            // On interrupt the interrupt status is restored and the request is reported as failed.
		            e.printStackTrace();
		            Thread.currentThread().interrupt();
		            throw new WelvavexException(appContext.getString(R.string.errorUnexpected));
		        }
            }
            // The key is returned both when it had not expired and after a successful renewal.
            return ConfigurationManager.sessionKey.get();
        }
    }

    @Override
    public void onNetworkRequest() {
    }
    @Override
    public void onNetworkComplete() {
    }

    @Override
    public String getDisplayName() {
        return appContext.getString(R.string.app_name);
    }

    @Override
    public String getFullVersion() {
        String fullVersion = getVersion();
	// A non-zero pid is appended after a space: version "2.1" with pid 7 gives "2.1 7", while a
	// pid of 0 leaves just the version.
	if (ConfigurationManager.pid.get() != 0) {
	    fullVersion = fullVersion + " " + ConfigurationManager.pid.get();
	}
        return fullVersion;
    }

    @Override
    public String getName() {
        return appContext.getString(R.string.app_name_internal);
    }

    @Override
    public String getVersion() {
        String version = "";
        try {
            // Reads the versionName of this app's own package; if the package lookup fails, the
            // stack trace is printed and the empty string is returned.
            version = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        return version;
    }
}
