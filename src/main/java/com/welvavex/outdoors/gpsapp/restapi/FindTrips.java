package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.Activity;

import java.util.Hashtable;

/**
 * Get a list of trips matching a query and search filters
 */
public class FindTrips extends TripSearch
{
    /** Query string to search on */
    private String query;
    
    /** Start index */
    private int    startIdx;
    
    /** End index */
    private int    endIdx;

    /** minimum distance */
    private String minDistance;
    
    /** maximum distance */
    private String maxDistance;
    
    /** minimum duration */
    private String minDuration;
    
    /** maximum duration */
    private String maxDuration;
    
    /** minimum difficulty */
    private String minDifficulty;
    
    /** maximum difficulty */
    private String maxDifficulty;
    
    /** maximum distance from me */
    private String maxDistanceFromMe;
    
    /** current Latitude */
    private String currentLat;
 
    /** current Longitude */
    private String currentLon;
    
    /** Activities to search on */
    private Activity [] activities;
    
    /**
     * Constructor
     * @param listener listener to notify when method is complete
     * @param q query string
     * @param si start index
     * @param ei end index
     * @param a activities to search on
     * @param minDist minimum distance to search on
     * @param maxDist maximum distance to search on
     * @param minDur minimum duration to search on
     * @param maxDur maximum duration to search on
     * @param minDif min difficulty of trips
     * @param maxDif max difficulty of trips
     * @param maxDfm max distance from me to search on
     * @param cLat my current latitude
     * @param cLon my current longitude
     */
    public FindTrips(RestAPISuccessFailureListener listener, 
                     String q, int si, int ei, Activity [] a, 
                     String minDist, String maxDist, String minDur, String maxDur, String minDif,  
                     String maxDif, String maxDfm, String cLat, String cLon)
    {
        super(listener);
        
        query = q;
        startIdx = si;
        endIdx = ei;
        activities = a;
        minDistance = minDist;
        maxDistance = maxDist;
        minDuration = minDur;
        maxDuration = maxDur;
        minDifficulty = minDif;
        maxDifficulty = maxDif;
        maxDistanceFromMe = maxDfm;
        currentLat = cLat;
        currentLon = cLon;
    }

    /**
     * getMethodName
     * @return name of method
     */
    protected String getMethodName()
    {        
        return "Search.FindTrips";        
    }

    /**
     * getParameters
     * @return params for method
     */
    protected Hashtable getParameters()
    {
        Hashtable params = new Hashtable();

        // A null query makes Hashtable.put throw NullPointerException.
        params.put("query", query);
        // The index range is inclusive: startIdx 0 and endIdx 9 send pageSize 10 and offset 0.
        params.put("pageSize", "" + (endIdx - startIdx + 1));
        params.put("offset", startIdx + "");
        
        if (activities != null && activities.length > 0)
        {
            // Activity ids are joined by commas with no trailing comma, e.g. "3,7,12"; a null or
            // empty array leaves the parameter out.
            String actvts = "";
            for (int i = 0; i < activities.length; i++)
            {
                if (i != 0)
                {
                    actvts = actvts + ",";
                }
                actvts = actvts + activities[i].getId();
            }
            params.put("activities", actvts);
        } 

        // Distance and distance-from-me filters are skipped when null or empty, while duration,
        // difficulty and coordinates are skipped only when null, so an empty string for those is
        // still sent.
        if (minDistance != null && minDistance.length() != 0)
        {
            params.put("minDistanceOfTrip", minDistance);
        }
        
        if (maxDistance != null && maxDistance.length() != 0)
        {
            params.put("maxDistanceOfTrip", maxDistance);            
        }
        
        // Filter values are passed through as strings; no parsing or range check happens here.
        if (minDuration != null)
        {
            params.put("minDurationOfTrip", minDuration);
        }
        
        if (maxDuration != null)
        {
            params.put("maxDurationOfTrip", maxDuration);     
        }
        
        if (minDifficulty != null)
        {
            params.put("minDifficultyOfTrip", minDifficulty);
        }
        
        if (maxDifficulty != null)
        {
            params.put("maxDifficultyOfTrip", maxDifficulty);            
        }
        
        if (maxDistanceFromMe != null && maxDistanceFromMe.length() != 0)
        {
            params.put("maxDistanceFromMe", maxDistanceFromMe);
        } 
        
        if (currentLat != null)
        {
            params.put("currentLatitude", currentLat);
        }
        
        if (currentLon != null)
        {
            params.put("currentLongitude", currentLon);          
        }
        
        return params;
    }
}
