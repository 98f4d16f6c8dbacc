/*
 * Loads one trip by id through Trip.GetTrip, which needs an auth token, and turns the reply into a
 * Trip returned by getTrip. The id is fixed at construction and sent as text. The reply bytes go
 * through one ObjectInputStream: Serialization.verifyType is called on it with 1, and
 * Trip.deserialize then reads from the same stream.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class GetTrip extends RestAPIMethod {

	/**
	 * Null until processData handles a non-null reply without an exception.
	 */
	private Trip trip;
	private int tripId;
	
	public GetTrip(RestAPISuccessFailureListener rsfl, int tripId) {
		super(rsfl);
		
		this.tripId = tripId;
	}

	protected InputStream getInputStream(){
		return null;
	}
	
	protected String getMethodName(){
		return "Trip.GetTrip";
	}

	protected Hashtable getParameters(){
		
		Hashtable parameters = new Hashtable();
		parameters.put("tripID", tripId + "");
		return parameters;
	}
	
	protected byte[] getPostData(){
		return null;
	}
	
	protected boolean isAuthTokenRequired(){
		return true;
	}
	
	protected boolean isEncryptionRequired(){
		return false;
	}

	protected void processData(byte[] data) throws Exception {
		PositionalInputStream pis = null;
    	ObjectInputStream ois = null;
    	if(data != null){
            try {
                pis = new PositionalInputStream(data);
                ois = new ObjectInputStream(pis);
                
                Serialization.verifyType(ois, 1);
                    
                trip = Trip.deserialize(ois, false, false);
            } catch (IOException e) {
            	e.printStackTrace();
            	// Only an IOException is printed here before being rethrown; other exceptions pass
            	// up without this print.
            	throw e;
            } finally {
            	// Both closes share one try, so an IOException from ois.close skips pis.close and
            	// is only logged; the null checks cover a constructor that threw.
            	try {
                    if (ois != null) ois.close();
                    if (pis != null) pis.close();
                } catch (IOException ioe) {
                    Debug.debugWrite("NM::GT Error closing input stream: " + ioe);
                }
            }
    	}
	}
	
	public Trip getTrip() {
		return trip;
	}
}
