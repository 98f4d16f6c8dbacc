package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;

/**
 * Drops a point that lies farther from the last accepted point than anything on the ground could
 * travel in the elapsed time (100 m/s, plus 50 m for the receiver's error). After MAX_BAD such
 * points in a row the receiver is taken to have really moved and the point is accepted.
 */
public class SpuriousPointFilter implements GpsFixFilter {

    /** fastest plausible travel, in meters per second */
    private static final long MAX_SPEED = 100;
    /** distance always allowed, in meters */
    private static final long TOLERANCE = 50;
    private static final int MAX_BAD = 3;

    private GpsFixData lastFix;
    private int badCount;

    public GpsFixData getFilteredFix(GpsFixData fix) {
        if (lastFix != null && badCount < MAX_BAD) {
            long seconds = Math.abs(fix.getTimestamp() - lastFix.getTimestamp()) / 1000;
            if (GeodeticUtil.getDistance(lastFix, fix) > TOLERANCE + MAX_SPEED * seconds) {
                badCount++;
                return GpsFixData.FIX_NOT_UPDATED;
            }
        }
        badCount = 0;
        lastFix = fix;
        return fix;
    }

    public void reset() {
        lastFix = null;
        badCount = 0;
    }
}
