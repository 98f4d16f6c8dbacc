package com.welvavex.mobile.geodetic;

import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.legacy.GeoFunctions;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.MathUtil;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Vector;

/**
 * Class with helper methods to perform geodetic operations
 */
public class GeodeticUtil
{
    /**
     * Bearings in degrees clockwise from north. findPointAtDistanceFrom accepts only the four
     * cardinal values.
     */
    private static final String FORMAT_DEG_DEC = "%.6f";
    private static final String FORMAT_MIN_DEC = "%.3f";
    private static final String FORMAT_SEC = "%.1f";
    public static final int DIRECTION_NORTH = 0;
    public static final int DIRECTION_NORTHEAST = 45;
    public static final int DIRECTION_EAST = 90;
    public static final int DIRECTION_SOUTHEAST = 135;
    public static final int DIRECTION_SOUTH = 180;
    public static final int DIRECTION_SOUTHWEST = 225;
    public static final int DIRECTION_WEST = 270;
    public static final int DIRECTION_NORTHWEST = 315;
    /**
     * These are second-index slots in the arrays from formatGeodeticCoordinate. HEM, DEG, MIN and
     * SEC pick a component, while LAT and LON pick the row, so equal values here index different
     * dimensions.
     */
    public static final int POSITION_HEM = 0;
    public static final int POSITION_LAT = 0;
    public static final int POSITION_LON = 1;
    public static final int POSITION_MIN = 2;
    public static final int POSITION_SEC = 3;
    public static final int POSITION_DEG = 1;
    /**
     * These are slots in the single row returned for the UTM format; POSITION_UTM is that row.
     */
    public static final int POSITION_NORTHING = 0;
    public static final int POSITION_EASTING = 1;
    public static final int POSITION_GRIDZONE = 2;
    public static final int POSITION_UTM = 0;
    /**
     * Unit-system names are compared with equals. Any other value, null included, gets the english
     * units in the getUnitsFor methods.
     */
    public static final String metricSystem = "metric";
    public static final String englishSystem = "english";
    public static final String nauticalSystem = "nautical";
    /**
     * Unit labels come from resources. A lookup that returns the key wrapped in '#' falls back to
     * the fixed abbreviation. convert matches on these exact strings, so callers must pass these
     * constants rather than literals.
     */
    public static final String meters = ("#unitM#".equals(ResourceManager.getString("unitM"))) ? "m" : ResourceManager.getString("unitM");
    public static final String feet = ("#unitFt#".equals(ResourceManager.getString("unitFt"))) ? "ft" : ResourceManager.getString("unitFt");
    public static final String kilometers = ("#unitKm#".equals(ResourceManager.getString("unitKm"))) ? "km" : ResourceManager.getString("unitKm");
    public static final String miles = ("#unitMi#".equals(ResourceManager.getString("unitMi"))) ? "mi" : ResourceManager.getString("unitMi");
    public static final String nauticalMiles = "nm";
    public static final String kilometersPerHour = ("#unitKph#".equals(ResourceManager.getString("unitKph"))) ? "kph" : ResourceManager.getString("unitKph");
    public static final String milesPerHour = ("#unitMph#".equals(ResourceManager.getString("unitMph"))) ? "mph" : ResourceManager.getString("unitMph");
    public static final String knots = "kt";
    public static final String metersPerSecond = "m/s";
    
    /**
     * One-entry cache for geodeticToUTM, keyed on latitude, longitude and datum and shared by every
     * caller.
     */
    private static GeodeticCoordinate cachedUTMBasis = null;
    private static Datum cachedUTMDatum = null;
    private static UTMCoordinate cachedUTM = null;
    private static final double d2r = Math.PI / 180.0;
    private static final double r2d = 180.0 / Math.PI;
    private static final String UTM_ROW = "CDEFGHJKLMNPQRSTUVWX";
    /**
     * UTM scale factor on the central meridian.
     */
    private static final double k0 = 0.9996;
    
    public static long getDistance(GeodeticCoordinate c1, GeodeticCoordinate c2)
    {
        GeoFunctions.getGeoFunctions();
        return GeoFunctions.getDistance(c1.getLatitude(), c1.getLongitude(), c2.getLatitude(), c2.getLongitude());
    }
    
