package com.welvavex.mobile.gps.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welvavex.mobile.gps.GpsFixData;

import org.junit.Test;

public class KalmanFilterTest {

    /** meters per degree of latitude, as the processor counts them */
    private static final double M = 111320.0;

    @Test
    public void aNoisyWalkNorthIsSmoothedAndHeadsNorth() {
        KalmanHelper.setGainString(".01|.3|.1|.1|.99|1.020408|.75");
        KalmanFilter filter = new KalmanFilter();
        GpsFixData out = null;
        for (int i = 0; i <= 30; i++) {
            // 2 m/s north, with the fix wandering 10 m east and west
            double east = (i % 2 == 0) ? 10 : -10;
            GpsFixData in = GpsFixData.create(45 + 2.0 * i / M, 7 + east / (M * Math.cos(Math.toRadians(45))),
                    300, 7.2, 1000L * i);
            out = filter.getFilteredFix(in);
        }
        double offEast = (out.getLongitude() - 7) * M * Math.cos(Math.toRadians(45));
        assertTrue("east offset " + offEast, Math.abs(offEast) < 5);
        assertEquals(45 + 60 / M, out.getLatitude(), 10 / M);
        int heading = out.getHeading();
        assertTrue("heading " + heading, heading <= 20 || heading >= 340);

        // a fix that is not newer passes unchanged
        GpsFixData stale = GpsFixData.create(46, 7, 300, 7.2, 1000L * 30);
        assertSame(stale, filter.getFilteredFix(stale));
    }
}
