package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

/**
 * Chipsets report an altitude of exactly 0 when they have none. Such a fix gets the last non-zero
 * altitude instead, so the elevation does not drop to 0 and back.
 */
public class ZeroElevationFilter implements GpsFixFilter {

    private int lastAltitude;
    private boolean hasAltitude;

    public GpsFixData getFilteredFix(GpsFixData fix) {
        if (fix.getAltitude() != 0) {
            lastAltitude = fix.getAltitude();
            hasAltitude = true;
        } else if (hasAltitude) {
            fix = FixCopy.copy(fix);
            fix.setAltitude(lastAltitude);
        }
        return fix;
    }

    public void reset() {
        hasAltitude = false;
    }
}
