package com.welvavex.outdoors.gpsapp;

/**
 * Base for profiles that chart elevation. Profile fills the area under an elevation chart and
 * widens a flat elevation range to at least the threshold.
 */
public abstract class ElevationProfile extends Profile {

    /** smallest elevation range shown, in the chart's elevation unit */
    private double elevationThreshold = 10.0;

    /**
     * @return the smallest elevation range the chart shows
     */
    public double getElevationThreshold() {
        return elevationThreshold;
    }
}
