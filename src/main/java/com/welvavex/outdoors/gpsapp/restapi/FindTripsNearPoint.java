package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

/**
 * Creates a list of trips near a loc point
 */
public class FindTripsNearPoint extends TripSearch
{
    /** location point */
    private GeodeticCoordinate location;
    
    /** starting index */
    private int    startIdx;
    
    /** ending index */
    private int    endIdx;

    /**
     * Constructor
     * @param listener listener to notify when method is complete
     * @param gc location point to search near
     * @param si starting index
     * @param ei ending index
     */
    public FindTripsNearPoint(RestAPISuccessFailureListener listener, GeodeticCoordinate gc, 
                              int si, int ei)
    {
        super(listener);
        
        location = gc;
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
        return "Search.FindTripsNearPoint";        
    }
   
    /**
     * getParameters
     * @return params for method
     */
    @Override
    protected Hashtable getParameters()
    {
        Hashtable params = new Hashtable();

        // location must not be null; coordinates are sent as decimal strings.
        params.put("lat", location.getLatitude() + "");
        params.put("lon", location.getLongitude() + "");
        // The radius is read from configuration each time parameters are built, not fixed in the
        // constructor.
        params.put("radius", ConfigurationManager.searchRadius.get() + "");
        // The range is inclusive: startIdx 0 and endIdx 24 send pageSize 25.
        params.put("pageSize", "" + (endIdx - startIdx + 1));
        params.put("offset", startIdx + "");
        
        return params;
    }
}
