package com.welvavex.mobile.gps.legacy;

/**
 * Positions are held as "crazy numbers": one degree is 6,000,000 units, one minute is 100,000
 * units and one second is 100,000/60 (about 1666.67) units, so one unit is 1/6,000,000 of a
 * degree.
 */
public abstract class ConvertUtil {

    /**
     * Converts a String latitude/longitude in degrees to the "CrazyNumber"
     * approximation of the value in degrees, minutes, seconds.
     *
     * @param deg A String input of the decimal degree for longitude or latitude
     * @return The long value of the "crazy number" converted from the input
     *         String
     */
    public static long degreesToCrazyNum(String deg) {
        // Only a decimal-degree string is taken here, so the sign has to come from the string
        // itself because no hemisphere is passed.
        return degMinSecToCrazyNum(null, deg, null, null);
    }

    /**
     * Converts String latitude/longitude in degrees, minutes, seconds (and
     * hemisphere) to the "CrazyNumber" approximation of the value in degree,
     * minutes, seconds.
     *
     * @param hemisphere the latitude/longitude hemisphere ("S" or "W" will negate the
     *                   value)
     * @param deg        the input degrees
     * @param min        the input minutes
     * @param sec        the input seconds
     * @return the long value of the "crazy number" converted from the inputs
     */
    public static long degMinSecToCrazyNum(String hemisphere, String deg, String min, String sec) {
        int multiplier = 1;
        // Only the exact strings "S", "s", "W" and "w" negate the result; a null or any other
        // hemisphere string leaves it positive.
        if (hemisphere != null && (hemisphere.equals("S") || hemisphere.equals("s") || hemisphere.equals("W") || hemisphere.equals("w"))) {
            multiplier = -1;
        }
        // A null or empty part counts as zero; any other text that is not a number makes
        // Double.parseDouble throw NumberFormatException.
        deg = (deg != null && !deg.equals("")) ? deg : "0";
        min = (min != null && !min.equals("")) ? min : "0";
        sec = (sec != null && !sec.equals("")) ? sec : "0";
        // For example 12, 30, 30 gives 72,000,000 + 3,000,000 + 50,000 = 75,050,000. The cast
        // truncates toward zero, and the hemisphere sign is applied only after that.
        long result = (long) ((Double.parseDouble(deg) * 6000000) + (Double.parseDouble(min) * 100000) + (Double.parseDouble(sec) * (1000000.0 / 600.0)));
        return result * multiplier;
    }

    /**
     * Returns the degrees value from a "crazy number"
     *
     * @param reading "Crazy" number of the lat or lon coordinate
     * @return Degree value from the decimal "crazy" number
     */
    public static int getDegrees(long reading) {
        // For example 75,050,000 / 6,000,000 = 12. The narrowing to int happens before the
        // division, and values within ±180 degrees (±1,080,000,000) fit in an int.
        return ((int) reading) / 6000000;
    }

    /**
     * Returns the minutes value from a decimal "crazy number" latitude/longitude
     *
     * @param reading "Crazy" number of the lat or lon coordinate
     * @return Minutes value from the decimal "crazy" number
     */
    public static int getMinutes(long reading) {
        // The remainder keeps the sign of the reading. For example 75,050,000 % 6,000,000 =
        // 3,050,000, and / 100,000 gives 30 minutes.
        return ((int) (reading % 6000000)) / 100000;
    }

    /**
     * Returns the decimal minutes value from a "crazy number"
     *
     * @param reading "Crazy" number
     * @return String Decimal Minutes to 5 decimal places
     */
    public static String getMinutesDecimal(long reading) {
        // For example 3,050,000 / 100,000.0 = 30.5, which is returned as "30.50000".
        return doubleToString((double) (reading % 6000000) / 100000.0, 5);
    }

