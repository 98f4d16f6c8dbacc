/*
 * Variant of RegisterUser that calls Account.RegisterBP and adds email, display name, region and
 * newsletter choice to the registration parameters. These values are set through the setters
 * before the parameters are built.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class RegisterUserBP extends RegisterUser
{
	String email, stateOrRegionCode, newsLetterOptIn;
	
	public RegisterUserBP(RestAPISuccessFailureListener currentScreen, String username, String password)
	{
		super(currentScreen, username, password);
	}
	
	public void setEmail(String email)
	{
		this.email = email;
	}
	
	public void setStateOrRegionCode(String stateCode)
	{
		this.stateOrRegionCode = stateCode;
	}
	
	public void setNewsLetterOptIn(String optIn)
	{
		this.newsLetterOptIn = optIn;
	}
	

	protected String getMethodName()
	{
		return "Account.RegisterBP";
	}
	
	/**
	 * Replaces the RegisterUser version and puts the email under "emailAddress" instead of the
	 * configured username.
	 */
	protected void addUserId(Hashtable paramHash)
	{
		paramHash.put("emailAddress" , email);	
	}

	protected Hashtable getParameters()
	{
		Hashtable paramHash = super.getParameters();
		paramHash.put("displayName", username);
		// Hashtable rejects null values, so both setters must have been called first.
		paramHash.put("stateOrRegionCode", stateOrRegionCode);
		paramHash.put("newsLetterOptIn", newsLetterOptIn);
    	return paramHash;
	}
}