    public static double getAccurateDistance(GeodeticCoordinate c1, GeodeticCoordinate c2)
    {
        GeoFunctions.getGeoFunctions();
        return GeoFunctions.getAccurateDistance(c1.getLatitude(), c1.getLongitude(), c2.getLatitude(), c2.getLongitude());
    }

    public static void setInitialGeodeticCoordinate(GeodeticCoordinate gC) {
        GeoFunctions.getGeoFunctions().updateBasis(gC);
    }
    /**
     * Moves c by a distance in meters along one cardinal direction, using the per-degree scales
     * held by the GeoFunctions basis.
     */
    public static GeodeticCoordinate findPointAtDistanceFrom(GeodeticCoordinate c, double meters, int angle)
    {
        // With no basis yet, c becomes the basis. Otherwise the existing basis stays, and its
        // scale is used even when c is far from it.
        if(GeoFunctions.getGeoFunctions().getBasis() == null)
        {
            GeoFunctions.getGeoFunctions().updateBasis(c);
        }
        // Meters are divided by these scales to get a degree offset.
        double d_latitude = GeoFunctions.getGeoFunctions().d_latitude;
        double d_longitude = GeoFunctions.getGeoFunctions().d_longitude;
        GeodeticCoordinate pos = new GeodeticCoordinate();
        switch(angle)
        {
            case DIRECTION_NORTH:
            {
                pos.setLatitude(c.latitude + (meters / d_latitude));
                pos.setLongitude(c.longitude);
                break;
            }
            case DIRECTION_EAST:
            {
                pos.setLatitude(c.latitude);
                pos.setLongitude(c.longitude + (meters / d_longitude));
                break;
            }
            case DIRECTION_SOUTH:
            {
                pos.setLatitude(c.latitude - (meters / d_latitude));
                pos.setLongitude(c.longitude);
                break;
            }
            case DIRECTION_WEST:
            {
                pos.setLatitude(c.latitude);
                pos.setLongitude(c.longitude - (meters / d_longitude));
                break;
            }
            // Diagonal constants and any other angle yield null.
            default:
            {
                pos = null;
            }
        }
        return pos;
    }
    
    /**
     * Maps a bearing in whole degrees to one of eight labels. Each sector's upper bound is
     * inclusive, so 22 is N and 23 is NE. Values below 0 or above 360 match no branch and return
     * an empty string.
     */
    public static String getDirectionString(int travelDirection)
    {
        String direction = "";
        if ((travelDirection > 337 && travelDirection <= 360) ||
            (travelDirection >= 0 && travelDirection <= 22)) direction = "N";
        else if (travelDirection > 22 && travelDirection <= 67) direction = "NE";
        else if (travelDirection > 67 && travelDirection <= 112) direction = "E";
        else if (travelDirection > 112 && travelDirection <= 157) direction = "SE";
        else if (travelDirection > 157 && travelDirection <= 202) direction = "S";
        else if (travelDirection > 202 && travelDirection <= 247) direction = "SW";
        else if (travelDirection > 247 && travelDirection <= 292) direction = "W";
        else if (travelDirection > 292 && travelDirection <= 337) direction = "NW";
        return direction;
    }
    
    /**
     * Find the Travel Direction between two
     * GPS locations and provide a corresponding
     * directional string
     * @param c1 First Location
     * @param c2 Second Location (destination)
     * @return Directional String
     */
    public static String findDirectionString(GeodeticCoordinate c1, GeodeticCoordinate c2)
    {
        String dir;

        int intera = (int)GeoFunctions.findTc(c1.getLatitude(), c1.getLongitude(), c2.getLatitude(), c2.getLongitude());

        // Adding 720 before the modulo maps courses down to -720 into 0..359. For example, -30
        // becomes 690, then 330, which is NW.
        intera += 720;
        intera %= 360;

        // intera is whole degrees, so < 22.5 means up to 22. Values of 338 and above fall through
        // to N.
        if (intera < 22.5)
            dir = "N";
        else if (intera < 67.5)
            dir = "NE";
        else if (intera < 112.5)
            dir = "E";
        else if (intera < 157.5)
            dir = "SE";
        else if (intera < 202.5)
            dir = "S";
        else if (intera < 247.5)
            dir = "SW";
        else if (intera < 292.5)
            dir = "W";
        else if (intera < 337.5)
            dir = "NW";
        else
            dir = "N";

        return dir;
    }
    