    /**
     * Returns the decimal seconds value from a decimal "crazy number" latitude/longitude
     *
     * @param reading "Crazy" number of the lat or lon coordinate
     * @return Seconds value from the decimal "crazy" number
     */
    public static String getSecondsDecimal(long reading) {
        // For example the remainder 50,000 divided by 1666.67 gives 30.0, which is returned as
        // "30.000". Negative readings give negative parts.
        return doubleToString((double) ((reading % 6000000) % 100000) / (1000000.0 / 600.0), 3);
    }


    /**
     * Converts a double literal value to a String literal with a set number of decimal places. Extra digits
     * are cut off, not rounded. If the number of decimal places required causes padding on the end, that will occur.
     *
     * @param dbl           The double value to be converted to String literal
     * @param decimalPlaces The number of decimal places to keep
     * @return returns a String literal of the double value
     */
    public static String doubleToString(double dbl, int decimalPlaces) {
        // Digits are cut, not rounded: (1.23456789, 3) gives "1.234" and (30.5, 5) gives
        // "30.50000".
        String result = Double.toString(dbl);
        int expIndex = result.indexOf("E");
        if (expIndex >= 0) {
            result = expandExponent(result, expIndex);
        }
        int decimalIndex = result.indexOf(".");
        if (decimalIndex < 0) {
            result = result + ".";
            decimalIndex = result.length() - 1;
        }
        // Pads with zeros until there are at least decimalPlaces digits after the point, so the
        // substring below stays in range.
        while (result.length() - 1 - decimalIndex < decimalPlaces) {
            result = result + "0";
        }
        return result.substring(0, decimalIndex + 1 + decimalPlaces);
    }

    /**
     * Rewrites a Double.toString value in exponent form, such as "1.5E-4", as a plain decimal
     * string, such as "0.00015".
     */
    private static String expandExponent(String s, int expIndex) {
        int exp = Integer.parseInt(s.substring(expIndex + 1));
        String sign = s.startsWith("-") ? "-" : "";
        String mantissa = s.substring(sign.length(), expIndex);
        int point = mantissa.indexOf(".");
        String digits = mantissa.substring(0, point) + mantissa.substring(point + 1);
        int newPoint = point + exp;
        while (newPoint <= 0) {
            digits = "0" + digits;
            newPoint++;
        }
        while (digits.length() < newPoint) {
            digits = digits + "0";
        }
        return sign + digits.substring(0, newPoint) + "." + digits.substring(newPoint);
    }

    /**
     * Takes a "CrazyNumber" and returns the String of decimal degrees cut to six places
     *
     * @param reading The "CrazyNumber" to be parsed for decimal degrees
     * @return A decimal degree String representation with 6 decimal places
     */
    public static String getDegreesDecimal(long reading) {
        // For example 75,050,000 / 6,000,000 = 12.5083333..., which is returned as "12.508333".
        return doubleToString((double) reading / (double) 6000000, 6);
    }

    // constants needed for UTM conversions:
    private static final double k0 = 0.9996;
    private static final double d2r = Math.PI / 180.0;
    private static final double r2d = 180.0 / Math.PI;
    private static final String UTM_ROW = "CDEFGHJKLMNPQRSTUVWX";

