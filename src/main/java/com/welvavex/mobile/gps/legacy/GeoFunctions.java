/*
 * Computes great-circle distances and bearings between degree coordinates, and moves a point a set
 * number of metres along one of the four cardinal bearings. The distance and bearing methods are
 * static, while the point offsets use the metres-per-degree values that initialize derives from a
 * basis coordinate on the WGS84 ellipsoid. Those values stay zero until a basis is set with
 * updateBasis or createWithBasis. The shared instance from getGeoFunctions starts with no basis,
 * so any basis set on it applies to every caller that uses it.
 */
package com.welvavex.mobile.gps.legacy;

import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.util.MathUtil;

public class GeoFunctions {

    /**
     * Created lazily under the class lock in getGeoFunctions; createWithBasis never touches it.
     */
    private static GeoFunctions instance = null;
    private GeodeticCoordinate basis;
    private double D_GEO_A;//Equatorial radius (meters)
    private double D_GEO_F_INVERSE;//Inverse of flattening
    private double D_GEO_F;//earth flattening
    private double D_GEO_E_SQUARED;//eccentricity squared
    private double D_GEO_W; //sqrt(1 - e^2 * sin^2(latitude))
    /**
     * Public and reassigned on each initialize call, so a reader sees the values for the latest
     * basis.
     */
    public double d_longitude; // Distance of 1 arc degree of longitude (meters)
    public double d_latitude; // Distance of 1 arc degree of latitude (meters)
    private double D_GEO_M; //earth meridian
    private double D_GEO_N; //earth normal

    public synchronized static GeoFunctions getGeoFunctions() {
        if (instance == null) {
            instance = new GeoFunctions();
        }
        return instance;
    }

    /**
     * Returns an instance separate from the shared one, so its basis can differ from the
     * singleton's.
     */
    public static GeoFunctions createWithBasis(GeodeticCoordinate basis) {
        GeoFunctions func = new GeoFunctions();
        func.updateBasis(basis);
        return func;
    }

    public void updateBasis(GeodeticCoordinate basis) {
        this.basis = basis;
        initialize();
    }

    private GeoFunctions() {
        initialize();
    }

    /**
     * Multiplies val by itself power times, so a power of zero or a negative one returns 1.
     */
    public double pow(double val, int power) {
        double ret = 1;
        for (int i = 0; i < power; i++) {
            ret *= val;
        }
        return ret;
    }

    /**
     * The ellipsoid constants are set on every call, but the derived radii and distances per
     * degree are only set when a basis exists. Example at latitude 0 and altitude 0: W = 1, so N =
     * a and d_longitude = 6378137·π/180 ≈ 111319.5 m. M = a(1 - e2) ≈ 6335439 m, which gives
     * d_latitude ≈ 110574.4 m.
     */
    public void initialize() {
        D_GEO_A = 6378137.0; //A is the equatorial radius, fixed for WGS 84

        D_GEO_F_INVERSE = 298.257223563; //1/f is the inverse of flattening
        D_GEO_F = 1.0 / D_GEO_F_INVERSE; //earth flattening, 1/f
        D_GEO_E_SQUARED = (2.0 * D_GEO_F - pow(D_GEO_F, 2)); //eccentricity squared
        if (basis != null) {
            final double d_degreeLatitude = basis.getLatitude();
            D_GEO_W = Math.sqrt(1.0 - D_GEO_E_SQUARED * pow(Math.sin((d_degreeLatitude * Math.PI) / 180), 2));
            D_GEO_M = D_GEO_A * (1 - D_GEO_E_SQUARED) / pow(D_GEO_W, 3);
            D_GEO_N = D_GEO_A / D_GEO_W;
            // The cos(latitude) factor drives d_longitude toward zero as the basis nears a pole,
            // so the longitude steps grow very large there.
            d_longitude = ((D_GEO_N + basis.getAltitude()) * Math.cos((d_degreeLatitude * Math.PI) / 180) * Math.PI) / 180;
            d_latitude = ((D_GEO_M + basis.getAltitude()) * Math.PI) / 180;
        }

    }

    // Use the Haversine formula to calculate the great circle distance between two points
    public static double getAccurateDistance(
            double lat1, double lon1, double lat2, double lon2 ) {
        double distance;
        // Returns exactly zero for identical points without doing any trigonometry.
        if (lat1 == lat2 && lon1 == lon2) {
            distance = 0.0;
        } else {
            // Earth's radius in meters
            final double R = 6378137.0;
            final double d2r = Math.PI / 180.0;
            // Convert degrees to radians
            final double dlat = (lat2 - lat1) * d2r;
            final double dlon = (lon2 - lon1) * d2r;
            // Determine the "a" portion of the Haversine equation
            final double a = Math.sin((dlat/2.0)) * Math.sin((dlat/2.0)) +
            Math.cos((lat1*d2r)) * Math.cos((lat2*d2r)) *
            Math.sin((dlon/2.0)) * Math.sin((dlon/2.0));
            // Calculate c
            final double c = MathUtil.atan2(Math.sqrt( a ), Math.sqrt( 1-a )) * 2.0;
            // Calculate the distance using Earth's radius
            distance = c * R;
        }
        // Treats the earth as a sphere with the equatorial radius. Example: from (0, 0) to (0, 1)
        // gives a = sin²(0.5°) ≈ 7.615e-5 and c ≈ 0.017453 rad, so the distance is about 111319.5
        // m.
        return distance;
    }

