/*
 * Stand-in for the licence verification library (com.android.vending.licensing), whose licence
 * server can't be had: only the members this project calls. It always refuses: a check ends in
 * dontAllow(), never in allow().
 */
package com.android.vending.licensing;

import android.content.Context;

/**
 * Policy that follows the licence server's last answer: access only after LICENSED. The answers
 * are kept in obfuscated preferences that subclasses may use too.
 */
public class ServerManagedPolicy implements Policy {

	private static final String PREFS_FILE = "com.android.vending.licensing.ServerManagedPolicy";
	private static final String PREF_LAST_RESPONSE = "lastResponse";

	protected final PreferenceObfuscator mPreferences;
	protected LicenseResponse mLastResponse = LicenseResponse.RETRY;

	public ServerManagedPolicy(final Context context, final Obfuscator obfuscator) {
		mPreferences = new PreferenceObfuscator(
				context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE), obfuscator);
	}

	public void processServerResponse(final LicenseResponse response, final ResponseData rawData) {
		mLastResponse = response;
		mPreferences.putString(PREF_LAST_RESPONSE, response.toString());
		mPreferences.commit();
	}

	public boolean allowAccess() {
		return mLastResponse == LicenseResponse.LICENSED;
	}
}