    /**
     * A single static cache entry is keyed on the exact crazy-number latitude and longitude, and a
     * match returns the same UTMCoordinates object.
     */
    private static UTMCoordinates geodeticToUTMCLDC(long inLatitude, long inLongitude, Datum datum) {
        UTMCoordinates coords;
        // see if we have a cached version:
        if ((cachedUTM != null) && (cachedUTMBasis != null) && (cachedUTMBasis.getLatitude() == inLatitude) && (cachedUTMBasis.getLongitude() == inLongitude)) {
            coords = cachedUTM;
        } else {
            double a = datum.getA();
            double e2 = datum.getE2();
            double eprime2 = datum.getEprime2();
            double aprime = datum.getAprime();
            double fprime = datum.getFprime();
            double gprime = datum.getGprime();
            double latitude = (double) inLatitude / (double) 6000000;
            double longitude = (double) inLongitude / (double) 6000000;
            double lat = latitude * d2r;
            double lon = longitude * d2r;
            // For example longitude -75 gives (186 - 75) / 6 = 18.5, which truncates to zone 18.
            // Longitude 180 would give 61, which wraps to 1.
            int Zone = (int) ((186.0 + longitude) / 6.0);
            if (Zone < 1) {
                Zone = 60;
            }
            if (Zone > 60) {
                Zone = 1;
            }
            // For example latitude 40 gives 120 / 8 = 15, which is 'T'. Latitudes beyond ±80 are
            // clamped to bands C and X.
            int Row = (int) ((80.0 + latitude) / 8.0);
            if (Row < 0) {
                Row = 0;
            }
            if (Row > 19) {
                Row = 19;
            }
            double sinlat = Math.sin(lat);
            double coslat = Math.cos(lat);
            double sinlatsquared = sinlat * sinlat;
            double coslatsquared = coslat * coslat;
            double sinlatcoslat = sinlat * coslat;
            double v1 = 1.0 + (e2 * sinlatsquared / 2.0) * (1.0 + 3.0 * (e2 * sinlatsquared) / 4.0);
            double nu = a * v1;
            double U = ((aprime * latitude) + ((fprime + gprime * sinlatsquared) * sinlatcoslat));
            // longitude difference to the zone's central meridian, in radians
            double k = (longitude - (double) Zone * 6.0 + 183.0) * d2r;
            double k2 = k * k;
            double Eprime = (coslatsquared * (2.0 + eprime2 * coslat * coslat) - 1.0) / 6.0;
            char UTM_Row = UTM_ROW.charAt(Row);
            // UTM Northern hemisphere offset:
            double N0_NH = 0.0;
            // UTM Southern hemisphere offset:
            double N0_SH = 10000000;
            // UTM Easting offset:
            double E0 = 500000;
            // The 10,000,000 m false northing is chosen by the sign of the latitude, not by the
            // band letter.
            double N0 = (lat < 0.0) ? N0_SH : N0_NH;
            double UTM_e = (((Eprime + k2 / 60.0) * k2 + 1.0) * (k * (coslat * (k0 * nu))) + E0);
            double UTM_n = ((U + ((k2 * (coslatsquared * 6.0 - 1.0) / 12.0 + 1.0) * (nu * sinlatcoslat * k2)) / 2.0) * k0 + N0);
            // Easting and northing are truncated to whole meters, and the grid zone reads like
            // "18T".
            coords = new UTMCoordinates(Long.toString((long) UTM_e), Long.toString((long) UTM_n), Integer.toString(Zone) + UTM_ROW.charAt(Row));
            // The cache is replaced only after the result has been computed.
            cachedUTMBasis = new LightweightPosition(inLatitude, inLongitude);
            cachedUTM = coords;
        }
        return coords;
    }

    /**
     * An empty grid zone, a grid zone with no digits, or non-numeric easting or northing throws
     * instead of returning false.
     */
    public static boolean validateUTM(UTMCoordinates coords) {
        String gridZone = coords.getGridZone();
        char Row = Character.toUpperCase(gridZone.charAt(gridZone.length() - 1));
        int Zone = Integer.parseInt(gridZone.substring(0, gridZone.length() - 1));
        long easting = Long.parseLong(coords.getEasting());
        long northing = Long.parseLong(coords.getNorthing());

        // A band letter is matched after upper-casing, so 'I', 'O' and letters outside C..X are
        // rejected.
        if ((Zone < 1) || (Zone > 60) || (UTM_ROW.indexOf(Row) < 0))
            return false;
        // Bands N through X are northern and allow northing 0..9,384,749; southern bands allow
        // 1,061,179..10,000,000.
        if (UTM_ROW.indexOf(Row) >= 10) {
            if ((northing < 0) || (northing > 9384749))
                return false;
        } else {
            if ((northing < 1061179) || (northing > 10000000))
                return false;
        }
        if ((easting < 110358) || (easting > 899640))
            return false;
        return true;
    }

    public static LightweightPosition UTMToGeodetic(UTMCoordinates coords, Datum datum) {
        return UTMToGeodeticCLDC(coords, datum);
    }