    /**
     * The course is returned as findTc gives it, without the normalisation that
     * findDirectionString applies.
     */
    public static double findTC(GeodeticCoordinate c1, GeodeticCoordinate c2)
    {
        return GeoFunctions.findTc(c1.getLatitude(), c1.getLongitude(), c2.getLatitude(), c2.getLongitude());
    }
    
    
    /**
     * Return a string representing the units to use (based on the user's
     * measurement system) for measuring long distances in the product,
     * such as the distance between two GPS points.
     *
     * @return a string indicating the units to use for Long Distances based on
     * the unit system (metric, nautical, english)
     */
    public static String getUnitsForLongDistance(String unitSystem)
    {
        // Anything but metric or nautical, null included, gets miles.
        String units = metricSystem.equals(unitSystem) ? kilometers : nauticalSystem.equals(unitSystem) ? nauticalMiles : miles;

        return units;
    }

    /**
     * Return a string representing the units of altitude to use (based on the
     * user's measurement system) for measuring altitude in the product.
     *
     * @return a string indicating the units of altitude to use based on the
     * Unit system (metric, nautical, english)
     */
    public static String getUnitsForAltitude(String unitSystem)
    {
        // Nautical uses feet for altitude, as english does.
        String units = (metricSystem.equals(unitSystem)) ? meters : feet;

        return units;
    }

    /**
     * Return a string representing the units of speed to use (based on the
     * user's measurement system) for measuring speed in the product.
     *
     * @return a string indicating the units of speed to use based on the
     * Unit system (metric, nautical, english)
     */
    public static String getUnitsForSpeed(String unitSystem)
    {
        // Anything but metric or nautical gets miles per hour.
        String units = metricSystem.equals(unitSystem) ? kilometersPerHour : nauticalSystem.equals(unitSystem) ? knots : milesPerHour;

        return units;
    }

    /**
     * Convert a value from one unit to another unit.
     *
     * Only the unit combinations handled below are supported; any other
     * combination throws an {@link IllegalArgumentException}.
     *
     * @param input An input value you want a converted value for.
     * @param fromUnits The unit to use as the base for the conversion.
     * @param toUnits The unit you want the output measured in.
     * @return the converted value
     */
    public static double convert(double input, String fromUnits, String toUnits)
    {
        double value = input;
        // Equal unit strings return the input unchanged, even for a unit that has no case below,
        // so no exception is thrown then.
        if (!toUnits.equals(fromUnits))
        {

            // Only these directed pairs exist; for instance feet to miles, or knots to anything,
            // throws. Only meters convert to nautical miles.
            if (fromUnits.equals(meters) && toUnits.equals(feet))
            {
                // From Meters to Feet
                value = input * 3.28083990;
            }
            else if (fromUnits.equals(feet) && toUnits.equals(meters))
            {
                // From Feet to Meters
                value = input * 0.30480000;
            }
            else if (fromUnits.equals(kilometers) && toUnits.equals(meters))
            {
                // From Kilometers to Meters
                value = input * 1000.000000;
            }
            else if (fromUnits.equals(kilometers) && toUnits.equals(miles))
            {
                // From Kilometers to Miles
                value = input * 0.621371192;
            }
            else if (fromUnits.equals(miles) && toUnits.equals(meters))
            {
                // From Miles to Meters
                value = input * 1609.3440000;
            }
            else if (fromUnits.equals(miles) && toUnits.equals(kilometers))
            {
                // From Miles to Kilometers
                value = input * 1.6093440000;
            }

            else if (fromUnits.equals(meters) && toUnits.equals(miles))
            {
                // From Meters to Miles
                value = input * 0.000621371192;
            }

            else if (fromUnits.equals(meters) && toUnits.equals(kilometers))
            {
                // From Meters to Kilometers
                value = input * 0.001;
            }
            else if (fromUnits.equals(meters) && toUnits.equals(nauticalMiles))
            {
                // From Meters to Nautical Miles
                value = input * 0.000539956803;
            }
            else if (fromUnits.equals(kilometersPerHour) && toUnits.equals(milesPerHour))
            {
                // From Kilometers per hour to Miles per hour
                value = input * 0.621371192;
            }
            else if (fromUnits.equals(kilometersPerHour) && toUnits.equals(knots))
            {
                // From Kilometers per hour to Knots
                value = input * 0.539956803;
            }
            else if (fromUnits.equals(milesPerHour) && toUnits.equals(kilometersPerHour))
            {
                // From Miles per hour to Kilometers per hour
                value = input * 1.609344;
            }
            else
            {
                // unit combination not supported
                throw new IllegalArgumentException("The conversion requested is not implemented in GeodeticUtil.convert");
            }
        }

        return value;
    }

