package com.welvavex.mobile.gps.filters;

/**
 * A two-dimensional position and velocity tracker (a steady-state Kalman filter, also called an
 * alpha-beta filter) on positions in sub-minute units (6,000,000 per degree). Each position is
 * predicted from the last state and velocity, and the state moves toward the measured position
 * by the position gain. The gain shrinks while fixes fit the prediction and grows again when a
 * fix lies outside the gate, within the bounds {@link KalmanHelper} holds.
 */
public class KalmanGpsProcessor {

    /** heading value that marks an invalid heading */
    public static final int INVALID_HEADING = -720;

    /** meters per sub-minute unit of latitude */
    private static final double METERS_PER_SMIN = 111320.0 / 6000000.0;
    /** residual in meters beyond which a fix counts as outside the gate */
    private static final double GATE_METERS = 20.0;

    private boolean initialized;
    private long lastTimestamp;
    // state in meters north / east of the origin, and meters per second
    private double originLat;
    private double originLon;
    private double lonScale;
    private double north;
    private double east;
    private double velocityNorth;
    private double velocityEast;
    private double positionGain;
    private double heading;
    private boolean headingValid;

    public KalmanGpsProcessor() {
        initMonitor();
    }

    /**
     * Forgets the state; the next position starts the tracker again.
     */
    public void initMonitor() {
        initialized = false;
        headingValid = false;
        positionGain = KalmanHelper.startPositionGain;
    }

    /**
     * Feeds one measured position.
     *
     * @param timestamp the fix time in ms
     * @param latSubMin latitude in sub-minute units
     * @param lonSubMin longitude in sub-minute units
     * @param hasSpeed whether speedMmPerS holds the receiver's speed
     * @param speedMmPerS the receiver's speed in mm/s
     * @return true when the position was taken in and a filtered position is available; false
     *         for a fix that is not newer than the last one
     */
    public boolean processPosition(long timestamp, int latSubMin, int lonSubMin, boolean hasSpeed, int speedMmPerS) {
        if (!initialized) {
            originLat = latSubMin;
            originLon = lonSubMin;
            lonScale = METERS_PER_SMIN * Math.cos(Math.toRadians(latSubMin / 6000000.0));
            north = 0;
            east = 0;
            velocityNorth = 0;
            velocityEast = 0;
            lastTimestamp = timestamp;
            positionGain = KalmanHelper.startPositionGain;
            headingValid = false;
            initialized = true;
            return true;
        }
        double seconds = (timestamp - lastTimestamp) / 1000.0;
        if (seconds <= 0) {
            return false;
        }
        lastTimestamp = timestamp;

        // predict
        double predictedNorth = north + velocityNorth * seconds;
        double predictedEast = east + velocityEast * seconds;

        // correct
        double measuredNorth = (latSubMin - originLat) * METERS_PER_SMIN;
        double measuredEast = (lonSubMin - originLon) * lonScale;
        double residualNorth = measuredNorth - predictedNorth;
        double residualEast = measuredEast - predictedEast;
        north = predictedNorth + positionGain * residualNorth;
        east = predictedEast + positionGain * residualEast;
        velocityNorth += KalmanHelper.velocityGain * residualNorth / seconds;
        velocityEast += KalmanHelper.velocityGain * residualEast / seconds;

        // adapt the gain
        if (Math.sqrt(residualNorth * residualNorth + residualEast * residualEast) > GATE_METERS) {
            positionGain = Math.min(KalmanHelper.startPositionGain, positionGain * KalmanHelper.gainGrowth);
        } else {
            positionGain = Math.max(KalmanHelper.minPositionGain, positionGain * KalmanHelper.gainDecay);
        }

        // heading, only while moving fast enough
        double speed = hasSpeed ? speedMmPerS / 1000.0
                : Math.sqrt(velocityNorth * velocityNorth + velocityEast * velocityEast);
        if (speed >= KalmanHelper.minHeadingSpeed && (velocityNorth != 0 || velocityEast != 0)) {
            double measuredHeading = Math.toDegrees(Math.atan2(velocityEast, velocityNorth));
            if (!headingValid) {
                heading = measuredHeading;
                headingValid = true;
            } else {
                // turn the shorter way round
                double change = measuredHeading - heading;
                while (change > 180) {
                    change -= 360;
                }
                while (change < -180) {
                    change += 360;
                }
                heading += KalmanHelper.headingGain * change;
            }
        } else {
            headingValid = false;
        }
        return true;
    }

    /**
     * @return the heading in degrees 0..359, or {@link #INVALID_HEADING} while too slow
     */
    public int getHeadingDeg() {
        if (!headingValid) {
            return INVALID_HEADING;
        }
        return (((int) Math.round(heading)) % 360 + 360) % 360;
    }

    /**
     * @return the filtered latitude in sub-minute units
     */
    public int getFilteredLatSMin() {
        return (int) Math.round(originLat + north / METERS_PER_SMIN);
    }

    /**
     * @return the filtered longitude in sub-minute units
     */
    public int getFilteredLonSMin() {
        return (int) Math.round(originLon + east / lonScale);
    }
}
