package com.welvavex.mobile.gps;

import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.TextUtil;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Various functions to handle NMEA sentences
 */
public class NMEAUtil {

    //VTG sentence fields numbering
    private static final int VTG_ID = 0;
    private static final int VTG_TRUE_COURSE = 1;
    private static final int VTG_TRUE_COURSE_INDICATOR = 2;
    private static final int VTG_MAGNETIC_COURSE = 3;
    private static final int VTG_MAGNETIC_COURSE_INDICATOR = 4;
    private static final int VTG_SPEED_KNOTS = 5;
    private static final int VTG_SPEED_KNOTS_INDICATOR = 6;
    private static final int VTG_SPEED_KMH = 7;
    private static final int VTG_SPEED_KMH_INDICATOR = 8;

    //GGA sentence fields numbering
    private static final int GGA_ID = 0;
    private static final int GGA_TIMESTAMP = 1;
    private static final int GGA_LATITUDE = 2;
    private static final int GGA_LATITUDE_DIRECTION = 3;
    private static final int GGA_LONGITUDE = 4;
    private static final int GGA_LONGITUDE_DIRECTION = 5;
    private static final int GGA_QUALITY = 6;
    private static final int GGA_NUMSATS = 7;
    private static final int GGA_DILUTION = 8;
    private static final int GGA_ALTITUDE = 9;
    private static final int GGA_ALTITUDE_UNITS = 10;
    private static final int GGA_SEPARATION = 11;
    private static final int GGA_SEPARATION_UNITS = 12;
    private static final int GGA_DIFFERENTIAL_AGE = 13;
    private static final int GGA_DIFFERENTIAL_STATION = 14;

    //RMC sentence fields numbering
    private static final int RMC_ID = 0;
    private static final int RMC_TIMESTAMP = 1;
    private static final int RMC_STATUS = 2;
    private static final int RMC_LATITUDE = 3;
    private static final int RMC_LATITUDE_DIRECTION = 4;
    private static final int RMC_LONGITUDE = 5;
    private static final int RMC_LONGITUDE_DIRECTION = 6;
    private static final int RMC_SPEED_KNOTS = 7;
    private static final int RMC_TRUE_COURSE = 8;
    private static final int RMC_DATE = 9;
    private static final int RMC_MAGNETIC_VARIATION = 10;
    private static final int RMC_MAGNETIC_VARIATION_DIRECTION = 11;


    /**
     * Maps the three-letter sentence ID to its field names. Index i of each array names field i of
     * the comma-split sentence, and parseNMEA only produces keys listed here.
     */
    private static Hashtable nmeaMetaData = new Hashtable();
	static {
		// NB: The parameter keys must be listed in the same order as in the NMEA.
        nmeaMetaData.put("VTG", new String[] {
				"ID",
				"TRUE_COURSE",
				"TRUE_COURSE_INDICATOR",
				"MAGNETIC_COURSE",
				"MAGNETIC_COURSE_INDICATOR",
				"SPEED_KNOTS",
				"SPEED_KNOTS_INDICATOR",
				"SPEED_KMH",
				"SPEED_KMH_INDICATOR",
				});
        nmeaMetaData.put("GGA",  new String[] {
                "ID",
                "TIMESTAMP",
                "LATITUDE",
                "LATITUDE_DIRECTION",
                "LONGITUDE",
                "LONGITUDE_DIRECTION",
                "QUALITY",
                "NUMSATS",
                "DILUTION",
                "ALTITUDE",
                "ALTITUDE_UNITS",
                "SEPARATION",
                "SEPARATION_UNITS",
                "DIFFERENTIAL_AGE",
                "DIFFERENTIAL_STATION"
        });
		nmeaMetaData.put("RMC", new String[] {
				"ID",
				"TIMESTAMP",
				"STATUS",
                "LATITUDE",
                "LATITUDE_DIRECTION",
                "LONGITUDE",
                "LONGITUDE_DIRECTION",
				"SPEED_KNOTS",
				"TRUE_COURSE",
				"DATE",
				"MAGNETIC_VARIATION",
		});
	}

