/*
 * Describes the Trip.Delete call, which removes the trip with the given server id. It requires an
 * auth token, sends no body and ignores the response.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.io.InputStream;
import java.util.Hashtable;

public class DeleteTrip extends RestAPIMethod
{
	private int tripServerId;
	
	public DeleteTrip( RestAPISuccessFailureListener successFailureListener, int tripServerId )
	{
		super( successFailureListener);
		this.tripServerId = tripServerId;
	}
	
	protected InputStream getInputStream()
	{
		return null;
	}
	
	protected String getMethodName()
	{
		return "Trip.Delete";
	}
	
	protected Hashtable getParameters()
	{
		Hashtable parameters = new Hashtable();
		// This is the server id, not a local one, sent as decimal text.
		parameters.put("tripID", tripServerId + "" );
		return parameters;
	}
	
	protected byte[] getPostData()
	{
		return null;
	}
	
	protected boolean isAuthTokenRequired()
	{
		return true;
	}
	
	protected boolean isEncryptionRequired()
	{
		return false;
	}
	
	/**
	 * Success is signalled only through the listener; the body of the reply is not read.
	 */
	protected void processData(byte[] data) throws Exception
	{
	}
}