    /**
     * Converts a distance value to the distance that will be displayed to the
     * user. Depending on the magnitude of the distance in meters, the value
     * will be converted to a larger or smaller unit to make the display more
     * understandable.
     *
     * @param inputMeters the value in meters that will be converted to the
     * string to be displayed to the user.
     * @param appendUnits true if the units should be appended to the string to
     * be displayed.
     * @return the string that should be displayed in the gui to represent the
     * distance. (ex: 100 feet -> "100 ft")
     */
    public static String getDisplayDistance(double inputMeters, boolean appendUnits, String toUnitSystem)
    {
        // toUnitSystem must be metric, english or nautical. Any other value leaves units null, and
        // convert then throws a NullPointerException on toUnits.
        String units = null;
        int precision = 0;
        if (metricSystem.equals(toUnitSystem))
        {
            // Metric bands: 100 km and over shows whole km, 10 to 100 km one decimal, 500 m to 10
            // km two decimals, and below that whole meters. For example, 12345 m gives "12.3 km".
            if (inputMeters >= 1E5)
            {
                // distance is 100 km or more
                units = kilometers;
                precision = 0;
            }
            else if (inputMeters >= 1E4)
            {
                // distance between 10 and 100 km
                units = kilometers;
                precision = 1;
            }
            else if (inputMeters >= 5E2)
            {
                // distance between 500 m (0.5km) and 10 km
                units = kilometers;
                precision = 2;
            }
            else
            {
                // distance between 0 and 500 m
                units = meters;
                precision = 0;
            }
        }
        else if (englishSystem.equals(toUnitSystem))
        {
            // Thresholds are 100, 10 and 0.1 miles expressed in meters. Shorter distances show in
            // whole feet.
            if (inputMeters >= 160934.4)
            {
                // distance is 100 mi or more
                units = miles;
                precision = 0;
            }
            else if (inputMeters >= 16093.44)
            {
                // distance between 10 and 100 mi
                units = miles;
                precision = 1;
            }
            else if (inputMeters >= 160.9344)
            {
                // distance between 0.1 and 10 mi
                units = miles;
                precision = 2;
            }
            else
            {
                // distance below 0.1 mi, display value in feet
                units = feet;
                precision = 0;
            }
        }
        else if (nauticalSystem.equals(toUnitSystem))
        {
            // Thresholds in meters use 1852 per nautical mile. The lowest test is strict, unlike
            // the metric and english ones, so exactly 926 m still shows in feet.
            if (inputMeters >= 1852 * 100)
            {
                units = nauticalMiles;
                precision = 0;
            }
            else if (inputMeters >= 1852 * 10)
            {
                units = nauticalMiles;
                precision = 1;
            }
            else if (inputMeters > 1852 * 0.5)
            {
                units = nauticalMiles;
                precision = 2;
            }
            else
            {
                units = feet;
                precision = 0;
            }
        }
        return getConversionDisplay(inputMeters, appendUnits, meters, units, precision);
    }

    /**
     * Convert a value from one unit to another unit, but return a string which
     * includes the units text.
     *
     * The supported conversions are those of {@link #convert}.
     *
     * @param input An input value you want a converted value for.
     * @param fromUnits The unit to use as the base for the conversion.
     * @param toUnits The unit you want the output measured in.
     * @param numberOfDecimals The number of numbers after a decimal point, to display
     * in the returned string.
     * @return a string displaying the value in the toUnits unit type.
     */
    public static String getConversionDisplay(double input, boolean appendUnits, String fromUnits, String toUnits, int numberOfDecimals)
    {
        // Throws IllegalArgumentException for any unit pair that convert does not handle.
        double convertedValue = convert(input, fromUnits, toUnits);

        // NaN shows as 0.
        if (Double.isNaN(convertedValue))
        {
            convertedValue = 0.0;
        }

        // The decimal string is cut, not rounded: 1.2378 with two decimals gives "1.23". With zero
        // decimals the point is dropped too, so 499.9 shows as "499".
        String value = BigDecimal.valueOf(convertedValue).toPlainString();
        int decimalIdx = value.indexOf(".");
        int endIdx = value.length();
        if (decimalIdx >= 0)
        {
            if (numberOfDecimals > 0)
            {
                endIdx = decimalIdx + 1 + numberOfDecimals;
            }
            else
            {
                endIdx = decimalIdx;
            }
        }

        // Keeps the cut inside the string when fewer decimals exist than requested; for example,
        // "2.5" with three decimals stays "2.5".
        if (endIdx > value.length())
        {
            endIdx = value.length();
        }
        return appendUnits ? value.substring(0, endIdx) + " " + toUnits : value.substring(0, endIdx);
    }

