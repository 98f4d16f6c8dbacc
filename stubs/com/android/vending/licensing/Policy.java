/*
 * Stand-in for the licence verification library (com.android.vending.licensing), whose licence
 * server can't be had: only the members this project calls. It always refuses: a check ends in
 * dontAllow(), never in allow().
 */
package com.android.vending.licensing;

/**
 * Decides from the licence server's answers whether the application may run.
 */
public interface Policy {

	/** The licence server's answer. */
	public enum LicenseResponse {
		LICENSED,
		NOT_LICENSED,
		RETRY
	}

	void processServerResponse(LicenseResponse response, ResponseData rawData);

	boolean allowAccess();
}