    /**
     * REturns true if this is a full NMEA string with start and end characters. This does
     * not mean that is is a valid sentence, just that it is in a complete sentence format
	 * @param nmea The NMEA sentence to evaluate.
	 * @return true if this is a full NMEA string with end characters
	 */
    public static boolean isFullNMEAString(String nmea) {
        // Requires a non-null string. A sentence ending in "\r\n" passes because it still ends
        // with "\n". One ending only in "\r" does not pass.
        return nmea.startsWith("$") && nmea.endsWith("\n");
    }


    /**
	 * Returns true if the provided sentence is of the provided type.
	 * @param nmea The NMEA sentence to evaluate.
	 * @param type The type of NMEA sentence.
	 * @return true if the provided sentence is of the provided type.
	 */
	public static boolean IsOfType(String nmea, String type) {
		// indexOf finds the first match only. For example, "$GPGGA,..." with "GGA" gives 3 and so
		// returns true.
		return nmea.indexOf(type) == 3; // The type starts after the $ and the two talker characters.
	}


	/**
	 * Parse a NMEA sentence and provide a Hashtable of parameter keys and values.
	 * @param nmea The NMEA sentence.
	 * @return Hashtable of parameter keys and values.
	 */
	public static Hashtable parseNMEA(String nmea) {
		// Stays null when the first field has three characters or fewer, or when its ID is not in
		// nmeaMetaData.
		Hashtable result = null;
		Vector nmeaParts = TextUtil.split(nmea, ",");
		// First entry is always the ID. We use this to find to hashtable of NMEA keys from the meta data.
		if (nmeaParts.size() > 0 && ((String)nmeaParts.elementAt(0)).length() > 3) {
			// if first part exists and is over 3 characters long
			String id = ((String)nmeaParts.elementAt(0)).substring(3); // We just want the last three characters of the ID, which is the ID.
			if (nmeaMetaData.get(id) != null)
            {
                result = new Hashtable();
                String[] parameterKeys = (String[])nmeaMetaData.get(id);
                result.put("ID", id);
                // Starts at 1 because slot 0 is stored under "ID" as the short ID, not as the raw
                // first field.
                for (int i = 1; i < parameterKeys.length; i++)
                {
                    String value = null;
                    if (nmeaParts.size() > i)
                    {
                        value = (String)nmeaParts.elementAt(i);
                    }
                    result.put(parameterKeys[i], value);
                }
            }
		}
		return result;
	}

