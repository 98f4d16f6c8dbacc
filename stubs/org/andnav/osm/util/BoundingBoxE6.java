/*
 * Stand-in for the old andnav map library (org.andnav.osm), which can't be had: only the
 * members this project calls, written from its callers.
 */
package org.andnav.osm.util;

/**
 * A box of latitudes and longitudes in microdegrees.
 */
public class BoundingBoxE6 {

	private final int northE6;
	private final int eastE6;
	private final int southE6;
	private final int westE6;

	public BoundingBoxE6(final int northE6, final int eastE6, final int southE6, final int westE6) {
		this.northE6 = northE6;
		this.eastE6 = eastE6;
		this.southE6 = southE6;
		this.westE6 = westE6;
	}

	public GeoPoint getCenter() {
		return new GeoPoint((int) (((long) northE6 + southE6) / 2), (int) (((long) eastE6 + westE6) / 2));
	}

	public int getLatNorthE6() {
		return northE6;
	}

	public int getLatSouthE6() {
		return southE6;
	}

	public int getLonEastE6() {
		return eastE6;
	}

	public int getLonWestE6() {
		return westE6;
	}
}
