package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Share a trip.
 */
public class ShareTrip extends RestAPIMethod {

    /** Trip. */
    private Trip trip;

    /**
     * Constructor.
     *
     * @param listener : listen for success and failure
     * @param trip : trip
     */
    public ShareTrip(final RestAPISuccessFailureListener listener, final Trip trip) {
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
        // Both values go out as text: the server id via int concatenation, e.g. "42", and flag 7
        // as "true" or "false".
        parms.put("tripID", "" + trip.getServerId()); 
        parms.put("share", "" + trip.getFlag(7));  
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
        // Copies flag 7 into flag 5 once the call succeeds, without reading the response bytes.
        // This uses the value flag 7 holds at reply time.
        trip.setFlag(5, trip.getFlag(7));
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