    /**
     * Converts a position in UTM to Geodetic coordinates.
     *
     * @param UTM   the UTM position to convert
     * @param datum the datum whose ellipsoid parameters are used
     * @return the geodetic position as "crazy numbers"
     */
    private static LightweightPosition UTMToGeodeticCLDC(UTMCoordinates UTM, Datum datum) {
        long easting = Long.parseLong(UTM.getEasting());
        long northing = Long.parseLong(UTM.getNorthing());
        String strGridZone = UTM.getGridZone();
        char Row = Character.toUpperCase(strGridZone.charAt(strGridZone.length() - 1));
        int Zone = Integer.parseInt(strGridZone.substring(0, strGridZone.length() - 1));
        final double a = datum.getA();
        final double e2 = datum.getE2();
        final double eprime2 = datum.getEprime2();
        final double r0 = datum.getR0();
        final double j1 = datum.getJ1prime();
        final double j2 = datum.getJ2prime();
        final double E0 = 500000.0;
        // southern-hemisphere rows carry a false northing
        final double N0_SH = 10000000.0;
        double Easting = (double) (easting - (long) E0);
        // Here the hemisphere is taken from the band letter, and bands C..M have the false
        // northing removed.
        double Northing = (UTM_ROW.indexOf(Row) < 10) ? (double) northing - N0_SH : (double) northing;
        double u = Northing / r0;
        double sinu = Math.sin(u);
        double cosu = Math.cos(u);
        // footprint latitude
        double uij1 = u + (j1 + j2 * (cosu * cosu)) * (sinu * cosu);
        double sinuij1 = Math.sin(uij1);
        double cosuij1 = Math.cos(uij1);
        double sinsquared = sinuij1 * sinuij1;
        double cossquared = cosuij1 * cosuij1;
        double sincos = sinuij1 * cosuij1;
        double t = e2 * sinsquared;
        double N1 = (t * (1.0 + 3.0 * t / 4.0) / 2.0 + 1.0) * a * k0;
        double D = Easting / (cosuij1 * N1);
        double D2 = D * D;
        double C1 = eprime2 * cossquared;
        double deltaLon = D * (1.0 - (2.0 - (1.0 - C1) * cossquared) * D2 / 6.0);
        double deltaLat = (((C1 + 2.0) * cossquared + 3.0) * D2 / 12.0 - 1.0) * ((1.0 + C1) * sincos * D2) / 2.0;

        double Latitude = deltaLat + uij1;
        double lat = Latitude * r2d;
        // The central meridian is 6 * Zone - 183 degrees, for example zone 18 gives -75.
        double Longitude = (6 * Zone - 183) * d2r + deltaLon;
        double lon = Longitude * r2d;
        // Degrees are converted back to crazy numbers, truncated toward zero.
        return new LightweightPosition((long) (lat * 6000000.0), (long) (lon * 6000000.0));
    }

    private static UTMCoordinates cachedUTM;
    private static LightweightPosition cachedUTMBasis;

    /**
     * All three values are kept as strings and have no setters.
     */
    public static class UTMCoordinates {
        private String easting;
        private String northing;
        private String gridZone;

        public UTMCoordinates(String easting, String northing, String gridZone) {
            this.easting = easting;
            this.northing = northing;
            this.gridZone = gridZone;
        }

        public String getEasting() {
            return easting;
        }

        public String getGridZone() {
            return gridZone;
        }

        public String getNorthing() {
            return northing;
        }

        @Override
        public String toString() {
            // Easting and northing are zero-padded to 7 digits, for example "18T 0500000E
            // 4427757N".
            return gridZone + " " + formatUTM(easting, 7) + "E " + formatUTM(northing, 7) + "N";
        }
    }

    /**
     * Left-pads with '0' up to the given number of digits; longer input is returned unchanged.
     */
    public static String formatUTM(String input, int digits) {
        String formatted = input;
        while (formatted.length() < digits) {
            formatted = "0" + formatted;
        }
        return formatted;
    }
}
