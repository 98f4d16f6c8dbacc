package com.welvavex.mobile.gps;

import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.legacy.LightweightPosition;

/**
 * A GpsFixData defines a GPS position. It includes the position and optional additional
 * parameters used to identify its quality.
 */
public class GpsFixData extends GeodeticCoordinate {

	/** object used to signal to listeners a bad fix that should reset the position */
	public static GpsFixData BAD_FIX = new GpsFixData();
	/** object used to signal the position has not been updated   */
	public static GpsFixData FIX_NOT_UPDATED = new GpsFixData();
	
	// horizontal accuracy
	protected int latLonAccuracy;
	// vertical accuracy
	protected int altitudeAccuracy;
	// speed accuracy
	protected int speedAccuracy;
	protected int satCount;
	protected double speed;
	//  units are in degrees
	protected int heading;
	// [0-100]
	protected short quality;
	// device timestamp
	protected long timestamp;
	// True if this fix has data in satCount
	protected boolean hasSatCount;
	// True if this fix has data in altitudeAccuracy
	protected boolean hasAltitudeAccuracy;
	// True if this fix has data in latLonAccuracy
	protected boolean hasLatLonAccuracy;
	// True if this fix has data in speed
	protected boolean hasSpeed;
	// System timestamp in ms
	protected long systemTimestamp;
	
	// used for special debug operations such as logging
	protected GpsFixData rawPosition;
	
	/**
	 * Every has* flag starts false, so the matching getters return 0 until a factory sets a value.
	 */
	protected GpsFixData() {
		latLonAccuracy=0;
		altitudeAccuracy=0;
		speedAccuracy=0;
		satCount=0;
		// A speed of -1 marks "no speed". The five-argument create and clone set hasSpeed from
		// speed >= 0.
		speed=-1;
		heading=0;
		quality=0;
		timestamp=0;
		hasSatCount = false;
		hasAltitudeAccuracy = false;
		hasLatLonAccuracy = false;
		hasSpeed = false;
		systemTimestamp = 0;
		rawPosition = null;
	}
	
	/**
	 * Get altitude accuracy.
	 * @return altitude accuracy
	 */
	public int getAltitudeAccuracy() {
		return altitudeAccuracy;
	}
	/**
	 * Get heading. <br>
	 * <b>units are in degrees</b>
	 * @return heading
	 */
	public int getHeading() {
		return heading;
	}
	/**
	 * Set heading. <br>
	 * <b>units are in degrees</b>
	 * @param heading
	 */
	public void setHeading(int heading) {
		this.heading = heading;
	}

	/**
	 * Get lat/lon accuracy.
	 * @return lat/lon accuracy
	 */
	public int getLatLonAccuracy() {
		return latLonAccuracy;
	}
	/**
	 * Number of satellites used to determine the fix.
	 * @return number of satellites
	 */
	public int getSatCount() {
		return satCount;
	}
	/**
	 * Get speed.
	 * @return speed
	 */
	public double getSpeed() {
		return speed;
	}
	/**
	 * Set position speed.
	 * @param speed
	 */
	public void setSpeed(double speed) {
		this.speed = speed;
	}

	/***
	 * Get the speed accuracy.
	 * @return speed accuracy
	 */
	public int getSpeedAccuracy() {
		return speedAccuracy;
	}
	/**
	 * Get quality. <br><b>between 0 and 100.</b>
	 * @return quality
	 */
	public short getQuality() {
		return quality;
	}
	
	/**
	 * Get device timestamp.
	 * @return timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}
	/**
	 * True if this fix has altitude accuracy
	 * @return
	 */
	public boolean hasAltitudeAccuracy() {
		return hasAltitudeAccuracy;
	}
	/**
	 * True if this fix has lat/lon accuracy
	 * @return
	 */
	public boolean hasLatLonAccuracy() {
		return hasLatLonAccuracy;
	}
	/**
	 * True if this fix has satellite count
	 * @return
	 */
	public boolean hasSatCount() {
		return hasSatCount;
	}
	
	/**
	 * Converts through LightweightPosition, so the same integer lat/lon scaling and speed
	 * truncation below apply to any GeodeticCoordinate.
	 */
	public static GpsFixData FromGeodeticCoordinate(GeodeticCoordinate position) {
			return FromLightweightPosition(position.ToLightweightPosition());
	}
	
