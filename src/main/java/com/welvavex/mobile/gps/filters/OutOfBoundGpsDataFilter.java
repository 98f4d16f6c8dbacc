package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

/**
 * Marks a fix as bad when a value lies outside what a receiver on or above the earth can report.
 */
public class OutOfBoundGpsDataFilter implements GpsFixFilter {

    /** lowest altitude accepted, in meters */
    private static final int MIN_ALTITUDE = -1000;
    /** highest altitude accepted, in meters */
    private static final int MAX_ALTITUDE = 20000;
    /** highest speed accepted, in km/h */
    private static final double MAX_SPEED = 2000;

    public GpsFixData getFilteredFix(GpsFixData fix) {
        if (fix.getLatitude() < -90.0 || fix.getLatitude() > 90.0
                || fix.getLongitude() < -180.0 || fix.getLongitude() > 180.0
                || fix.getAltitude() < MIN_ALTITUDE || fix.getAltitude() > MAX_ALTITUDE
                || (fix.hasSpeed() && fix.getSpeed() > MAX_SPEED)) {
            return GpsFixData.BAD_FIX;
        }
        return fix;
    }

    public void reset() {
    }
}
