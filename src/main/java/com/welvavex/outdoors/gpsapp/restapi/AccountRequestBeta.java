/*
 * Describes the Account.RequestBeta call: it sends an email address, an unlock code and a beta
 * program name together with details of the app and device. All values go as request parameters;
 * there is no stream or post body, and the response is ignored. The call needs no auth token but
 * asks for encryption.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.io.InputStream;
import java.util.Hashtable;

public class AccountRequestBeta extends RestAPIMethod
{
	private String betaName;
	private String emailAddress;
	private String unlockCode;
	
	public AccountRequestBeta( RestAPISuccessFailureListener successFailureListener,
			String anEmailAddress, String anUnlockCode, String aBetaName )
	{
		super( successFailureListener);
		emailAddress = anEmailAddress;
		unlockCode = anUnlockCode;
		betaName = aBetaName;
	}
	
	/**
	 * Returns no stream; everything travels in getParameters.
	 */
	protected InputStream getInputStream()
	{
		return null;
	}
	
	protected String getMethodName()
	{
		return "Account.RequestBeta";
	}
	
	protected Hashtable getParameters()
	{
		Hashtable parameters = new Hashtable();
		parameters.put("emailAddress", emailAddress );
		parameters.put("unlockCode", unlockCode );
		parameters.put("betaProgramName", betaName );
		
		// Appending "" turns a null from the application or platform into the text "null", because
		// a Hashtable rejects null values. The three user-supplied fields above get no such guard,
		// so a null there throws a NullPointerException.
		parameters.put("appName", Application.getInstance().getName() + "" );
		parameters.put("appVersion", Application.getInstance().getVersion() + "" );
		parameters.put("carrier", Application.getPlatformProvider().getCarrier() + "" );
		parameters.put("manufacturer", Application.getPlatformProvider().getManufacturerName() + "" );
		parameters.put("model", Application.getPlatformProvider().getDeviceName() + "" );
		parameters.put("firmware", Application.getPlatformProvider().getProperty("firmware") + "" );
		parameters.put("buildLabel", Application.getPlatformProvider().getProperty("Build-label") + "" );
		
		return parameters;
	}
	
	protected byte[] getPostData()
	{
		return null;
	}
	
	/**
	 * Sent without an auth token, so it can be made without a signed-in account.
	 */
	protected boolean isAuthTokenRequired()
	{
		return false;
	}
	
	protected boolean isEncryptionRequired()
	{
		return true;
	}
	
	/**
	 * The server's reply is not read.
	 */
	protected void processData(byte[] data) throws Exception
	{
	}
}
