package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

/**
 * Copies a fix with all its fields, so a filter can change one value without touching the raw
 * fix that LocationManager keeps.
 */
final class FixCopy {

    private FixCopy() {
    }

    static GpsFixData copy(GpsFixData fix) {
        return GpsFixData.create(fix.getLatitude(),
                fix.getLongitude(),
                fix.getAltitude(),
                fix.getLatLonAccuracy(),
                fix.getAltitudeAccuracy(),
                fix.getSpeedAccuracy(),
                fix.getSatCount(),
                fix.getSpeed(),
                fix.getHeading(),
                fix.getTimestamp(),
                fix.getQuality(),
                fix.hasSpeed(),
                fix.hasSatCount(),
                fix.hasAltitudeAccuracy(),
                fix.hasLatLonAccuracy(),
                fix.getSystemTimestamp());
    }
}
