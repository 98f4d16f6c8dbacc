/*
 * Keeps only the previous fix and compares each new fix against it on timestamp, latitude,
 * longitude and altitude; reset clears that one fix, so the next fix always passes.
 */
package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

/**
 * Drops a fix that repeats the previous one: same device timestamp and same position.
 */
public class RepeatedPointFilter implements GpsFixFilter {

    private GpsFixData lastFix;

    public GpsFixData getFilteredFix(GpsFixData fix) {
        GpsFixData previous = lastFix;
        // The fix is stored even when it is dropped, so three identical fixes in a row return the
        // first one and then FIX_NOT_UPDATED twice.
        lastFix = fix;
        if (previous != null
                && previous.getTimestamp() == fix.getTimestamp()
                && previous.getLatitude() == fix.getLatitude()
                && previous.getLongitude() == fix.getLongitude()
                && previous.getAltitude() == fix.getAltitude()) {
            return GpsFixData.FIX_NOT_UPDATED;
        }
        return fix;
    }

    public void reset() {
        lastFix = null;
    }
}
