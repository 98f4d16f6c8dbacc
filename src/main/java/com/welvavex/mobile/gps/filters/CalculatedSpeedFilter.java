package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;

/**
 * Sets the speed from the distance and time to the previous fix, in km/h like GpsFixData's
 * speed. When onlyFilterCalculatedSpeed is set, a fix that carries its own speed keeps it and
 * only fixes without one get the calculated speed.
 */
public class CalculatedSpeedFilter implements GpsFixFilter {

    private boolean onlyFilterCalculatedSpeed;
    private GpsFixData lastFix;

    public CalculatedSpeedFilter(boolean onlyFilterCalculatedSpeed) {
        this.onlyFilterCalculatedSpeed = onlyFilterCalculatedSpeed;
    }

    public GpsFixData getFilteredFix(GpsFixData fix) {
        GpsFixData previous = lastFix;
        lastFix = fix;
        if (previous == null || (onlyFilterCalculatedSpeed && fix.hasSpeed())) {
            return fix;
        }
        long millis = fix.getTimestamp() - previous.getTimestamp();
        if (millis <= 0) {
            return fix;
        }
        double meters = GeodeticUtil.getAccurateDistance(previous, fix);
        // m/ms to km/h: * 1000 * 3600 / 1000
        double speed = meters * 3600.0 / millis;
        return GpsFixData.create(fix.getLatitude(), fix.getLongitude(), fix.getAltitude(),
                fix.getLatLonAccuracy(), fix.getAltitudeAccuracy(), fix.getSpeedAccuracy(),
                fix.getSatCount(), speed, fix.getHeading(), fix.getTimestamp(), fix.getQuality(),
                true, fix.hasSatCount(), fix.hasAltitudeAccuracy(), fix.hasLatLonAccuracy(),
                fix.getSystemTimestamp());
    }

    public void reset() {
        lastFix = null;
    }
}
