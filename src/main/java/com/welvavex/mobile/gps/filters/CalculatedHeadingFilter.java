/*
 * Replaces each fix's heading with the true course from a buffered earlier fix to the incoming
 * one. The buffer holds recent fixes, oldest first, and is capped at MAX_BUFFER_SIZE. The chosen
 * earlier fix is the newest one lying at least meterThreshold meters away. When no buffered fix is
 * that far, the last computed heading is reused. reset clears the buffer but keeps lastHeading.
 */
package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.legacy.GeoFunctions;

import java.util.Vector;

public class CalculatedHeadingFilter implements GpsFixFilter {
    private static int MAX_BUFFER_SIZE = 50;
    int meterThreshold = 4;
    int lastHeading = 0;

    private Vector buffer;

    public CalculatedHeadingFilter()
    {
        buffer = new Vector();
    }

    public GpsFixData getFilteredFix(GpsFixData fix) {

        int heading = 0;
        GpsFixData bestFix = null;
        // Scanning from newest to oldest picks the most recent fix far enough away. With a
        // threshold of 4, a fix only 3 m away is skipped.
        for (int i = buffer.size()-1; i >= 0; i--) {
            long meters = GeodeticUtil.getDistance((GpsFixData)buffer.elementAt(i), fix);
            if (meters >= meterThreshold) {
                bestFix = (GpsFixData)buffer.elementAt(i);
                break;
            }
        }

        if (bestFix != null) {
            // remove all fixes older than the best fix from the buffer
            GpsFixData currentItem = (GpsFixData)buffer.elementAt(0);
            // bestFix came from the buffer, so this loop ends with bestFix at index 0 and every
            // older fix dropped.
            while (currentItem != bestFix) {
                buffer.removeElement(currentItem);
                currentItem = (GpsFixData)buffer.elementAt(0);
            }
            // Adding 720 before the modulo keeps a negative course in range. For example, -90
            // gives 630 % 360 = 270.
            heading = ((int)GeoFunctions.findTc(bestFix.getLatitude(), bestFix.getLongitude(), fix.getLatitude(), fix.getLongitude()) + 720) % 360;
            lastHeading = heading;
        }
        else {
            heading = lastHeading;
        }
        // Evicting the oldest entries first leaves room for the new fix without exceeding 50
        // entries.
        while (buffer.size() >= MAX_BUFFER_SIZE) {
            buffer.removeElementAt(0);
        }
        buffer.addElement(fix);

        // Create a new fix with the calculated heading set.
        fix = GpsFixData.create(fix.getLatitude(),
                fix.getLongitude(),
                fix.getAltitude(),
                fix.getLatLonAccuracy(),
                fix.getAltitudeAccuracy(),
                fix.getSpeedAccuracy(),
                fix.getSatCount(),
                fix.getSpeed(),
                heading,
                fix.getTimestamp(),
                fix.getQuality(),
                fix.hasSpeed(),
                fix.hasSatCount(),
                fix.hasAltitudeAccuracy(),
                fix.hasLatLonAccuracy(),
                fix.getSystemTimestamp());
        return fix;
    }

    public void reset() {
        buffer = new Vector();
    }
}
