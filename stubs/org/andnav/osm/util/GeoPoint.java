/*
 * Stand-in for the old andnav map library (org.andnav.osm), which can't be had: only the
 * members this project calls, written from its callers.
 */
package org.andnav.osm.util;

/**
 * A position in microdegrees (degrees times 1E6).
 */
public class GeoPoint {

	private int latitudeE6;
	private int longitudeE6;

	public GeoPoint(final int latitudeE6, final int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	/**
	 * @param latitude in degrees
	 * @param longitude in degrees
	 */
	public GeoPoint(final double latitude, final double longitude) {
		this((int) (latitude * 1E6), (int) (longitude * 1E6));
	}

	public void setCoordsE6(final int latitudeE6, final int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