    /**
     * Take a {@link GeodeticCoordinate}, its associated {@link Datum} and
     * format the position as a two-dimensional String array.
     * <p>
     * <u><b>DEG_MIN_SEC:</b></u><br>
     * &nbsp;
     * return[0][0] lat_hem&nbsp;&nbsp;&nbsp;return[1][0] lon_hem<br/>
     * &nbsp;&nbsp;&nbsp;&nbsp;[0][1] lat_deg&nbsp;&nbsp;&nbsp;&nbsp;[1][1]
     * lon_deg<br/>
     * &nbsp;&nbsp;&nbsp;&nbsp;[0][2] lat_min&nbsp;&nbsp;&nbsp;&nbsp;[1][2]
     * lon_min<br/>
     * &nbsp;&nbsp;&nbsp;&nbsp;[0][3] lat_sec&nbsp;&nbsp;&nbsp;&nbsp;[1][3]
     * lon_sec<br>
     * <u><b>DEG_MIN_DEC:</b></u><br>
     * <p>
     * return[0][0] lat_hem&nbsp;&nbsp;&nbsp;return[1][0] lon_hem<br/>
     * &nbsp;&nbsp;&nbsp;&nbsp;[0][1] lat_deg&nbsp;&nbsp;&nbsp;&nbsp;[1][1]
     * lon_deg<br/>
     * &nbsp;&nbsp;&nbsp;&nbsp;[0][2]
     * lat_minDec&nbsp;&nbsp;&nbsp;&nbsp;[1][2] lon_minDec<br>
     * <u><b>DEG_DEC:</b></u><br>
     * <p>
     * return[0][0] lat_hem&nbsp;&nbsp;&nbsp;[1][0] lon_hem<br/>
     * &nbsp;&nbsp;&nbsp;&nbsp;[0][1] latDec&nbsp;&nbsp;&nbsp;&nbsp;[1][1]
     * lonDec<br>
     * <p>
     *
     * @param point the {@link GeodeticCoordinate} to be formatted.
     * @param positionFormat the format for the position string (to be used to
     * describe the {@link GeodeticCoordinate} as described above.
     * @param datum the {@link Datum} that the {@link GeodeticCoordinate} is in.
     *
     * <br>
     *
     * @return the two-dimensional {@link String} array representing the
     * formatted {@link GeodeticCoordinate}
     */
    public static String[][] formatGeodeticCoordinate(GeodeticCoordinate point, int positionFormat, Datum datum)
    {
        // A positionFormat outside 0 to 3 leaves result null.
        String[][] result = null;

        // For processing, get the signed latitude and longitude
        double latitude_signed = 0;
        double longitude_signed = 0;

        // Format 3 passes the unshifted coordinates and the datum to geodeticToUTM. The other
        // formats are shifted from WGS84 to the datum first.
        if (positionFormat != 3)
        {
            // GeoShift to the displayed datum, if not performing the UTM coordinate conversion.
            point = Datum.shiftDatums(Datum.WGS84, datum, point);
        }

        latitude_signed = point.getLatitude();
        longitude_signed = point.getLongitude();

        // Determine the hemispheres
        String latHem;

        // Zero counts as north, and below as east.
        if (latitude_signed >= 0)
        {
            latHem = "N";
        }
        else
        {
            latHem = "S";
        }

        String lonHem;

        if (longitude_signed >= 0)
        {
            lonHem = "E";
        }
        else
        {
            lonHem = "W";
        }

        // Strip out the sign and convert both coordinates to absolute values
        double latitude = Math.abs(latitude_signed);
        double longitude = Math.abs(longitude_signed);

        double dL, mL, sL;

        // Break down the latitude to the integer degrees and then
        // figure out the remaining minutes and seconds.
        dL = Math.floor(latitude);
        mL = (latitude - Math.floor(latitude)) * 60;
        sL = (mL - Math.floor(mL)) * 60;

        // The decimal-degree form is rounded to six places.
        String latDegDec = String.valueOf(MathUtil.round(latitude, 6));
        String latDeg = String.valueOf((int) dL);
        String latMinDec = String.valueOf(mL);
        String latMin = String.valueOf(( int) Math.floor(mL));
        String latSec = String.valueOf(sL);

        // Break down the longitude to the integer degrees and then
        // figure out the remaining minutes and seconds.
        dL = Math.floor(longitude);
        mL = (longitude - Math.floor(longitude)) * 60;
        sL = (mL - Math.floor(mL)) * 60;

        String lonDegDec = String.valueOf(MathUtil.round(longitude, 6));
        String lonDeg = String.valueOf(( int) dL);
        String lonMinDec = String.valueOf(mL);
        mL = Math.floor(mL);
        String lonMin = String.valueOf(( int) mL);
        String lonSec = String.valueOf(sL);

        // Store results in the result array
        switch (positionFormat)
        {
            // Format 0: hemisphere and decimal degrees.
            case 0:
            {
                result = new String[2][2];
                result[0][POSITION_HEM] = latHem;
                result[0][POSITION_DEG] = latDegDec;
                result[1][POSITION_HEM] = lonHem;
                result[1][POSITION_DEG] = lonDegDec;
                break;
            }
            // Format 1: whole degrees and decimal minutes.
            case 1:
            {
                result = new String[2][3];
                result[0][POSITION_HEM] = latHem;
                result[0][POSITION_DEG] = latDeg;
                result[0][POSITION_MIN] = latMinDec;
                result[1][POSITION_HEM] = lonHem;
                result[1][POSITION_DEG] = lonDeg;
                result[1][POSITION_MIN] = lonMinDec;
                break;
            }
            // Format 2: whole degrees, whole minutes and decimal seconds.
            case 2:
            {
                result = new String[2][4];
                result[0][POSITION_HEM] = latHem;
                result[0][POSITION_DEG] = latDeg;
                result[0][POSITION_MIN] = latMin;
                result[0][POSITION_SEC] = latSec;
                result[1][POSITION_HEM] = lonHem;
                result[1][POSITION_DEG] = lonDeg;
                result[1][POSITION_MIN] = lonMin;
                result[1][POSITION_SEC] = lonSec;
                break;
            }
            // Format 3: one row of northing, easting and zone, computed from the signed values.
            case 3:
            {
                result = new String[1][3];
                UTMCoordinate utmCoords = GeodeticUtil.geodeticToUTM(latitude_signed, longitude_signed, datum);
                result[0][POSITION_NORTHING] = utmCoords.getNorthing();
                result[0][POSITION_EASTING] = utmCoords.getEasting();
                result[0][POSITION_GRIDZONE] = utmCoords.getGridZone();
                break;
            }
        }

        // Return the result array
        return result;
    }

