/*
 * Describes the SocialNetworking.ConnectTwitterUser call, sending the stored Twitter username and
 * password. Unlike ConnectFacebook, it overrides isEncryptionRequired.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class ConnectTwitter extends SocialNetworking
{
	public ConnectTwitter( RestAPISuccessFailureListener successFailureListener )
	{
		super( successFailureListener);
	}
	
	protected String getMethodName()
	{
		return "SocialNetworking.ConnectTwitterUser";
	}
	
	protected Hashtable getParameters()
	{
		Hashtable parameters = new Hashtable();
		parameters.put("twitterUsername", ConfigurationManager.twitterUsername.get() );
		// Both values come from configuration; either being null makes Hashtable.put throw.
		parameters.put("twitterPassword", ConfigurationManager.twitterPassword.get() );
		return parameters;
	}
	
	/**
	 * Turns on encryption for this request, which carries the stored password as a parameter.
	 */
	protected boolean isEncryptionRequired()
	{
		return true;
	}
}