    //Haversine distance truncated to whole meters
    public static long getDistance(
            double lat1, double lon1, double lat2, double lon2 ) {
        // The cast truncates toward zero, so 111319.5 becomes 111319.
        return (long) getAccurateDistance( lat1, lon1, lat2, lon2 );
    }

    //Parses the String coordinates and returns the distance in meters
    public long getDistance(String latitude1, String latitude2, String longitude1, String longitude2) {
        // The arguments come in the order latitude1, latitude2, longitude1, longitude2, unlike the
        // static overload, and they are reordered before the call. A null string or one that
        // cannot be parsed makes Double.parseDouble throw.
        double d_latitude1 = Double.parseDouble(latitude1);
            double d_longitude1 = Double.parseDouble(longitude1);
            double d_latitude2 = Double.parseDouble(latitude2);
            double d_longitude2 = Double.parseDouble(longitude2);
            long totalDist = GeoFunctions.getDistance(d_latitude1, d_longitude1, d_latitude2, d_longitude2);
        return totalDist;
    }

    //Finds the lat/lon at a distance from a point.
    //includes basic parameters and simple trig for 0, 90, 180, 270 degree bearings
    public  LightweightPosition findPointAtDistance(String lat, String lon, String dist, int angle) {
    LightweightPosition pos;
        // Only the exact angles 0, 90, 180 and 270 move the point; any other angle returns the
        // start position unchanged. Example with the basis at the equator, lat "10", dist "1000"
        // and angle 0: 10 + 1000/110574.4 ≈ 10.009044°, which is stored as about 60054262 units.
        switch (angle) {
            case 0:
                double newDLat = Double.parseDouble(lat) + Double.parseDouble(dist) / d_latitude;
                // With only the degrees argument supplied, degMinSecToCrazyNum returns degrees ×
                // 6000000 truncated to a long.
                pos = new LightweightPosition(ConvertUtil.degMinSecToCrazyNum(null, Double.toString(newDLat), null, null), ConvertUtil.degMinSecToCrazyNum(null, lon, null, null));
                break;
            case 90:
                double newDLon = Double.parseDouble(lon) + Double.parseDouble(dist) / d_longitude;
                pos = new LightweightPosition(ConvertUtil.degMinSecToCrazyNum(null, lat, null, null), ConvertUtil.degMinSecToCrazyNum(null, Double.toString(newDLon), null, null));
                break;
            case 180:
                newDLat = Double.parseDouble(lat) - Double.parseDouble(dist) / d_latitude;
                pos = new LightweightPosition(ConvertUtil.degMinSecToCrazyNum(null, Double.toString(newDLat), null, null), ConvertUtil.degMinSecToCrazyNum(null, lon, null, null));
                break;
            case 270:
                newDLon = Double.parseDouble(lon) - Double.parseDouble(dist) / d_longitude;
                pos = new LightweightPosition(ConvertUtil.degMinSecToCrazyNum(null, lat, null, null), ConvertUtil.degMinSecToCrazyNum(null, Double.toString(newDLon), null, null));
                break;
            default:
                pos = new LightweightPosition(ConvertUtil.degMinSecToCrazyNum(null, lat, null, null), ConvertUtil.degMinSecToCrazyNum(null, lon, null, null));
                break;
        }
        return pos;
    }
    /**
     * Works like the String version but stays in plain degrees and returns a GeodeticCoordinate.
     * Since d_latitude is a double, the long distance is divided in floating point.
     */
    public GeodeticCoordinate findPointAtDistance(double lat, double lon, long dist, int angle) {
        GeodeticCoordinate pos;
        switch (angle) {
            case 0:
                double newDLat = lat + dist / d_latitude;
                pos = new GeodeticCoordinate(newDLat, lon);
                break;
            case 90:
                double newDLon = lon + dist / d_longitude;
                pos = new GeodeticCoordinate(lat,newDLon);
                break;
            case 180:
                newDLat = lat - dist / d_latitude;
                pos = new GeodeticCoordinate(newDLat,lon);
                break;
            case 270:
                newDLon = lon - dist / d_longitude;
                pos = new GeodeticCoordinate(lat,newDLon);
                break;
            default:
                pos = new GeodeticCoordinate(lat,lon);
                break;
        }
        return pos;
    }
    public GeodeticCoordinate getBasis() {
        return basis;
    }

    //Calculates the initial tc between two points. This tc value is our bearing angle.
    public static double findTc(double lat1, double lon1, double lat2, double lon2) {
        lat1 = Math.toRadians(lat1);
        lon1 = Math.toRadians(lon1);
        lat2 = Math.toRadians(lat2);
        lon2 = Math.toRadians(lon2);

        // The sine term sits in the first argument of atan2, so north comes out as 0 and east as
        // 90. Example: from (0, 0) to (0, 1) the arguments are (sin 1°, 0), which gives π/2 and so
        // 90°.
        double tc = Math.toDegrees(MathUtil.atan2((Math.sin(lon2-lon1)*Math.cos(lat2)),(Math.cos(lat1)*Math.sin(lat2)-Math.sin(lat1)*Math.cos(lat2)*Math.cos(lon2-lon1)))%(2*Math.PI));
        // A westward bearing comes out negative, for example -90, and adding 360 maps it to 270,
        // so the result falls in [0, 360).
        if(tc < 0) tc += 360;
        return tc;
    }
}
