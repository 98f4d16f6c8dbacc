package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

/**
 * Replaces a speed that changed faster than plausible since the last accepted speed (more than
 * 20 km/h per second) with that last speed. After MAX_BAD spikes in a row the new speed is
 * accepted, as a real change.
 */
public class SpeedSpikeFilter implements GpsFixFilter {

    /** largest accepted change, in km/h per second */
    private static final double MAX_CHANGE_PER_SECOND = 20.0;
    private static final int MAX_BAD = 3;

    private double lastSpeed;
    private long lastTimestamp;
    private int badCount;
    private boolean initialized;

    public GpsFixData getFilteredFix(GpsFixData fix) {
        if (!fix.hasSpeed()) {
            return fix;
        }
        if (initialized) {
            double seconds = (fix.getTimestamp() - lastTimestamp) / 1000.0;
            if (Math.abs(fix.getSpeed() - lastSpeed) > MAX_CHANGE_PER_SECOND * Math.max(seconds, 1.0)
                    && badCount < MAX_BAD) {
                badCount++;
                fix = FixCopy.copy(fix);
                fix.setSpeed(lastSpeed);
                return fix;
            }
        }
        initialized = true;
        badCount = 0;
        lastSpeed = fix.getSpeed();
        lastTimestamp = fix.getTimestamp();
        return fix;
    }

    public void reset() {
        initialized = false;
        badCount = 0;
    }
}
