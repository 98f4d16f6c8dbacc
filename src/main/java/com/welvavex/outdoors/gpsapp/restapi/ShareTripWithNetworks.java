package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Share a trip.
 */
public class ShareTripWithNetworks extends RestAPIMethod {

    /** Trip. */
    private Trip trip;

    
    /**
     * Constructor.
     *
     * @param listener : listen for success and failure
     * @param trip : trip
     */
    public ShareTripWithNetworks(final RestAPISuccessFailureListener listener, final Trip trip) {
        super(listener);
        this.trip = trip;
    }

    /**
     * Getting method name.
     * @return method name
     */
    protected String getMethodName() {
        return "Trip.Share"; 
    }

    /**
     * Get Parameters.
     *
     * @return build parameters
     */
    protected Hashtable getParameters() {
        final Hashtable parms = new Hashtable();
        // Share is always "true" here; the targets are listed in publishTo.
        parms.put("share", "true"); 
        parms.put("tripID", "" + trip.getServerId());
        // first records whether Twitter was added, so Facebook gets a leading comma only then.
        // Both give "Twitter,Facebook"; neither gives "", which is still sent.
        boolean first = false;
        StringBuffer publishTo = new StringBuffer();     
        // A network is listed only when it is set up and the trip's matching flag is set: 4 for
        // Twitter, 6 for Facebook.
        if (ConfigurationManager.twitterSetup.get() && trip.getFlag(4)) {
        	publishTo.append("Twitter");
        	first = true;
        }
        if (ConfigurationManager.facebookSetup.get() && trip.getFlag(6)) {
        	if (!first) {
        		publishTo.append("Facebook");
        	} else {
        		publishTo.append(",Facebook");
        	}
        }
        parms.put("publishTo", publishTo.toString()); 
        return parms;
    }

    /**
     * @return input stream (null)
     */
    protected InputStream getInputStream() {
        return null;
    }

    /**
     * @return postData (null)
     */
    protected byte[] getPostData() {
        return null;
    }

    /**
     * Process the sever response.
     * @param data : byte data
     */
    protected void processData(final byte[] data) throws Exception {
    	// After success, each network's pending flag is cleared and moved to its partner flag (4
    	// to 3, 6 to 13). A later call then leaves that network out of publishTo.
    	trip.setFlag(5, true);
    		
    	if (trip.getFlag(4)) {
    		trip.setFlag(4, false);
			trip.setFlag(3, true);
    	}
    	
    	if (trip.getFlag(6)) {
    		trip.setFlag(6, false);
			trip.setFlag(13, true);
    	}
    }
    
    /**
     *  is auth token required.
     * @return true
     */
    protected boolean isAuthTokenRequired() {
        return true;
    }

    /**
     * is encryption required.
     * @return false
     */
    protected boolean isEncryptionRequired() {
        return false;
    }
}
