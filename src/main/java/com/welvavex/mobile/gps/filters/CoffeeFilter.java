package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.geodetic.Datum;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.util.MathUtil;

/** The CoffeeFilter is a self-adaptive position filter.
 *
 *  This is a simple exponential filter in which the forgetting factor, K,
 *  is determined based on the current speed estimate from GPS. As speed
 *  increases, the forgetting factor decreases. This lets the filtered
 *  position closely follow GPS measurements at high speeds, while at low
 *  speeds the filter emphasizes the previous position-filter result to
 *  attenuate GPS noise.
 *
 *  The inputs to the filter are the current GPS fix (position, ground
 *  speed and timestamp). The output is a fix with the filtered position
 *  in degrees.
 *
 *  The filter needs the last raw lat/lon, ground speed, and last output
 *  from the filter in order to predict the future position.
 *
 *  The forgetting factor depends on the ground speed:
 *    K = 0.95 - 0.043 * speed, speed <= 15
 *    K = 0.42 - 0.008 * speed, speed <= 40
 *    K = 0.10,                 speed > 40
 */
public class CoffeeFilter implements GpsFixFilter {

    private GpsFixData lastRawFix;
    private GpsFixData lastFilteredFix;

    public CoffeeFilter() {
        lastRawFix = null;   // force initialization to the current position
    }

    public void reset() {
        lastRawFix = null;   // force re-initialization to the next fix
    }

    public GpsFixData getFilteredFix(GpsFixData newFix) {

        // Compared by identity with the sentinel. The fix passes through and filter state is left
        // untouched.
        if ( newFix == GpsFixData.BAD_FIX ) {
            return newFix;
        }

        double rlat = Math.toRadians(newFix.getLatitude());
        double rlon = Math.toRadians(newFix.getLongitude());

        double filtLat;
        double filtLon;

        if (lastRawFix != null) {
            double rlat0 = Math.toRadians(lastRawFix.getLatitude());
            double rlon0 = Math.toRadians(lastRawFix.getLongitude());

            // Timestamps are in milliseconds, so the difference is divided by 1000.
            double timeDelta = (newFix.getTimestamp() - lastRawFix.getTimestamp()) / 1000.0;  // seconds

            double speed = newFix.getSpeed();

            // Adaptive smoothing factor
            double k = 0.95;

            // For example, speed 10 gives k = 0.52, 20 gives 0.26, and 50 gives 0.1. At 40 both
            // formulas meet at 0.10. At 15 they give 0.305 and 0.30.
            if (speed > 40) {
                k = 0.1;
            }
            else {
                if (speed > 15) {
                    k = 0.42 - 0.008*speed;
                }
                else {
                    k = 0.95 - 0.043*speed;
                }
            }

            // WGS84 ellipsoid parameters
            Datum datum = Datum.WGS84;

            // ellipsoidal prime vertical radius of curvature [m]
            double hyp = Math.sin(rlat) * Math.sin(rlat);
            // nu and rho turn latitude and longitude differences in radians into metres on the
            // WGS84 ellipsoid.
            double nu = datum.getA() / Math.sqrt( 1.0 - datum.getE2() * hyp );

            // ellipsoidal radius of curvature in the meridian [m]
            double rho = (1.0 - datum.getE2()) * nu /
                ( 1.0 - datum.getE2() * hyp );


            double Vn = (rlat - rlat0) * rho;   //m
            double Ve = (rlon - rlon0) * nu * Math.cos(rlat);  //m

            // atan2(east, north) gives the bearing from north of the raw movement between the last
            // two raw fixes.
            double ground_track = MathUtil.atan2(Ve, Vn);

            // Project the movement since the last fix along the ground track
            Vn = speed*timeDelta*Math.cos(ground_track); //m
            Ve = speed*timeDelta*Math.sin(ground_track); //m

            // Calculate the new filter output
            double rFilteredLat = Math.toRadians(lastFilteredFix.getLatitude());
            double rFilteredLon = Math.toRadians(lastFilteredFix.getLongitude());

            // k weights the predicted step and 1 - k pulls toward the raw position. At k = 0.1 the
            // output moves 90% of the way to the measurement.
            filtLat = k*Vn/rho + rFilteredLat + (1-k)*(rlat - rFilteredLat);
            filtLon = k*Ve/nu/Math.cos(rFilteredLat) + rFilteredLon + (1-k)*(rlon - rFilteredLon);
            filtLat = Math.toDegrees(filtLat);
            filtLon = Math.toDegrees(filtLon);
        }
        else {
            // The first fix after a reset passes through unfiltered and becomes the starting
            // filter output.
            filtLat = Math.toDegrees(rlat);
            filtLon = Math.toDegrees(rlon);
        }
        lastRawFix = newFix;
        lastFilteredFix = GpsFixData.create(filtLat,
            filtLon,
            newFix.getAltitude(),
            newFix.getLatLonAccuracy(),
            newFix.getAltitudeAccuracy(),
            newFix.getSpeedAccuracy(),
            newFix.getSatCount(),
            newFix.getSpeed(),
            newFix.getHeading(),
            newFix.getTimestamp(),
            newFix.getQuality(),
            newFix.hasSpeed(),
            newFix.hasSatCount(),
            newFix.hasAltitudeAccuracy(),
            newFix.hasLatLonAccuracy(),
            newFix.getSystemTimestamp());

        return lastFilteredFix;
    }
}