	public static GpsFixData FromLightweightPosition(LightweightPosition position) {
		GpsFixData fix = new GpsFixData();
		
		fix.hasAltitudeAccuracy = false;
		fix.hasLatLonAccuracy = false;
		fix.hasSatCount = false;
		fix.heading = position.getTravelDirection();
		// The int cast drops the fractional part of the speed, e.g. 3.7 is stored as 3.0.
		fix.speed = (int) position.getSpeed();
		fix.altitude = position.getAltitude();
		// time of last fix
		fix.timestamp = position.getTimestamp();
		
		// Speed is flagged present whatever its value, unlike the other factories, which take it
		// from speed >= 0.
		fix.hasSpeed=true;
		if (position.hasLatLon()) {
			// Lat/lon arrive as integers in 1/6000000 of a degree, e.g. 270000000 / 6000000.0 =
			// 45.0 degrees. Without lat/lon these fields are not assigned here.
			fix.latitude  = position.getLatitude()  / 6000000.0;
			fix.longitude = position.getLongitude() / 6000000.0;
		}
		return fix;
	}
	/**
	 * @param latitude
	 * @param longitude
	 * @param altitude
	 * @param latLonAccuracy
	 * @param altitudeAccuracy
	 * @param speedAccuracy
	 * @param satCount
	 * @param speed
	 * @param heading
	 * @param timestamp
	 * @param quality
	 * @param hasSpeed
	 * @param hasSatCount
	 * @param hasAltitudeAccuracy
	 * @param hasLatLonAccuracy
	 * @param systemTimestamp
	 * @return
	 */
	public static GpsFixData create(double latitude, double longitude, int altitude, int latLonAccuracy, int altitudeAccuracy,
			int speedAccuracy, int satCount, double speed, int heading, long timestamp, short quality, boolean hasSpeed, boolean hasSatCount, 
			boolean hasAltitudeAccuracy, boolean hasLatLonAccuracy, long systemTimestamp)
	{
		// Unlike the other factories, every field, including each has* flag, comes from the
		// caller.
		GpsFixData fix = new GpsFixData();
		fix.latitude = latitude;
		fix.longitude = longitude;
		fix.altitude = altitude;
		fix.latLonAccuracy = latLonAccuracy;
		fix.altitudeAccuracy = altitudeAccuracy;
		fix.speedAccuracy = speedAccuracy;
		fix.satCount = satCount;
		fix.speed = speed;
		fix.heading = heading;
		fix.quality = quality;
		fix.timestamp = timestamp;
		fix.hasSpeed=hasSpeed;
		fix.hasSatCount=hasSatCount;
		fix.hasAltitudeAccuracy = hasAltitudeAccuracy;
		fix.hasLatLonAccuracy = hasLatLonAccuracy;
		fix.systemTimestamp = systemTimestamp;
		return fix;
	}

	public boolean hasSpeed() {
		return hasSpeed;
	}
	public long getSystemTimestamp() {
		return systemTimestamp;
	}
	public void setSystemTimestamp(long systemTimestamp) {
		this.systemTimestamp = systemTimestamp;
	}
	public static short qualityFromAccuracy(int mmAccuracy) {
		short quality;
		int mmWorstAccuracy = 45000;
			// Quality falls linearly from 100 at 0 mm to 0 near 45000 mm, e.g. 22500 mm gives (100
			// * 22500) / 45000 = 50. Integer division makes 44800 mm give 0, while 45000 mm or
			// worse gives 1.
			if (mmAccuracy < mmWorstAccuracy)
			quality = (short) ((100 * (mmWorstAccuracy-mmAccuracy)) / mmWorstAccuracy);
		else
			quality = 1;
		return quality;
	}
	public void setRawPosition(GpsFixData data) {
		rawPosition = data;
	}
	public GpsFixData getRawPosition() {
		return rawPosition;
	}
	
	public static GpsFixData create(double latitude, double longitude, int altitude,
			double speed, long timestamp) {
		
		GpsFixData fix = new GpsFixData();
		fix.latitude = latitude;
		fix.longitude = longitude;
		fix.altitude = altitude;
		fix.speed = speed;
		// A negative speed means no speed reading.
		fix.hasSpeed=speed>=0;
		// One timestamp fills both the device and system timestamps, so getFastFixPosition
		// measures age from the device time for fixes made here.
		fix.systemTimestamp = timestamp;
		fix.timestamp = timestamp;
		return fix;
	}
	/**
	 * Copies only position, speed and both timestamps. Accuracies, quality, satellite count,
	 * heading and rawPosition are left at the constructor defaults.
	 */
	public static GpsFixData clone(GpsFixData oldFix) {
		GpsFixData fix = new GpsFixData();
		fix.latitude = oldFix.latitude;
		fix.longitude = oldFix.longitude;
		fix.altitude = oldFix.altitude;
		fix.speed = oldFix.speed;
		// Presence of speed is derived from the copied value, not from oldFix.hasSpeed.
		fix.hasSpeed = fix.speed>=0;
		fix.systemTimestamp = oldFix.systemTimestamp;
		fix.timestamp = oldFix.timestamp;
		return fix;
	}
	public String toString() {
		return " ts: " + timestamp + " systs:" + systemTimestamp + 
			"  lat:" + latitude + " long: " + longitude + " alt:" + altitude + " speed:" + speed + 
			" latLonAccuracy:" +latLonAccuracy + " speedAccuracy:" + speedAccuracy + " quality:" + quality;
	}
}