    /**
     * Take a geodetic position and its associated {@link Datum} and
     * convert it to a {@link UTMCoordinate} (northing, easting and grid zone).
     * The last conversion is cached and reused for the same coordinates.
     *
     * @param dLatitude latitude in decimal degrees
     * @param dLongitude longitude in decimal degrees
     * @param datum the {@link Datum} that the coordinates are in
     *
     * @return {@link UTMCoordinate} object
     */
    public static UTMCoordinate geodeticToUTM(double dLatitude, double dLongitude, Datum datum)
    {
        UTMCoordinate coords;

        // The previous result is reused only for exactly equal doubles and the same datum.
        if (cachedUTM == null || cachedUTMBasis == null || cachedUTMBasis.getLatitude() != dLatitude ||
                cachedUTMBasis.getLongitude() != dLongitude || cachedUTMDatum != datum)
        {
            char gridRow;
            int gridColumn;
            double rLatitude = dLatitude * d2r;

            // There is a grid column (zone) for each group of 6 degrees of longitude.
            int col = (int) (dLongitude + 186) / 6;
            if (col < 1)
            {
                col = 60;
            }
            else if (col > 60)
            {
                col = 1;
            }

            // One row letter per 8 degrees of latitude, clamped to the valid rows.
            int row = (int) (dLatitude + 80) / 8;
            if (row < 0)
            {
                row = 0;
            }
            else if (row > 19)
            {
                row = 19;
            }

            double a = datum.getA();
            double e2 = datum.getE2();
            double ePrime2 = datum.getEprime2();
            double Aprime = datum.getAprime();
            double Fprime = datum.getFprime();
            double Gprime = datum.getGprime();

            double nu, S, t, dLon, dLon2, c2;
            double easting, northing;
            double sinlat = Math.sin(rLatitude);
            double coslat = Math.cos(rLatitude);
            double sinlatsinlat = sinlat * sinlat;
            double coslatcoslat = coslat * coslat;
            double sinlatcoslat = sinlat * coslat;

            t = e2 * sinlatsinlat;
            // Second-order series for a/sqrt(1 - t): a(1 + t/2 + 3t²/8).
            nu = a * (t * (1.0 + 3.0 * t / 4.0) / 2.0 + 1.0);
            // Aprime multiplies latitude in degrees, unlike the trig terms, which use radians.
            S = Aprime * dLatitude + (Fprime + Gprime * sinlatsinlat) * sinlatcoslat;

            // Longitude offset from the central meridian of the zone, in radians
            dLon = (dLongitude - col * 6 + 183.0) * d2r;
            dLon2 = dLon * dLon;

            c2 = (coslat * coslat * (ePrime2 * coslat * coslat + 2.0) - 1.0) / 6.0;

            // The 500000 m false easting keeps eastings positive west of the central meridian.
            easting = ((c2 + dLon2 / 60.0) * dLon2 + 1.0) * (dLon * (k0 * nu * coslat)) + 500000.0;

            northing = (S + nu * sinlatcoslat * dLon2 * (1.0 + (coslatcoslat * 6.0 - 1.0) * dLon2 / 12.0) / 2.0) * k0;

            // Southern latitudes get a 10,000,000 m false northing. UTMToGeodetic removes it by
            // row letter, not by sign.
            if (rLatitude < 0.0)
            {
                northing += 1.e7;
            }

            gridRow = UTM_ROW.charAt(row);
            gridColumn = col;

            // Casting to long truncates toward zero, giving whole meters.
            coords = new UTMCoordinate(Long.toString((long) easting), Long.toString((long) northing),
                    Integer.toString(gridColumn) + gridRow);

            // The cache is refreshed only on a miss.
            cachedUTMBasis = new GeodeticCoordinate(dLatitude, dLongitude);
            cachedUTMDatum = datum;

            cachedUTM = coords;
        }
        else
        {
            coords = cachedUTM;
        }

        return coords;
    }

