package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

/**
 * Return trips within a defined area
 */
public class FindTripsInArea extends TripSearch
{
    /** Upper left geoloc */
    private GeodeticCoordinate upperLeft;

    /** Bottom right geoloc */
    private GeodeticCoordinate bottomRight;
    
    /** Start index */
    private int    startIdx;
    
    /** End index */
    private int    endIdx;

    /**
     * Constructor
     * @param listener listener to notify when method is complete
     * @param ul upper left latitude and longitude
     * @param br bottom right latitude and longitude
     * @param si start index
     * @param ei end index
     */
    public FindTripsInArea(RestAPISuccessFailureListener listener, 
            GeodeticCoordinate ul, GeodeticCoordinate br, int si, int ei)
    {
        super(listener);
        
        upperLeft = ul;
        bottomRight = br;
        startIdx = si;
        endIdx = ei;
    }

    /**
     * getMethodName
     * @return name of method
     */
    @Override
    protected String getMethodName()
    {        
        return "Search.FindTripsInArea";        
    }

    /**
     * getParameters
     * @return params for method
     */
    @Override
    protected Hashtable getParameters()
    {
        Hashtable params = new Hashtable();

        // Corners are sent as decimal strings; upperLeft and bottomRight must not be null.
        params.put("ulLat", "" + upperLeft.getLatitude());
        params.put("ulLon", "" + upperLeft.getLongitude());
        params.put("brLat", "" + bottomRight.getLatitude());
        params.put("brLon", "" + bottomRight.getLongitude());
        // The range is inclusive: startIdx 20 and endIdx 39 send pageSize 20 and offset 20.
        params.put("pageSize", "" + (endIdx - startIdx + 1));
        params.put("offset", startIdx + "");

        return params;
    }
}
