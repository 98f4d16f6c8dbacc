/*
 * Checks the zoom levels the reducer writes into each GpsPosition of an L-shaped line. Endpoints
 * get 0, the corner a level between, and points lying on the straight legs 22, the finest level.
 */
package com.welvavex.outdoors.gpsapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import org.junit.Test;

import java.util.Vector;

public class DPPolylineReducerTest {

    private static GpsPosition at(double lat, double lon) {
        // Only latitude and longitude vary between points; the other fix values are the same for
        // all.
        return new GpsPosition(GpsFixData.create(lat, lon, 0, -1, 0));
    }

    @Test
    public void theCornerOfAnLShowsEarlyAndPointsOnItsLegsOnlyAtTheFinestZoom() {
        Vector line = new Vector();
        // The line runs east along the equator to (0, 0.001), then north; points 1 and 3 lie
        // exactly on the legs and so deviate from nothing.
        line.addElement(at(0, 0));
        line.addElement(at(0, 0.0005));
        line.addElement(at(0, 0.001));
        line.addElement(at(0.001, 0.001));
        line.addElement(at(0.002, 0.001));

        // Works in place: the zoom level is written into each position of the vector.
        new DPPolylineReducer().setZoomLevel(line);

        int corner = ((GpsPosition) line.elementAt(2)).getZoomLevel();
        assertEquals(0, ((GpsPosition) line.elementAt(0)).getZoomLevel());
        assertEquals(0, ((GpsPosition) line.elementAt(4)).getZoomLevel());
        assertTrue(corner > 0 && corner < 22);
        assertEquals(22, ((GpsPosition) line.elementAt(1)).getZoomLevel());
        assertEquals(22, ((GpsPosition) line.elementAt(3)).getZoomLevel());
    }
}
