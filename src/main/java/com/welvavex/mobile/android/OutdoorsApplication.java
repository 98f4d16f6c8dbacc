/*
 * Abstract application base that holds app-wide state. It exposes recording status from the stored
 * recording trip id and the activity recorder, with a static flag for a trip that is stored but
 * not held in memory. A guide trip is kept by id in the default shared preferences and passed to
 * the recorder as a race. The current waypoint is saved as preference values in microdegrees.
 * Purchase and in-app managers are built lazily. A license check reports its result to a listener
 * and stores it as an LVLState ordinal.
 */
package com.welvavex.mobile.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.welvavex.mobile.android.inapp.InAppManager;
import com.welvavex.mobile.android.inapp.SQLitePurchaseManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.vending.licensing.LVLLicenseListener;
import com.welvavex.mobile.vending.licensing.LVLState;
import com.welvavex.mobile.vending.licensing.WelvavexServerManagedPolicy;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;

/**
 * Subclasses supply the main activity class through getMainActivityClass.
 */
public abstract class OutdoorsApplication extends WelvavexBaseApplication {

	/**
	 * Compared against the package's first signing certificate in isDebugBuild.
	 */
	private static final String DEBUG_KEY =
	"308201e53082014ea00302010202044c7c20b5300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3130303833303231323035335a170d3131303833303231323035335a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f69642044656275673081" +
	"9f300d06092a864886f70d010101050003818d0030818902818100afef8b45b43c2cdcb1aa2a58b007cf41db36007ac343ef2c70f19d42c7c7999b7607be7f17389e19f7" +
	"d617755286d516ce42f360660a1f40eb18fa0d62e44f24d8d3e34deb4591d1eb703068792fa611b06fa6bd0fc2f9162929d420a60f2c5d2de87e5b2ea4f618b1fb3bf7cda" +
	"b0afc626412eda6596f31a2c8a7e9b3d927b30203010001300d06092a864886f70d010105050003818100ac664c12cb6e0d7da9d711d572759ae071c68457e4e3f01" +
	"1b62c844845c95a4414ec7dc1cc96660f59f8fdfd033297fbd13ec7ecc607097069e1db2635" +
	"330084a85e9dba39639b8a8ed3f92404d18786f573afc1973852" +
	"8fb274dd490802a486e31a94bbd13f5289e22c7d0c252c2c4236" +
	"ad4dcd0588ec941e56f6b4fe77d732";
	
	public static final String LVL_KEY = "YOUR_LVL_PUBLIC_KEY";

	/**
	 * Dialog, alert and request codes. The values 2 to 10, 14 to 24 and 26 to 42 are each used
	 * once, so any two codes can be told apart in one switch.
	 */
	public static final int DIALOG_POSITION_PROMPT = 2;
	public static final int DIALOG_MARK_PROMPT = 3;
	public static final int DIALOG_TRIP_CREATE        = 4;
	public static final int DIALOG_TRIP_CONTINUE      = 5;
	public static final int DIALOG_JUMP = 6;
	public static final int DIALOG_SEARCH_LOCATION = 7;
	public static final int DIALOG_WEATHER_DIALOG = 8;
	public static final int DIALOG_LAYER = 9;
	public static final int DIALOG_DATE_DIALOG = 10;
	
	public static final int DIALOG_POINT_CONTINUE     = 14;
	public static final int DIALOG_ADD_LOCATION = 15;
	public static final int DIALOG_DELETE_LOCATION = 16;
	public static final int DIALOG_EDIT_POSITION_PROMPT = 17;
	public static final int DIALOG_VIEW_MEDIA_POSITION = 18;
	public static final int DIALOG_ADD__MEDIA_POSITION_PROMPT = 19;
	public static final int DIALOG_LICENSE = 20;
	public static final int DIALOG_POI_INFO = 21;
	public static final int DIALOG_POI_MENU = 22;
	public static final int DIALOG_LVL_DENIED = 23;
	public static final int DIALOG_TRIP_EDIT = 24;
	public static final int DIALOG_TRIP_SORT = 26;
	
	
	public static final int CHANGE_LOCATION_REQUEST = 27;
	public static final int GOTO_REQUEST = 28;

	public static final int ALERT_APP_EXIT = 29;
	public static final int ALERT_TRIP_DELETE = 30;
	public static final int ALERT_TRIP_CLOSE = 31;
	public static final int ALERT_TRIP_CLOSE_AND_CREATE = 32;
	public static final int ALERT_MESSAGE_DELETE = 33;
	
	public static final int ALERT_POI_DELETE = 34;
	public static final int ALERT_WAYPOINT_DELETE = 35;
	public static final int REGISTER_REQUEST = 36;
	