    /**
     * Parse a VTG and a GGA NMEA sentence and return GpsFixData
     * @param gga the GGA sentence
     * @param vtg the VTG sentence
     * @return a GpsFixData object
     */
    public static GpsFixData parsePositionNMEA(final String gga, final String vtg) {

        // Defaults used when a field is missing or unparsable. A value of -1 marks alt, heading,
        // quality and numsats as absent. Lat and lon fall back to 0.
        double lat = 0;
        double lon = 0;
        int alt = -1;
        int heading = -1;
        double speed = 0d;
        short quality = -1;
        int numsats = -1;
        boolean hasSpeed = false;

        GpsFixData fix;

        // VTG is only read inside this branch, so a null GGA gives BAD_FIX even when a VTG is
        // supplied.
        if (gga != null)
        {
            Vector gga_split = TextUtil.split(gga, ",");

            // If the ID does not end in GGA, quality stays -1 and the result below is BAD_FIX.
            if (((String)gga_split.elementAt(GGA_ID)).endsWith("GGA"))
            {
                String latString = (String)gga_split.elementAt(GGA_LATITUDE);  // ddmm.mmmm
                String latDir = (String)gga_split.elementAt(GGA_LATITUDE_DIRECTION);  // N or S

                try {
                    // For example, "4807.038" gives 48 + 7.038/60 = 48.1173. An empty field throws
                    // here, and lat stays 0.
                    String value = latString.substring(0,2); // whole degrees
                    lat = Double.parseDouble(value);
                    value = latString.substring(2); // minutes
                    lat += (Double.parseDouble(value) / 60);
                    if (latDir.equals("S") || latDir.equals("s"))
                    {
                        lat = -lat;
                    }
                } catch (Exception e) {
                }

                // Longitude has three digits for the whole degrees
                String lonString = (String)gga_split.elementAt(GGA_LONGITUDE); // dddmm.mmmm
                String lonDir = (String)gga_split.elementAt(GGA_LONGITUDE_DIRECTION); // E or W

                try {
                    // For example, "01131.000" gives 11 + 31/60 = 11.5167.
                    String value = lonString.substring(0,3); // whole degrees
                    lon = Double.parseDouble(value);
                    value = lonString.substring(3); // minutes
                    lon += (Double.parseDouble(value) / 60);
                    if (lonDir.equals("W") || lonDir.equals("w"))
                    {
                        lon = -lon;
                    }
                } catch (Exception e) {
                }


                // Only NumberFormatException is caught. Both -1 and 0 lead to BAD_FIX below, since
                // GGA quality 0 means no fix.
                try {
                    quality = Short.parseShort((String)gga_split.elementAt(GGA_QUALITY));
                }
                catch (NumberFormatException nfe)
                {
                    quality = -1;		//Invalid data
                }

                try {
                    // A value of -1 here also sets the hasSatCount flag passed to create to false.
                    numsats = Integer.parseInt((String)gga_split.elementAt(GGA_NUMSATS));
                }
                catch (NumberFormatException nfe)
                {
                    numsats = -1;		//Invalid data
                }

                try {
                    double dAlt = Double.parseDouble((String)gga_split.elementAt(GGA_ALTITUDE));
                    // The cast truncates toward zero, so 545.9 becomes 545 and -3.7 becomes -3.
                    alt = (int) dAlt;
                } catch (Exception e) {
                }
            }

            if (vtg != null)
            {
                Vector vtg_split = TextUtil.split(vtg, ",");

                if (((String)vtg_split.elementAt(VTG_ID)).endsWith("VTG"))
                {
                    try {
                        double dHeading = Double.parseDouble((String)vtg_split.elementAt(VTG_TRUE_COURSE));
                        heading = (int)dHeading;

                    } catch (Throwable e) {
                        heading = -1;
                    }

                    // Set before parsing so that a failed parse clears it again. Speed is taken in
                    // km/h, from field 7.
                    hasSpeed = true;

                    try {
                        speed = Double.parseDouble((String)vtg_split.elementAt(VTG_SPEED_KMH));

                    } catch (Throwable e) {
                        hasSpeed = false;
                    }
                }
            }

            // Requires a GGA quality above 0. The timestamp is only parsed on this path.
            if (quality > 0)
            {
                // The three accuracies are passed as 0, and their has-flags stay false.
                fix = GpsFixData.create(lat, lon, alt, 0, 0, 0, numsats, speed, heading,
                        parseTimeStamp((String)gga_split.elementAt(GGA_TIMESTAMP)), quality, hasSpeed,
                        (numsats != -1), false, false, System.currentTimeMillis());
            }
            else  //Bad fix
            {
                fix = GpsFixData.BAD_FIX;
            }

        }
        else
            fix = GpsFixData.BAD_FIX;

        return fix;
    }

