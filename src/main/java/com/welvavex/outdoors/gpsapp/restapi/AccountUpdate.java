/*
 * Describes the Account.Update call: it sends the stored weight and unit system, plus the email
 * address when one was given. It requires an auth token, sends no body and ignores the response.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.io.InputStream;
import java.util.Hashtable;

public class AccountUpdate extends RestAPIMethod
{
	private String emailAddress;
	
	public AccountUpdate( RestAPISuccessFailureListener successFailureListener, String anEmailAddress )
	{
		super( successFailureListener);
		emailAddress = anEmailAddress;
	}
	
	protected InputStream getInputStream()
	{
		return null;
	}
	
	protected String getMethodName()
	{
		return "Account.Update";
	}
	
	protected Hashtable getParameters()
	{
		Hashtable parameters = new Hashtable();
		// Both values come straight from configuration; a null would make Hashtable.put throw.
		parameters.put("weight", ConfigurationManager.weight.get() );
		parameters.put("units", ConfigurationManager.unitSystem.get() );
		
		// A null or empty address is left out, so the server receives only weight and units.
		if( emailAddress!=null && emailAddress.length()!=0)
		{
			parameters.put("emailAddress", emailAddress );
		}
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
	
	protected void processData(byte[] data) throws Exception
	{
	}
}