    /**
     * Take a {@link UTMCoordinate} and its associated {@link Datum} and format
     * the position as a {@link GeodeticCoordinate}.
     * <p>
     * <u><b>UTM:</b></u><br>
     * <p> northing<br/> easting<br/> gridZone<br/>
     * <p>
     *
     * @param coords the {@link UTMCoordinate} object with data to convert.
     * @param datum the {@link Datum} that the coordinates are to be returned
     * in.
     *
     * <p>
     * <br>
     *
     * @return {@link GeodeticCoordinate} object.
     */
    public static GeodeticCoordinate UTMToGeodetic(UTMCoordinate coords, Datum datum)
    {
        // Easting and northing must parse as long, and the zone must be digits followed by one row
        // letter; otherwise parsing throws.
        long easting = Long.parseLong(coords.getEasting());
        long northing = Long.parseLong(coords.getNorthing());

        String gridZone = coords.getGridZone();
        char gridRow = Character.toUpperCase(gridZone.charAt(gridZone.length() - 1));
        int gridColumn = Integer.parseInt(gridZone.substring(0, gridZone.length() - 1));

        double eastingOffset = (double) (easting - 500000);
        double northingOffset = (double) northing;

        // Rows below the equator use a false northing
        if (UTM_ROW.indexOf(gridRow) < 10)
        {
            // A letter not in UTM_ROW gives index -1 and is also treated as southern.
            northingOffset -= 1.e7;
        }

        double semiMajor = datum.getA();
        double eccSquared = datum.getE2(); // eccentricity squared
        double eccPrimeSquared = datum.getEprime2();

        double R0, J1, J2, mu, sinmu, cosmu, sinmucosmu, cosmucosmu, fplat,
                sinlat, coslat, sinlatsinlat, coslatcoslat, sinlatcoslat,
                t, nu, q, q2, n2, deltaLat, deltaLon, latitude, longitude;
        R0 = datum.getR0();
        J1 = datum.getJ1prime();
        J2 = datum.getJ2prime();

        // R0 turns the northing offset into the angle mu, in radians.
        mu = northingOffset / R0;

        sinmu = Math.sin(mu);
        cosmu = Math.cos(mu);
        sinmucosmu = sinmu * cosmu;
        cosmucosmu = cosmu * cosmu;

        // Footpoint latitude
        fplat = mu + (J1 + J2 * cosmucosmu) * sinmucosmu;

        sinlat = Math.sin(fplat);
        coslat = Math.cos(fplat);
        sinlatsinlat = sinlat * sinlat;
        coslatcoslat = coslat * coslat;
        sinlatcoslat = sinlat * coslat;

        t = eccSquared * sinlatsinlat;
        nu = (t * (1 + 3 * t / 4) / 2 + 1) * semiMajor;

        // This mirrors the forward formula, where easting is dLon*k0*nu*cos(lat); q inverts that
        // first-order term.
        nu *= k0;

        q = eastingOffset / (nu * coslat);
        q2 = q * q;
        n2 = eccPrimeSquared * coslatcoslat;

        deltaLon = q * (1 - (2 - (1 - n2) * coslatcoslat) * q2 / 6);
        deltaLat = fplat + (((n2 + 2) * coslatcoslat + 3) * q2 / 12 - 1) * ((1 + n2) * sinlatcoslat * q2) / 2;
        latitude = deltaLat * r2d;
        // The offset is added back to the zone's central meridian, col*6 - 183 degrees.
        longitude = ((gridColumn * 6 - 183) * d2r + deltaLon) * r2d;

        return new GeodeticCoordinate(latitude, longitude);
    }

