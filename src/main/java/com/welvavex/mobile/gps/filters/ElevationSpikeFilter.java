package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

/**
 * Drops fixes whose altitude changes faster than plausible since the last accepted fix.
 */
public class ElevationSpikeFilter implements GpsFixFilter {

    /**
     * A run of up to MAX_BAD rejected spikes leaves the reference unchanged. Later spikes are
     * still ignored, but each one becomes the new reference.
     */
    private static final int MAX_BAD = 3;

    private int lastAlt;
    private long lastTimeStamp;
    private int badAltCount;
    private boolean initilized;

    public ElevationSpikeFilter() {
        // reset only clears initilized and badAltCount. The next fix re-seeds lastAlt and
        // lastTimeStamp.
        reset();
    }

    public GpsFixData getFilteredFix(GpsFixData fix) {

        boolean ignore = false;

        if (!initilized) {
            // The first fix after a reset is always accepted as the reference.
            lastAlt = fix.getAltitude();
            lastTimeStamp = fix.getTimestamp();
            initilized = true;
        } else {
            int changeInAlt = Math.abs(fix.getAltitude() - lastAlt);
            // The allowed change scales with elapsed time. For example, 2000 ms allows 270. A zero
            // delta allows no change, and a negative delta rejects every fix.
            long changeInTimeStamp = (fix.getTimestamp() - lastTimeStamp);

            // allow at most 135 altitude units per second of elapsed time
            if (changeInAlt > ((135L * changeInTimeStamp) / 1000L)) {
                // The caller receives the FIX_NOT_UPDATED sentinel instead of the fix.
                ignore = true;
                // keep track of how long we've been ignoring things.
                if (badAltCount < MAX_BAD) {
                    badAltCount++;
                } else {
                    // we've been ignoring for an unusually long time, reset
                    lastAlt = fix.getAltitude();
                    lastTimeStamp = fix.getTimestamp();
                }
            } else {
                // accept this value, reset
                lastAlt = fix.getAltitude();
                lastTimeStamp = fix.getTimestamp();

                if (badAltCount != 0) {
                    badAltCount = 0;
                }
            }
        }

        if (ignore) {
            return GpsFixData.FIX_NOT_UPDATED;
        }

        return fix;
    }

    public void reset() {
        initilized = false;
        badAltCount = 0;
    }
}