	public static final int ALERT_TRACK_DELETE = 37;
	
	public static final int DIALOG_TRACK_EDIT = 38;
	
	public static final int DIALOG_MESSAGE_LOGIN_REGISTER_PROMPT = 39;

	public static final int SHOW_STATS = 40;
	public static final int DIALOG_PICK_TRIP = 41;
	public static final int DIALOG_NEXT_FREE_ENTRY = 42;
	/**
	 * Static, so it is shared by every instance and stays set until closeTrip or
	 * continueActiveTrip clears it.
	 */
	private static boolean tripWasSuspended = false;
	public boolean bloodInfoShown = false;
	private boolean updateInfoShown = false;
	private Trip guideTrip;
	private MyLicenseCheckerCallback licenseCheckerCallback;
	private WelvavexServerManagedPolicy licensePolicy;
	private LVLLicenseListener licenseListener;
	private InAppManager inAppManager;
	private SQLitePurchaseManager purchaseManager;
	private LicenseChecker licenseChecker;
	private Typeface titleFont;	
	
	
	public abstract Class getMainActivityClass();

	@Override
	public void onCreate() {
		super.onCreate();		
	}

	
	/**
	 * Based only on the stored trip id, where -1 means no trip. A trip can therefore count as
	 * recorded even when no recorder exists in this process.
	 */
	public boolean wasRecording() {
		int tripId = getTripId();
		int noTripValue = -1;
		return tripId != noTripValue; 
	}
	
	/**
	 * A paused recorder counts as not recording: recording true and paused true gives false.
	 */
	public boolean isRecording() {
		ActivityRecorder outdoorsRecorder = getActivityRecorder();
		boolean recording = outdoorsRecorder != null && outdoorsRecorder.isRecording();
		boolean paused = recording && outdoorsRecorder.isPaused();
		return recording && !paused; 
	}
	
	private int getTripId() {
		return (int)ConfigurationManager.currentlyRecordingTripId.get();
	}

	/**
	 * Calling getCurrentTrip here can also set tripWasSuspended as a side effect.
	 */
	public boolean tripActive() {
		return getTripId() != -1 && getCurrentTrip() != null; 
	}

	public boolean tripWasSuspended() {
		return tripWasSuspended;
	}	
	
	public Trip getCurrentTrip() {
		// When no trip is held in memory but a trip id is stored, the trip is flagged as
		// suspended; a stored -1 clears the flag.
		if (currentTrip == null)
			tripWasSuspended = getTripId() != -1;
		return super.getCurrentTrip();
	}
	
	/**
	 * Clears only the in-memory trip, the recorder and the flag; the stored trip id is left
	 * unchanged.
	 */
	public void closeTrip() {
		currentTrip = null;
		activityRecorder = null;
		tripWasSuspended = false;
	}
	
	public void continueActiveTrip() {
		tripWasSuspended = false;
	}
	
	public void setActivityRecorder(ActivityRecorder activityRecorder) {
		super.setActivityRecorder(activityRecorder);
		// guideTripActive loads the guideTrip field from preferences before startRace reads it, so
		// a recorder created after a restart still gets the guide trip.
		if (guideTripActive()) {
			activityRecorder.startRace(guideTrip, false);
		}
	}
	
	public void setCurrentWaypointLocation(PointOfInterest poi) {
		// For null, only the name is written, as null; the id and coordinates stay as they were.
		if (poi == null)
			setCurrentWaypointLocation(null, 0, 0l, 0l);
		else
			setCurrentWaypointLocation(poi.getName(), poi.getId(), poi.getLatitude(), poi.getLongitude());
	}
	
