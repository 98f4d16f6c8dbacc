package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

public class KalmanFilter implements GpsFixFilter {
    private static final int MIN_TO_SEC = 60;
    private static final int HR_TO_MIN = 60;
    private static final int HR_TO_SEC = HR_TO_MIN * MIN_TO_SEC;
    private static final long KM_TO_MM = 1000000;
    private KalmanGpsProcessor gpsProcessor;

    /**
     * Stays 0 until the processor reports a valid heading. reset does not clear it.
     */
    private int lastGoodHeading = 0;

    public KalmanFilter() {
        gpsProcessor = new KalmanGpsProcessor();
    }

    /**
     * Runs the fix through the Kalman GPS processor. When the processor accepts
     * the position, a new fix with the filtered position and heading is returned;
     * otherwise the given fix is returned unchanged.
     */
    public GpsFixData getFilteredFix(GpsFixData fix) {
        boolean hadGoodPosition;
        int speed = 0;
        // Convert the speed from km/h to mm/s.
        if (fix.hasSpeed())
        {
            // Multiplying by 1,000,000 and dividing by 3600 turns km/h into mm/s. For example, 36
            // km/h becomes 10,000. The cast truncates.
            speed = (int) ((fix.getSpeed() * KM_TO_MM) / (HR_TO_SEC));

        }

        // Speed is 0 when the fix has none. The hasSpeed flag is passed alongside it.
        hadGoodPosition = gpsProcessor.processPosition(fix.getTimestamp(),
                fix.getLatSubMin(),
                fix.getLonSubMin(),
                fix.hasSpeed(),
                speed);

        // When the processor does not accept the position, the input fix is returned unchanged,
        // with its original heading.
        if (hadGoodPosition) {
            int headingDeg = gpsProcessor.getHeadingDeg();

            // A heading of -720 marks an invalid heading; fall back to the last good one.
            if (headingDeg != -720) {
                lastGoodHeading = headingDeg;
            }
            else
            {
                headingDeg = lastGoodHeading;
            }
            fix = GpsFixData.create(fix.getLatitude(),
                                fix.getLongitude(),
                                fix.getAltitude(),
                                fix.getLatLonAccuracy(),
                                fix.getAltitudeAccuracy(),
                                fix.getSpeedAccuracy(),
                                fix.getSatCount(),
                                fix.getSpeed(),
                                headingDeg,
                                fix.getTimestamp(),
                                fix.getQuality(),
                                fix.hasSpeed(),
                                fix.hasSatCount(),
                                fix.hasAltitudeAccuracy(),
                                fix.hasLatLonAccuracy(),
                                fix.getSystemTimestamp());
            // Overwrites the raw position copied into create above with the processor's filtered
            // position.
            fix.setLatitude(gpsProcessor.getFilteredLatSMin());
            fix.setLongitude(gpsProcessor.getFilteredLonSMin());
        }

        return fix;
    }

    /**
     * Only the processor is reinitialised. lastGoodHeading carries over.
     */
    public void reset() {
        gpsProcessor.initMonitor();
    }
}
