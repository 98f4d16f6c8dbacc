/*
 * Adapts the Android location service and orientation sensor to the app's LocationManager base
 * class. init must run first: it builds the two Criteria objects and fetches the system location
 * service used by the tracking and fast-fix methods. setTrackMode chooses a GPS update interval
 * and minimum distance for each mode. Incoming fixes are converted by createGpsFix and handed to
 * the base class through positionChanged. Compass readings stored in the orientation field can
 * replace the GPS bearing as heading. The preferred-location methods keep a user-chosen place in
 * the default SharedPreferences, storing coordinates as longs in millionths of a degree.
 */
package com.welvavex.mobile.android.gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.AndroidPlatformProvider;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.gps.Orientation;

import java.util.Date;

public class AndroidLocationManager extends LocationManager
		implements LocationListener, SensorEventListener {
	/**
	 * Idle mode asks for a GPS update at most every 60000 ms and only after 5 metres of movement;
	 * record mode asks every 1000 ms with no distance threshold.
	 */
	private static final float TRACK_DISTANCE_IDLE = 5F;
	private static final float TRACK_DISTANCE_RECORD = 0F;
	private static final long TRACK_INTERVAL_IDLE = 60000;
	private static final long TRACK_INTERVAL_RECORD = 1000;
	/**
	 * Mode values double as indexes into trackIntervals and trackDistances, so IDLE and LOCATION
	 * must stay 0 and 1; OFF (2) is never used as an index because setTrackMode returns before the
	 * lookup.
	 */
	public static final int TRACK_MODE_IDLE=0;
	public static final int TRACK_MODE_LOCATION=1;
	
	/**
	 * RECORD has the same value as LOCATION, so the two select the same interval and distance, and
	 * setTrackMode treats them as one mode.
	 */
	public static final int TRACK_MODE_RECORD=1;
	public static final int TRACK_MODE_OFF=2;
	
	private static final long[] trackIntervals={TRACK_INTERVAL_IDLE,TRACK_INTERVAL_RECORD};
	private static final float[] trackDistances={TRACK_DISTANCE_IDLE,TRACK_DISTANCE_RECORD};
	
	/**
	 * Holds the last provider status seen by onStatusChanged; -99 matches no LocationProvider
	 * status, so the next report always passes the change check.
	 */
	int gpsStatus=-99;

	/**
	 * Lets stopCompass unregister even after the compass setting has been switched off since
	 * registration.
	 */
	private boolean compassRegistered=false;

	private Criteria[] powerModes;
	
	private void initTrackModes(){
		
		powerModes=new Criteria[2];
		Criteria c=new Criteria();
		c.setAccuracy(Criteria.ACCURACY_MEDIUM);
		c.setPowerRequirement(Criteria.POWER_LOW);
		c.setAltitudeRequired(false);
		c.setBearingRequired(false);
		powerModes[0]=c;
		
		c=new Criteria();
		c.setAccuracy(Criteria.ACCURACY_FINE);
		c.setPowerRequirement(Criteria.POWER_HIGH);
		c.setAltitudeRequired(true);
		c.setBearingRequired(true);
		powerModes[1]=c;
		
		
	}
	
	/**
	 * Starts as OFF so that the first call with any other mode passes the equality guard in
	 * setTrackMode and registers for updates.
	 */
	private int trackMode=TRACK_MODE_OFF;
	android.location.LocationManager androidLocationManager;

	/**
	 * Must run before setTrackMode or getFastFixPosition, which use androidLocationManager without
	 * a null check.
	 */
	public void init() {
		initTrackModes();
		androidLocationManager = (android.location.LocationManager) ((AndroidPlatformProvider) Application
				.getPlatformProvider()).getContext().getSystemService(
				Context.LOCATION_SERVICE);
	}
	
	@Override
	public String getName() {
		return "Android Location Manager";
	}

	/**
	 * Keeping alive selects the slow idle mode rather than full tracking, so updates keep arriving
	 * while the base class tracking flag stays false.
	 */
	public void keepAlive(boolean keepAlive){
		if(keepAlive){
			setTrackMode(AndroidLocationManager.TRACK_MODE_IDLE);
		}else{
			setTrackMode(AndroidLocationManager.TRACK_MODE_OFF);
		}
	}

	public void setTrackMode(int newTrackMode){
		
		// A request for the current mode does nothing, which is why resetGPS passes through OFF to
		// force a new registration.
		if (trackMode==newTrackMode) return;
		
		trackMode=newTrackMode;
	
		switch(trackMode){
			case TRACK_MODE_OFF:
				// OFF returns here, before the array lookup, because index 2 is outside the
				// two-element interval and distance arrays.
				super.setTracking(false);
				androidLocationManager.removeUpdates(this); 
				return;
				
			case TRACK_MODE_LOCATION:
				super.setTracking(true);
				break;		
				
			case TRACK_MODE_IDLE:
				super.setTracking(false);
				break;
		}	
		
		// For example LOCATION (1) requests updates every 1000 ms at 0 m, and IDLE (0) every 60000
		// ms after 5 m.
		androidLocationManager.requestLocationUpdates(
				android.location.LocationManager.GPS_PROVIDER,
				trackIntervals[trackMode], trackDistances[trackMode],
				this);		
		
	}
	
	/**
	 * Routes the base tracking switch through setTrackMode, which sets the base flag and also
	 * changes the platform registration.
	 */
	public void setTracking(boolean trackingEnabled) {
		
		if (trackingEnabled){
			setTrackMode(TRACK_MODE_LOCATION);
		}else{
			setTrackMode(TRACK_MODE_OFF);
		}
		
	}

	/**
	 * Registers for the orientation sensor only when the magnetic compass setting is on; readings
	 * arrive in onSensorChanged.
	 */
	public void startCompass(Context ctx){
		Debug.debugWrite("ALM startCompass()");
		if (ConfigurationManager.useMagneticCompass.get()){
			SensorManager sm=(SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
			if(sm!=null){
				sm.registerListener(this,sm.getDefaultSensor(Sensor.TYPE_ORIENTATION),SensorManager.SENSOR_DELAY_NORMAL);
				compassRegistered=true;
			}
		}
	}
	
	public void stopCompass(Context ctx){
		Debug.debugWrite("ALM stopCompass()");
		if (compassRegistered || ConfigurationManager.useMagneticCompass.get()){
			SensorManager sm=(SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
			if(sm!=null){
				sm.unregisterListener(this);
				compassRegistered=false;
			}
		}		
	}
	
	public void onLocationChanged(Location loc) {
		// Fixes whose accuracy radius exceeds 64 metres are reported as BAD_FIX instead of a
		// position.
		if (loc.getAccuracy() <= 64) {
			int heading=(int) loc.getBearing();
			// With the compass on and a reading stored, the azimuth replaces the bearing; both are
			// truncated, so an azimuth of 182.4 gives heading 182.
			if (ConfigurationManager.useMagneticCompass.get() && getOrientation()!=null){
				heading=(int) getOrientation().getCompassAzimuth();
			}
			GpsFixData gpsFix = createGpsFix(loc);
			// Must come after createGpsFix, which has already filled the heading from the bearing;
			// this overwrites it with the possibly compass-based value.
			gpsFix.setHeading(heading);
			super.positionChanged(gpsFix, 1);			
		} else {
			super.positionChanged(GpsFixData.BAD_FIX, -2);
		}
	}

	public GpsFixData getLastKnownPosition() {
		// Prefers the GPS provider's cached fix, then the network provider's, and falls back to
		// the base class's last good position when neither exists or init has not run.
		if (androidLocationManager != null) {
			Location l = androidLocationManager
					.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
			
			if(l==null){
				// The network lookup can throw IllegalArgumentException; it is only printed, so
				// the fallback below still runs.
				try{
					l=androidLocationManager
					.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
				}catch (IllegalArgumentException iae){
					iae.printStackTrace();
				}
			}

			
			if (l != null)
				return createGpsFix(l);
		}
		return super.getLastGoodPosition();
	}

	/**
	 * Accuracy in metres is multiplied by 1000 before being stored and graded, so 12.5 m becomes
	 * 12500; speed in m/s times 3.6 gives km/h, so 10 m/s becomes 36. The fix time comes from the
	 * Location, while the last argument records when this object was built.
	 */
	private GpsFixData createGpsFix(Location loc) {
		GpsFixData gpsFix = GpsFixData.create(loc.getLatitude(), loc
				.getLongitude(), (int) loc.getAltitude(), (int)(loc.getAccuracy()*1000), // Horizontal
																	// Accuracy
				0, // Vertical accuracy unknown
				0,
				// Satellites used. unknown
				4,
				loc.getSpeed() * 3.6, // Convert from metres per sec to KPH
				(int) loc.getBearing(), // Heading
				loc.getTime(), GpsFixData.qualityFromAccuracy((int)(loc.getAccuracy()*1000)), loc
						.hasSpeed(), false, // Fix never invalid
				false,
				loc.hasAccuracy(), System.currentTimeMillis());
		return gpsFix;
	}

	public void onProviderDisabled(String provider) {
		// Only the GPS provider counts here; the showGPSSettingsMessage flag set here is cleared
		// again by onProviderEnabled.
		if (android.location.LocationManager.GPS_PROVIDER.equals(provider)) {
			super.setGpsStatus(-7);
			ConfigurationManager.showGPSSettingsMessage.set(true);
		}

	}

	public void onProviderEnabled(String provider) {
		if (android.location.LocationManager.GPS_PROVIDER.equals(provider)) {
			super.setGpsStatus(0);
			// Resetting to the sentinel lets the next onStatusChanged report through even if it
			// repeats the status seen before the provider was disabled.
			gpsStatus=-99;
			ConfigurationManager.showGPSSettingsMessage.set(false);
		}
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Only changes are forwarded; AVAILABLE maps to 1 and every other status, including
		// unknown ones, maps to -2.
		if(status!=gpsStatus){
			gpsStatus=status;
			switch(status){
				case LocationProvider.AVAILABLE:
					super.setGpsStatus(1);
					break;
				case LocationProvider.OUT_OF_SERVICE:
					super.setGpsStatus(-2);
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					super.setGpsStatus(-2);
					break;
				default:
					super.setGpsStatus(-2);
					break;
			}
		}
	}

	public void destroy() {
		// Going through setTrackMode clears both the base tracking flag and the platform
		// registration.
		setTrackMode(TRACK_MODE_OFF);
	}
	
	public void resetGPS()
	{
		if(isTracking())
		{
			// Passing through OFF defeats the equality guard, so a tracking manager removes and
			// re-requests its GPS updates in record mode.
			setTrackMode(TRACK_MODE_OFF);
			setTrackMode(TRACK_MODE_RECORD);
		}
		else
		{
			setTrackMode(TRACK_MODE_OFF);
		}
		
	}

	public void onAccuracyChanged(Sensor arg0, int arg1) {
		
	}

	public void onSensorChanged(SensorEvent event) {
		// only replace the orientation when the azimuth moved by more than 5 degrees
		if(orientation==null || Math.abs(orientation.getCompassAzimuth()-event.values[0])>5){
		
			// The orientation sensor reports azimuth, pitch and roll in degrees in values 0, 1 and
			// 2; with a stored azimuth of 100, a reading of 104 is ignored while 106 replaces it.
			float azimuth=event.values[0];
			float pitch=event.values[1];
			float roll=event.values[2];
			orientation=new Orientation(azimuth,true,pitch,roll);
			
		}
	}
	
	public static boolean isDeviceGPSSettingsOn(){
		// Fetches the location service again, so this works without an instance or init; the
		// provider state is queried once for the log and once for the result.
		android.location.LocationManager androidLocationManager = (android.location.LocationManager) ((AndroidPlatformProvider) Application
				.getPlatformProvider()).getContext().getSystemService(
				Context.LOCATION_SERVICE);
		
		Debug.debugWrite("GPS_PROVIDER = "+ androidLocationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER));
		
		return androidLocationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
	}
	
	public String getPreferredLocationName(){
		Context context=((AndroidPlatformProvider)Application.getPlatformProvider()).getContext();
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
		// Null when no preferred location name has been saved, which is also how a cleared
		// preference reads.
		String locName=sp.getString("pref_location_name", null);
		return locName;
	}
	
	public String getPreferredLocationTmz(){
		Context context=((AndroidPlatformProvider)Application.getPlatformProvider()).getContext();
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
		String loc=sp.getString("pref_location_tmz", null);
		return loc;
	}
		
	public GeodeticCoordinate getPreferredLocation(){
		Context context=((AndroidPlatformProvider)Application.getPlatformProvider()).getContext();
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
		String locName=sp.getString("pref_location_name", null);		
		// The stored name alone decides whether a preferred location exists; a stored 51500000
		// reads back as 51.5 degrees.
		if (locName==null) return null;
		GeodeticCoordinate loc=new GeodeticCoordinate(((double)(sp.getLong("pref_location_lat", 0)))/1e6,((double)sp.getLong("pref_location_long", 0))/1e6);
		return loc;		
	}
	
	public GeodeticCoordinate getLastPreferredLocation(){
		Context context=((AndroidPlatformProvider)Application.getPlatformProvider()).getContext();
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
		// Reads the copy that setPreferredLocation keeps under the last-location keys, which
		// survive when the preferred name is cleared.
		String locName=sp.getString("pref_last_location_name", null);		
		if (locName==null) return null;
		GeodeticCoordinate loc=new GeodeticCoordinate(((double)(sp.getLong("pref_last_location_lat", 0)))/1e6,((double)sp.getLong("pref_last_location_long", 0))/1e6);
		return loc;		
	}	

	public void setPreferredLocation(String locName, double locLat, double locLong, String tmz){

		Context context=((AndroidPlatformProvider)Application.getPlatformProvider()).getContext();
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor=sp.edit();
		// A null name clears only the preferred name, leaving coordinates, time zone and the
		// last-location copy, so getPreferredLocation returns null while getLastPreferredLocation
		// still works.
		if (locName==null)
		  prefEditor.putString("pref_location_name", null);
		else {
		  prefEditor.putString("pref_location_name", locName);
		  // Degrees times one million are truncated toward zero, so -111.9088557 is stored as
		  // -111908855.
		  prefEditor.putLong("pref_location_lat", (long)(locLat*1000000));
		  prefEditor.putLong("pref_location_long", (long)(locLong*1000000));		
		  prefEditor.putString("pref_location_tmz", tmz);
		  prefEditor.putString("pref_last_location_name", locName);
		  prefEditor.putLong("pref_last_location_lat", (long)(locLat*1000000));
		  prefEditor.putLong("pref_last_location_long", (long)(locLong*1000000));		
	  
		}
		// commit writes synchronously and returns only after the preferences are saved.
		prefEditor.commit();
	}

	public GpsFixData getFastFixPosition() {
		
		GpsFixData loc=null;
		
		// A cached GPS fix is used only if at most ten minutes (600000 ms) old; otherwise the
		// network provider's cached fix is returned whatever its age, or null.
		Location l=androidLocationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
			
		
		if(l!=null){
		 	long timeDiff=System.currentTimeMillis()-l.getTime();
			Debug.debugWrite("Last known location time diff is: " + timeDiff+", lT:"+(new Date(l.getTime()))+", sT:"+(new Date(System.currentTimeMillis())));
			if(timeDiff<=10*60*1000){
				return createGpsFix(l);
			}

		}
		
		if(loc==null){
			try{
				l=androidLocationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
				if(l!=null)
					return loc=createGpsFix(l);

			}catch (IllegalArgumentException iae){
				iae.printStackTrace();
			}
		}
		
		 return loc;
	}
	
	/**
	 * Stores the location it receives, wakes every thread waiting on the shared monitor, then
	 * quits the current thread's looper so a loop run for this listener ends.
	 */
	private class NetworkLocationListener implements LocationListener {

		Location fastFixLocation;
		private Object waitingObject;

		public NetworkLocationListener(Object waitingObject){
			super();
			this.waitingObject= waitingObject;
		}

		public void onLocationChanged(Location location) {
		  Debug.debugWrite("NLL: on location change obtained: provider: " + location.getProvider());
		  // Written before notifyAll so a woken waiter finds the location already set; notifyAll
		  // must be called while holding the monitor.
		  fastFixLocation = location;
		  synchronized (waitingObject) {
			    Debug.debugWrite("Notifying that we have a location .....");
				waitingObject.notifyAll();
		  }  
		  try { Looper.myLooper().quit();} catch (Exception e) { };
		}

		public void onProviderDisabled(String provider) {
			
		}

		public void onProviderEnabled(String provider) {
			
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
	}

	/**
	 * Gets the user's location.
	 * 
	 * Uses the preferred location if set; otherwise the fast fix position, then the
	 * last preferred location, then a fixed default.
	 * 
	 * 
	 * @return A GeodeticCoordinate is always returned.
	 */
	public GeodeticCoordinate getUserLocation() {
		GeodeticCoordinate prefLoc = this.getPreferredLocation();
		if (prefLoc==null)
		{
			// Uses the active location manager's fast fix, which need not come from this instance.
			GeodeticCoordinate currentLocation = LocationManager.getActiveLocationManager().getFastFixPosition();
			Debug.debugWrite("getUserLocation-- got lastLocation using fastfix as user set 'Current Location'");
			if (currentLocation == null)
			{
				// fall back to the last preferred location
				prefLoc = this.getLastPreferredLocation();
				if(prefLoc!=null){
					return prefLoc;
				}
			}
			// Still null here only when no last preferred location was stored either.
			if (currentLocation == null)
			{
				Debug.debugWrite("getUserLocation--  location was null so defaulting to  33.421155, -111.908855 ");
				// fall back to a fixed default location
				currentLocation = new GeodeticCoordinate(33.421155, -111.908855);
				
			}

			return currentLocation;
		}
		Debug.debugWrite("getUserLocation-- user set location = " + this.getPreferredLocationName());
		return prefLoc;
	}

}
