package com.welvavex.mobile.vending.licensing;

import android.content.Context;

import com.android.vending.licensing.Obfuscator;
import com.android.vending.licensing.Policy;
import com.android.vending.licensing.ResponseData;
import com.android.vending.licensing.ServerManagedPolicy;

public class WelvavexServerManagedPolicy extends ServerManagedPolicy {

	private static final String ALLOWED = "allowed";
	private static final String NOT_ALLOWED = "notAllowed";
	private static final String PREF_PREVIOUSLY_ALLOWED = "previouslyAllowed";
	final private int NO_RESPONSE_FROM_SERVER = -1;
	private int lastResponseCode;

	public WelvavexServerManagedPolicy(Context context, Obfuscator obfuscator) {
		super(context, obfuscator);
	}

	@Override
	public void processServerResponse(Policy.LicenseResponse response, ResponseData rawData) {
		// common case, but rawData is null occasionally
		// if rawData is null, we don't have a valid responseCode, so we set it to -1
    	lastResponseCode = (rawData!=null) ? rawData.responseCode : NO_RESPONSE_FROM_SERVER;
    	super.processServerResponse(response, rawData);
	}

	@Override
	public boolean allowAccess() {
		boolean allowAccess = super.allowAccess();
		if(allowAccess == false) {
			//If it was previously allowed, analyse the failure more and see if it is something we want to override 
			if (mPreferences.getString(PREF_PREVIOUSLY_ALLOWED, NOT_ALLOWED).equals(ALLOWED)) {
				if(mLastResponse.equals(Policy.LicenseResponse.RETRY)) {
					if(lastResponseCode==257 ||
					   lastResponseCode==4 ||
					   lastResponseCode==-1) /*no_response_from_server*/{
						allowAccess=true;
					}
		        }
			}
		}
		if(allowAccess==true) {
	        //store access as allowed in case a failure condition is hit later
		    mPreferences.putString(PREF_PREVIOUSLY_ALLOWED, ALLOWED);
		    mPreferences.commit();
		}
        return allowAccess;
	}

}
