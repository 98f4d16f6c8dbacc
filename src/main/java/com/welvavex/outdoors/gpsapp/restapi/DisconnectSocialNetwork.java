package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

/**
 * Disconnects from a given social network
 */
public class DisconnectSocialNetwork extends SocialNetworking
{
    /** Network names, one for each social network that is supported.
     */
    public static final String FACEBOOK    = "Facebook";
    /**
     * Values callers can pass as networkName; the name is sent to the server exactly as given.
     */
    public static final String TWITTER    = "Twitter";
    
    /** name of social network */
    private String network;
    
    /**
     * Constructor
     * @param listener listener for method being made
     * @param networkName name of network
     */
    public DisconnectSocialNetwork(RestAPISuccessFailureListener listener, String networkName)
    {
        super(listener);
        
        network = networkName;
    }

    /**
     * getMethodName
     * @return name of method
     */
    @Override
    protected String getMethodName()
    {
        return "SocialNetworking.DisconnectFromNetwork";        
    }
   
    /**
     * getParameters
     * @return params for method
     */
    @Override
    protected Hashtable getParameters()
    {
        Hashtable params = new Hashtable();

        // Hashtable rejects null values, so networkName must not be null or this throws
        // NullPointerException.
        params.put("network", network);

        return params;
    }
}