	public void setCurrentWaypointLocation(String locName, int id, double locLat, double locLong) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor prefEditor = prefs.edit();
		if (locName == null) {
			prefEditor.putString(getString(R.string.pref_cwp_name), null);
		} else {
			prefEditor.putInt(getString(R.string.pref_cwp_id), id);
			prefEditor.putString(getString(R.string.pref_cwp_name), locName);
			// Stored as whole microdegrees, and the cast truncates toward zero: 45.1234567 becomes
			// 45123456, and -73.9999999 becomes -73999999.
			prefEditor.putLong(getString(R.string.pref_cwp_lat), (long)(locLat * 1E6));
			prefEditor.putLong(getString(R.string.pref_cwp_long), (long)(locLong * 1E6));
		}
		prefEditor.commit();
	}
	
	public boolean guideTripActive() {
		return guideTrip() != null;
	}
	
	public Trip guideTrip() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A stored -1 drops the cached trip. Otherwise the trip is loaded from TripManager only on
		// the first call and then reused.
		int guideTripId = prefs.getInt(getString(R.string.pref_guide_trip), -1);
		if (guideTripId == -1)
			guideTrip = null;
		else if (guideTrip == null)
			guideTrip = TripManager.getInstance().getFullTrip(guideTripId);
		return guideTrip;
	}
	
	/**
	 * Updates the cached trip, starts or stops the race on the current recorder if there is one,
	 * and stores the id, or -1 for null, so that guideTrip() agrees after a restart.
	 */
	public void setGuideTrip(Trip trip) {
		guideTrip = trip;
		if (getActivityRecorder() != null) {
			if (guideTrip == null)
				getActivityRecorder().stopRace();
			else
				getActivityRecorder().startRace(guideTrip, false);
		}
		// set value in preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor prefEditor = prefs.edit();
		prefEditor.putInt(getString(R.string.pref_guide_trip), trip == null ? -1 : trip.getId());
		prefEditor.commit();
	}
	
	public void resetGuideTrip() {
		setGuideTrip(null);
	}
	
	
	public SQLitePurchaseManager getPurchaseManager() {
		// Built on first use and then reused for the rest of the application's life.
		if (purchaseManager == null)
			purchaseManager = new SQLitePurchaseManager(this);
		return purchaseManager;
	}
	
	public InAppManager getInAppManager() {
		if (inAppManager == null)
			inAppManager = new InAppManager(getApplicationContext());
		return inAppManager;
	}
	
	//LVL methods' start	
		private static final byte[] SALT = new byte[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
		};

		/**
		 * Calls onDestroy on the checker and drops every license object, so the next
		 * getLicenseChecker call builds a new callback, policy and checker.
		 */
		public void terminateLicenseChecker() {
			if (licenseChecker != null) {
				licenseChecker.onDestroy();
		}
		licenseChecker = null;
		licenseListener = null;
		licensePolicy = null;
		licenseCheckerCallback = null;
		}
		
		public LicenseChecker getLicenseChecker(final String packageName) {
			if (licenseChecker == null) {
			final String deviceId = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			licenseCheckerCallback = new MyLicenseCheckerCallback();
			licensePolicy = new WelvavexServerManagedPolicy(this,			
														 new AESObfuscator(SALT, packageName, deviceId));
			licenseChecker = new LicenseChecker(this, licensePolicy, LVL_KEY);
			}
			return licenseChecker;
		}
		
		/**
		 * Returns true only when the package's first signature, as a character string, equals
		 * DEBUG_KEY. A missing package is rethrown as a RuntimeException.
		 */
		protected boolean isDebugBuild(String packageName) {
			try {
				return getPackageManager()
						.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
						.signatures[0].toCharsString().equals(DEBUG_KEY);
			} catch (NameNotFoundException e) {
				throw new RuntimeException(e);
			}
		}

		public void verifyLicenseState(LVLLicenseListener licenseListener, final String packageName) {
			this.licenseListener = licenseListener;
			// Java evaluates getLicenseChecker before reading the argument, so
			// licenseCheckerCallback is already built when checkAccess receives it.
			getLicenseChecker(packageName).checkAccess(licenseCheckerCallback);
		}
		
		/**
		 * Only the listener call depends on the null test; the state is written to preferences in
		 * every case.
		 */
		public void setLVLState(LVLState state) {
			if (licenseListener != null)
			licenseListener.setLVLState(state);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				Editor prefEditor = prefs.edit();
				prefEditor.putInt(getString(R.string.pref_lvl_state), state.ordinal());
				prefEditor.commit();
		}
		
		private LVLState getLVLState() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The state is stored by enum ordinal, so reordering LVLState's constants would map
			// saved values to different states. UNVERIFIED is the default when nothing has been
			// saved.
			int orginalState = prefs.getInt(getString(R.string.pref_lvl_state), LVLState.UNVERIFIED.ordinal());
			LVLState[] curState = LVLState.values();
			return curState[orginalState];
		}
		
		/**
		 * Maps each checker outcome to a stored LVLState: allow gives VERIFIED, dontAllow gives
		 * DENIED, and any application error gives UNVERIFIED whatever its code.
		 */
		protected class MyLicenseCheckerCallback implements LicenseCheckerCallback {
			public void allow() {
				setLVLState(LVLState.VERIFIED);
			}

			public void dontAllow() {
			    setLVLState(LVLState.DENIED);
			}
			
		    public void applicationError(ApplicationErrorCode errorCode) {
				setLVLState(LVLState.UNVERIFIED);
			}
		}	
		
		//LVL methods' end

		
}