    /**
     * This method takes an NMEA time string (hhmmss) and converts it into milliseconds
     * on the current UTC day, or on the previous one when it lies over 12 hours ahead of the clock.
     *
     * @param timeStamp an NMEA time stamp string that ONLY contains the time, not the date
     * @return the NMEA timestamp as milliseconds since the epoch
     */
    private static long parseTimeStamp(String timeStamp) {
        // Expects at least six digits, hhmmss. Fractional seconds are ignored. A shorter or
        // non-numeric string throws, and no caller here catches that.
        int hours   = Integer.parseInt(timeStamp.substring(0, 2));
        int minutes = Integer.parseInt(timeStamp.substring(2, 4));
        int seconds = Integer.parseInt(timeStamp.substring(4, 6));

        long timeInMillis = 0;

        // The date comes from the device clock in UTC, not from the sentence. A time stamp more
        // than 12 hours ahead of the clock is taken as one from the previous UTC day.
        long time = System.currentTimeMillis();
        // The constant 86,400,000 fits in an int. The largest hours term, 23 * 3,600,000 =
        // 82,800,000, fits as well.
        long today = time / DateTime.MILLIS_PER_DAY; // Days since 1970, with hours and minutes stripped off.
        timeInMillis += today * DateTime.MILLIS_PER_DAY; // Add back the old number of days to the number of milliseconds
        timeInMillis += (hours * DateTime.MILLIS_PER_HR); // add the current hours to it.
        timeInMillis += (minutes * DateTime.MILLIS_PER_MIN); // add the current minutes.
        timeInMillis += (seconds * 1000); // add the current seconds.
        if (timeInMillis - time > 12L * 60 * 60 * 1000) {
            timeInMillis -= DateTime.MILLIS_PER_DAY; // the time stamp belongs to the previous UTC day
        }

        return timeInMillis;
    }

    /**
     * Parse an RMC NMEA sentence and return GpsFixData
     * @param data the RMC sentence
     * @return a GpsFixData object
     */
 	public static GpsFixData parsePositionNMEA(final String data) {

 		Vector rmc = TextUtil.split(data, ",");

 		double lat = 0;
        double lon = 0;
        // RMC carries no altitude, so alt is reported as 0. Quality 0 makes any sentence that is
        // not RMC come out as BAD_FIX.
        int alt = 0;
        int heading = -1;
        double speed = 0d;
        short quality = 0;
        boolean hasSpeed = false;

        if (((String)rmc.elementAt(RMC_ID)).endsWith("RMC")){
            String latString = (String)rmc.elementAt(RMC_LATITUDE);
            String latDir = (String)rmc.elementAt(RMC_LATITUDE_DIRECTION);

            try {
                String value = latString.substring(0,2); // whole degrees
                lat = Double.parseDouble(value);
                value = latString.substring(2); // minutes
                lat += (Double.parseDouble(value) / 60);
                if (latDir.equals("S") || latDir.equals("s"))
                {
                    lat = -lat;
                }
            } catch (Exception e) {
            }

            // Longitude has three digits for the whole degrees
            String lonString = (String)rmc.elementAt(RMC_LONGITUDE); // dddmm.mmmm
            String lonDir = (String)rmc.elementAt(RMC_LONGITUDE_DIRECTION);

            try {
                String value = lonString.substring(0,3); // whole degrees
                lon = Double.parseDouble(value);
                value = lonString.substring(3); // minutes
                lon += (Double.parseDouble(value) / 60);
                if (lonDir.equals("W") || lonDir.equals("w"))
                {
                    lon = -lon;
                }
            } catch (Exception e) {
            }

			// status
            if (((String) rmc.elementAt(RMC_STATUS)).equals("A")) {
                quality = 100;
            }
            else {
                quality = 0;
            }
        }

        // COG
        try {
            // Course and speed are parsed even when the ID check fails, but quality is then 0, so
            // the values are discarded.
            double dHeading = Double.parseDouble((String)rmc.elementAt(RMC_TRUE_COURSE));
            heading = (int)dHeading;
        } catch (Exception e) {
        }

        // Speed
        try {
            speed = Double.parseDouble((String)rmc.elementAt(RMC_SPEED_KNOTS));
            // 1 knot is 1.852 km/h, which matches the VTG km/h field used by the GGA path. For
            // example, 10 kn becomes 18.52.
            speed *= 1.852; // knots to km/h
            hasSpeed = true;
        } catch (Exception e) {
            hasSpeed = false;
        }

        if (quality > 0)
        {
            // The satellite count is fixed at 4, with hasSatCount set to false.
            return GpsFixData.create(lat, lon, alt, 0, 0, 0, 4, speed, heading,
                                 parseTimeStamp((String)rmc.elementAt(RMC_TIMESTAMP)), quality, hasSpeed,
                                 false, false, false, System.currentTimeMillis());
        }

        return GpsFixData.BAD_FIX;
    }
}