    /**
     * Validation for UTM Coordinates
     *
     * @param coords UTMCoordinate object to validate
     *
     * @return boolean of whether or not the object is valid
     */
    public static boolean validateUTM(UTMCoordinate coords)
    {
        // Ranges are inclusive: column 1 to 60, and a letter from UTM_ROW. Easting must be 110358
        // to 899640. Northing must be 0 to 9384749 in rows N to X, or 1061179 to 10000000 in rows
        // C to M. Malformed numbers throw rather than return false.
        boolean valid = false;

        String gridZone = coords.getGridZone();
        char row = Character.toUpperCase(gridZone.charAt(gridZone.length() - 1));
        int column = Integer.parseInt(gridZone.substring(0, gridZone.length() - 1));

        long easting = Long.parseLong(coords.getEasting());
        long northing = Long.parseLong(coords.getNorthing());

        if ((column >= 1 && column <= 60) && (UTM_ROW.indexOf(row) >= 0))
        {
            valid = true;
            if (UTM_ROW.indexOf(row) >= 10)
            {
                if ((northing < 0) || (northing > 9384749))
                {
                    valid = false;
                }
            }
            else
            {
                if ((northing < 1061179) || (northing > 10000000))
                {
                    valid = false;
                }
            }

            if ((easting < 110358) || (easting > 899640))
            {
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Returns the index of the closest point in a vector to the specified
     * point.
     *
     * @param points Vector of points with which to compare the specified
     * point
     *
     * @param currentPoint the point to compare against
     *
     * @return the int index of the closest point, or -1 if none.
     */
    public static int findClosestPosition(Vector points, GpsFixData currentPoint)
    {
        // Returns -1 for a null currentPoint or an empty vector.
        int index = -1;
        if (currentPoint != null)
        {
            long d;

            // -1 marks that no candidate has been seen yet.
            long minMeters = -1;

            for ( int i = 0; i < points.size(); i++)
            {
                // Every element must be a GpsFixData, or the cast throws.
                GpsFixData thisPoint = (GpsFixData) points.elementAt(i);

                d = getDistance(currentPoint, thisPoint);

                if (minMeters == -1)
                {
                    minMeters = d;
                    index = i;
                }
                else
                {
                    // The strict comparison keeps the first of equally distant points.
                    if (d < minMeters)
                    {
                        minMeters = d;
                        index = i;
                    }
                }
            }
        }
        
        return index;
    }
}
