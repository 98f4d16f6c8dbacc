/*
 * Holds one place (a name, latitude, longitude and time zone name) plus the database id that
 * SQLiteLocationManager assigns through setId after an insert and passes back through the
 * five-argument constructor when reading rows.
 */
package com.welvavex.mobile.android.locations;

import com.welvavex.mobile.geodetic.GeodeticCoordinate;

/**
 * User locations data structure that stores information about a user location.
 *
 */
public class UserLocation 
{
	private long id;
	private String name;
	private double latitude;
	private double longitude;
	private String timeZoneName;

	/**
	 * Default constructor.
	 */
	public UserLocation()
	{
	}
	
	public UserLocation(String name, double latitude, double longitude, String tmz)
	{
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.timeZoneName = tmz;
	}
	
	public UserLocation(long id, String name, double latitude, double longitude, String tmz)
	{
		this(name, latitude, longitude, tmz);
		this.id = id;
	}
	
	/**
	 * An id of 0, which is the default when a location is built without an id, marks the current
	 * location.
	 */
	public boolean isCurrentLocation()
	{
		return id == 0;
	}
	
	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Builds a new coordinate from the stored latitude and longitude on each call.
	 */
	public GeodeticCoordinate getLocation() {
		return new GeodeticCoordinate(getLatitude(),getLongitude());
	}

	public double getLatitude() {
		return latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public String getTimeZoneName() {
		return timeZoneName;
	}

	public void setTimeZoneName(String timeZoneName) {
		this.timeZoneName = timeZoneName;
	}
}
