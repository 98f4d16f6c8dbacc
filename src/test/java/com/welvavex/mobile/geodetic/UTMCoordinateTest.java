package com.welvavex.mobile.geodetic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UTMCoordinateTest
{
    @Test
    public void formatsZoneEastingAndNorthingPadded()
    {
        UTMCoordinate utm = new UTMCoordinate("500000", "6650000", "33V");
        assertEquals("33V 0500000E 6650000N", utm.formatUTMCoordinate(" "));
    }
}
