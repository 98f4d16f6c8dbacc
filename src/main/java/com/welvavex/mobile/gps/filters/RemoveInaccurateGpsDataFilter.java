package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

/**
 * Marks a fix as bad when its reported horizontal accuracy is worse than 50 m. Fixes without an
 * accuracy pass.
 */
public class RemoveInaccurateGpsDataFilter implements GpsFixFilter {

    /** worst accepted accuracy, in millimeters like GpsFixData's accuracy */
    private static final int MAX_ACCURACY_MM = 50000;

    public GpsFixData getFilteredFix(GpsFixData fix) {
        if (fix.hasLatLonAccuracy() && fix.getLatLonAccuracy() > MAX_ACCURACY_MM) {
            return GpsFixData.BAD_FIX;
        }
        return fix;
    }

    public void reset() {
    }
}
