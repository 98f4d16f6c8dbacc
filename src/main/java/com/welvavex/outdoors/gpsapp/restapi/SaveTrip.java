package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * class for sending save trip request to the server.
 */
public class SaveTrip extends RestAPIMethod {

    /** trip */
    private Trip trip;

    /** trip server id */
    private int serverId = -1;

    /** Constructor calls parent method and saves the trip
     * @param listener
     * @param trip
     */
    public SaveTrip(RestAPISuccessFailureListener listener, Trip trip) {
        super(listener);
        this.trip = trip;
    }

    /**
     * gets the server url method name
     */
    @Override
    protected String getMethodName() {
        return "Trip.Save";
    }

    /**
     * gets parameters for sending to server
     * @return manufacturer and model parameters
     */
    @Override
    protected Hashtable getParameters() {
        // The device manufacturer and model are sent as query parameters; the trip itself travels
        // as post data.
        Hashtable map = new Hashtable();
        map.put("manufacturer", Application.getPlatformProvider().getManufacturerName()); 
        map.put("model", Application.getPlatformProvider().getDeviceName()); 
        return map;
    }

    /**
     * gets post data for the object save trip
     * @return serialized trip, or null if serializing failed
     */
    @Override
    protected byte[] getPostData() {

        // Returns null when serializing fails; the failure is logged, not rethrown.
        byte[] tripBytes = null;
        try {
            tripBytes = trip.serialize(false);
        } catch (IOException e) {
            Debug.debugWrite("TripSave exception while serializing the trip before sending to server."); 
            Debug.logException(e);
        }
        
        return tripBytes;
    } 

    /**
     * does not require encryption
     */
    @Override
    protected boolean isEncryptionRequired() {

        return false;
    }

    /** requires authorization token */
    @Override
    protected boolean isAuthTokenRequired() {

        return true;
    }

    /** no input stream */
    @Override
    protected InputStream getInputStream() {
        return null;
    }

    /**
     * processes the server response objects
     */
	protected void processData(final byte[] data) throws Exception {
		// The reply's first byte is read and discarded before the object body. If the id field is
		// absent, serverId keeps its previous value, -1 on the first reply. Flag 0 is set whether
		// or not an id arrived, but not if reading throws before that point.
		try {
			//get the trip object
			PositionalInputStream pos = new PositionalInputStream(data);
			ObjectInputStream ois = new ObjectInputStream(pos);
			//read the first byte of stream for object type
			ois.read();
			//start reading the object
			ois.startReadingObject();
			//check if the next field exists
			if (ois.nextFieldPresent()) {
				//get the value of server id
				serverId = ois.readInt();
				//set the server id on the trip object
				trip.setServerId(serverId);
			}
			//set trip flag 0
			trip.setFlag(0, true);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw ioe;
		}
	}

    /**
     * gets trip server id after requesting to server for saving trip
     * @return trip server id
     */
    public int getTripServerId() {
        // Gives -1 until a reply carrying an id has been processed.
        return this.serverId;
    }
}
