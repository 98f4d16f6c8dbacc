/*
 * Holds the ellipsoid constants and axis offsets of a geodetic datum, gives two fixed instances,
 * WGS84 and NAD27, and shifts positions from one datum to another. ConvertUtil reads a, e2 and e'2
 * through the getters, plus A', F', G' when going to UTM and r0, J1', J2' when going back.
 * shiftDatums reads the fields directly, including Delta a, Delta f and the three offsets.
 * Positions move as LightweightPosition values whose latitude and longitude are longs in units of
 * 1/6000000 degree.
 */
package com.welvavex.mobile.gps.legacy;

public class Datum {

    /**
     * Arguments follow the constructor's order, so the uncommented values fill aprime, r0,
     * j1prime, j2prime and, last, deltaX, deltaY and deltaZ. All offsets are zero here, so all
     * datum shift parameters come from the other datum.
     */
    public static final Datum WGS84 = new Datum("WGS84",
            6378137.0,                 // a
            298.257223563,             // f inverse
            0.00669437999013,          // e2
            0.00673949674227,          // e'2
            0.0,                       // Delta a
            0.0,                       // Delta f
            111132.952547919,
            -32009.6868730000,         // F'
            -134.660906000000,         // G'
            6364902.166302451,
            0.00502284937263,
            2.96075922849e-05,
            0.0,
            0.0,
            0.0);
    /**
     * Its nonzero Delta a, Delta f and axis offsets are what shiftDatums applies, in either
     * direction, between this datum and WGS84.
     */
    public static final Datum NAD27 = new Datum("NAD27",
            6378206.4,                  // a
            294.9786982,                // 1/f
            0.00676865799760,           // e2
            0.00681478494623,           // e'2
            -69.4,                      // Delta a
            -0.0000372646390000000,     // Delta f
            111132.089366339,
            -32365.0508510000,          // F'
            -137.674970000000,          // G'
            6364852.729437174,
            0.00507860352832,
            3.02705212218e-05,
            -8.0,
            160.0,
            176.0);

    public String getName() {
        return name;
    }

    private String name;
    private double a;
    private double finv;
    private double e2;
    private double eprime2;
    private double deltaa;
    private double deltaf;
    /**
     * Read only by ConvertUtil's conversion to UTM, where they build the meridian arc term from
     * the latitude in degrees.
     */
    private double aprime;
    private double fprime;
    private double gprime;
    /**
     * Read only by ConvertUtil's conversion from UTM, which divides the northing by r0 and then
     * corrects the result with J1' and J2'.
     */
    private double r0;
    private double j1prime;
    private double j2prime;
    /**
     * These three are read only by shiftDatums.
     */
    private double deltaX;
    private double deltaY;
    private double deltaZ;

    /**
     * Creates a new instance of Datum
     */
    public Datum(String name,
                 double a,
                 double finv,
                 double e2,
                 double eprime2,
                 double deltaa,
                 double deltaf,
                 double aprime,
                 double fprime,
                 double gprime,
                 double r0,
                 double j1prime,
                 double j2prime,
                 double deltaX,
                 double deltaY,
                 double deltaZ) {
        // Each value is stored as given with no check, so a caller that swaps two arguments of the
        // same type gets a wrong datum and no error.
        this.name = name;

        this.a = a;
        this.finv = finv;
        this.e2 = e2;
        this.eprime2 = eprime2;
        this.deltaa = deltaa;
        this.deltaf = deltaf;
        this.aprime = aprime;
        this.fprime = fprime;
        this.gprime = gprime;
        this.r0 = r0;
        this.j1prime = j1prime;
        this.j2prime = j2prime;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.deltaZ = deltaZ;
    }

    public double getA() {
        return a;
    }

    public double getAprime() {
        return aprime;
    }

    public double getDeltaa() {
        return deltaa;
    }

    public double getDeltaf() {
        return deltaf;
    }

    public double getE2() {
        return e2;
    }

    public double getEprime2() {
        return eprime2;
    }

    public double getFinv() {
        return finv;
    }

    public double getFprime() {
        return fprime;
    }

