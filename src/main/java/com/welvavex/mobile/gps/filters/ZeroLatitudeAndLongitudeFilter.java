package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

/**
 * Marks a fix at exactly 0,0 as bad: chipsets report it when they have no position.
 */
public class ZeroLatitudeAndLongitudeFilter implements GpsFixFilter {

    public GpsFixData getFilteredFix(GpsFixData fix) {
        if (fix.getLatitude() == 0.0 && fix.getLongitude() == 0.0) {
            return GpsFixData.BAD_FIX;
        }
        return fix;
    }

    public void reset() {
    }
}
