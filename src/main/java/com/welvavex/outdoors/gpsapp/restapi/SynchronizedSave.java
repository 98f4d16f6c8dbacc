/*
 * Sends a trip to "Trip.SynchronizedSave" as its serialized bytes and swaps the held trip for the
 * one the server returns. getPostData serializes with serialize(false), and processData rebuilds
 * the reply with Trip.deserialize(false, data). getTrip gives the original trip before a reply,
 * the server's trip after a good parse, and null after a failed one.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Synchronized Save.
 */
public class SynchronizedSave extends RestAPIMethod {

    /** Trip. */
    private Trip trip;

    /**
     * Constructor.
     *
     * @param listener : listen for success and failure
     * @param trip : trip
     */
    public SynchronizedSave(final RestAPISuccessFailureListener listener, final Trip trip) {
        super(listener);
        this.trip = trip;
    }

    /**
     * @see com.welvavex.mobile.network.restapi.RestAPIMethod#getInputStream()
     */
    protected InputStream getInputStream() {
        return null;
    }

    /**
     * @see com.welvavex.mobile.network.restapi.RestAPIMethod#getMethodName()
     */
    protected String getMethodName() {
        return "Trip.SynchronizedSave";
    }

    /**
     * @see com.welvavex.mobile.network.restapi.RestAPIMethod#getParameters()
     */
    protected Hashtable getParameters() {
        // No query parameters are sent; this returns null, not an empty table.
        return null;
    }

    /**
     * @see com.welvavex.mobile.network.restapi.RestAPIMethod#getPostData()
     */
    protected byte[] getPostData() {
        byte[] postdata = null;
        try{
            postdata =  trip.serialize(false);
        } catch (IOException ioe){
            // On failure the error is only logged and null goes out as the post data.
            Debug.debugWrite("SyncedSave:: error serializing trip: " + ioe);
        }        
        return postdata;
    }

    /**
     * @see com.welvavex.mobile.network.restapi.RestAPIMethod#isAuthTokenRequired()
     */
    protected boolean isAuthTokenRequired() {
        return true;
    }

    /**
     * @see com.welvavex.mobile.network.restapi.RestAPIMethod#isEncryptionRequired()
     */
    protected boolean isEncryptionRequired() {
        return false;
    }

    /**
     * @see com.welvavex.mobile.network.restapi.RestAPIMethod#processData(byte[])
     */
    protected void processData(final byte[] data) throws Exception {
        try{
            // This replaces the trip passed to the constructor, so callers must read the result
            // through getTrip rather than their own reference.
            trip = Trip.deserialize(false, data);
        }catch (IOException ioe){
            // Cleared before rethrowing so that getTrip returns null rather than the pre-save trip
            // once parsing fails.
            trip = null;
            Debug.debugWrite("SyncedSave:: error deserializing trip: " + ioe);
            throw ioe;
        }
    }

    public Trip getTrip() {
        return trip;
    }
}
