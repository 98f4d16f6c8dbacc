package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

/**
 * Below walking speed the reported heading is mostly noise. While the speed is under 2 km/h (or
 * unknown), a fix keeps the last heading reported while moving.
 */
public class LimitedHeadingFilter implements GpsFixFilter {

    /** speed in km/h below which the heading is held */
    private static final double MIN_SPEED = 2.0;

    private int lastHeading;

    public GpsFixData getFilteredFix(GpsFixData fix) {
        if (fix.hasSpeed() && fix.getSpeed() >= MIN_SPEED) {
            lastHeading = fix.getHeading();
        } else if (fix.getHeading() != lastHeading) {
            fix = FixCopy.copy(fix);
            fix.setHeading(lastHeading);
        }
        return fix;
    }

    public void reset() {
        lastHeading = 0;
    }
}
