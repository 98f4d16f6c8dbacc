/*
 * Holds a UTM position as easting, northing and grid zone strings, and renders them as the grid
 * zone followed by seven-digit easting and northing values suffixed with E and N.
 */
package com.welvavex.mobile.geodetic;

public class UTMCoordinate
{
    private String easting;
    private String northing;
    private String gridZone;

    public UTMCoordinate(String easting, String northing, String gridZone)
    {
        this.easting = easting;
        this.northing = northing;
        this.gridZone = gridZone;
    }

    public String getEasting()
    {
        return this.easting;
    }

    public String getGridZone()
    {
        return this.gridZone;
    }

    public String getNorthing()
    {
        return this.northing;
    }

    public String toString()
    {
        return gridZone + " " + formatUTM(easting, 7)
                + "E " + formatUTM(northing, 7) + "N";
    }

    /**
     * Left-pads with zeros until the length reaches digits, so "500000" with 7 becomes "0500000";
     * input already that long or longer is returned unchanged.
     */
    public static String formatUTM(String input, int digits)
    {
        String formatted = input;
        
        while (formatted.length() < digits)
        {
            formatted = "0" + formatted;
        }
        return formatted;
    }

    /**
     * The separator goes after the grid zone and after the E suffix, but not after N.
     */
    public String formatUTMCoordinate(String separator)
    {
        return gridZone + separator + formatUTM(easting, 7)
                + "E" + separator + formatUTM(northing, 7) + "N";
    }

    public String formatUTMCoordinate()
    {
        return this.formatUTMCoordinate("\n");
    }
}
