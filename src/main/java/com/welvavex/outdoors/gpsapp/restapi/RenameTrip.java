/*
 * Sends Trip.Rename with the trip's server ID and its current name and requires an auth token. The
 * reply body is not parsed.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.io.InputStream;
import java.util.Hashtable;

public class RenameTrip extends RestAPIMethod {
	
	private Trip trip;
	
	public RenameTrip(RestAPISuccessFailureListener listener, Trip t)
	{
		super(listener);
		trip = t;
	}

	protected InputStream getInputStream() {
		return null;
	}

	protected String getMethodName() {
		return "Trip.Rename";
	}

	protected Hashtable getParameters() 	{
		Hashtable paramHash = new Hashtable();
		// Concatenating with "" turns both values into Strings for the parameter table.
		paramHash.put("tripId", "" + trip.getServerId());
		paramHash.put("name", trip.getName()+ "");
		return paramHash;
	}

	protected byte[] getPostData() 	{
		return null;
	}

	protected boolean isAuthTokenRequired() {
		return true;
	}

	protected boolean isEncryptionRequired() {
		return false;
	}

	protected void processData(byte[] data) throws Exception {

	}

}