    public double getGprime() {
        return gprime;
    }

    public double getJ1prime() {
        return j1prime;
    }

    public double getJ2prime() {
        return j2prime;
    }

    public double getR0() {
        return r0;
    }

    /**
     * Returns the input unchanged when both arguments are the same instance. Otherwise it computes
     * latitude, longitude and altitude offsets from the non-WGS84 datum's parameters, and it flips
     * their sign when the source is WGS84. Example at 0°, 0° with NAD27: sinlat and sinlon are
     * zero, so dlat = 176 / rho ≈ 2.78e-5 rad, dlon = 160 / a ≈ 2.51e-5 rad and dalt = -8 + 69.4 =
     * 61.4 m. These values apply from NAD27, and their negatives apply from WGS84.
     */
    public static LightweightPosition shiftDatums(Datum sourceDatum, Datum datum,
                                                  LightweightPosition lwp) {
        // Compares references, so an equal datum that is a different object still goes through the
        // full shift.
        if (sourceDatum == datum) {
            return lwp;
        } else {
            int altitude = lwp.getAltitude();
            // the shift parameters belong to the non-WGS84 datum
            if (sourceDatum != Datum.WGS84) {
                datum = sourceDatum;
            }
            final double d2r = Math.PI / 180.0;
            final double r2d = 180.0 / Math.PI;

            // Divides by 6000000 to turn the stored units into degrees, then multiplies by d2r to
            // get radians.
            double rlat = (((double) lwp.getLatitude()) / ((double) 6000000)) * d2r;
            double rlon = (((double) lwp.getLongitude()) / ((double) 6000000)) * d2r;

            double a = datum.a;
            double e2 = datum.e2;
            double finv = datum.finv;
            double da = datum.deltaa;
            double df = datum.deltaf;

            double dX = datum.deltaX;
            double dY = datum.deltaY;
            double dZ = datum.deltaZ;

            double sinlat = Math.sin(rlat);
            double coslat = Math.cos(rlat);
            double sinlon = Math.sin(rlon);
            double coslon = Math.cos(rlon);

            // t/2 + 3t²/8 gives the first terms of the series for 1/sqrt(1 - e2·sin²lat), so nu
            // comes out as the prime vertical radius and rho as the meridian radius.
            double t = e2 * sinlat * sinlat;
            t = t * (1.0 + 3.0 * t / 4.0) / 2.0;
            double t1 = 1.0 + t;
            double nu = a * t1;
            double rho = (1.0 - e2) * nu * t1 * t1;
            double adffda = a * df + da / finv;

            double dlat = (-dX * sinlat * coslon - dY * sinlat * sinlon + dZ * coslat + 2.0 * sinlat * coslat * adffda) / rho;
            // At a pole cos(lat) should be zero but the rounded angle leaves a tiny value; the
            // longitude shift is set to zero there to avoid dividing by it.
            double dlon =
                    (Math.abs(lwp.getLatitude()) == 90L * 6000000L) ?
                        0.0 :
                        (-dX * sinlon + dY * coslon) / (nu * coslat);
            double dalt = (dX * coslat * coslon + dY * coslat * sinlon + dZ * sinlat + adffda * sinlat * sinlat - da);

            // One parameter set serves both directions, because shifting out of WGS84 is the
            // reverse of shifting into it.
            if (sourceDatum == Datum.WGS84) {
                dlat = -dlat;
                dlon = -dlon;
                dalt = -dalt;
            }

            rlat += dlat;
            rlon += dlon;
            // The compound assignment casts the sum back to int, so any fraction of a metre is
            // dropped.
            altitude += dalt;

            // Only latitude, longitude and altitude change; the timestamp, speed, direction,
            // satellite count and has-flags are copied over from the input.
            return new LightweightPosition(lwp.getTimestamp(), lwp.hasTimeStamp(), (long) (rlat * r2d * 6000000.0), (long) (rlon * r2d * 6000000.0), lwp.hasLatLon(), altitude, lwp.hasAltitude(), lwp.getSpeed(), lwp.getTravelDirection(), lwp.getNumberOfSatsUsed());
        }
    }
}
