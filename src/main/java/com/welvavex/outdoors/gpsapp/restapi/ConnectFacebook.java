/*
 * Describes the SocialNetworking.ConnectFacebookUser call, sending the Facebook user id stored in
 * configuration. All other request settings come from SocialNetworking.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class ConnectFacebook extends SocialNetworking
{
	
	public ConnectFacebook( RestAPISuccessFailureListener successFailureListener )
	{
		super( successFailureListener);
	}
	
	protected String getMethodName()
	{
		return "SocialNetworking.ConnectFacebookUser";
	}
	
	protected Hashtable getParameters()
	{
		Hashtable parameters = new Hashtable();
		// A null stored id would make Hashtable.put throw.
		parameters.put("facebookUserId", ConfigurationManager.facebookUserId.get() );
		return parameters;
	}
}
