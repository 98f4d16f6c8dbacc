/*
 * Stand-in for the licence verification library (com.android.vending.licensing), whose licence
 * server can't be had: only the members this project calls. It always refuses: a check ends in
 * dontAllow(), never in allow().
 */
package com.android.vending.licensing;

/**
 * Hears the result of a licence check.
 */
public interface LicenseCheckerCallback {

	/** Errors of the application's own setup of the check. */
	public enum ApplicationErrorCode {
		INVALID_PACKAGE_NAME,
		NON_MATCHING_UID,
		NOT_MARKET_MANAGED,
		CHECK_IN_PROGRESS,
		INVALID_PUBLIC_KEY,
		MISSING_PERMISSION
	}

	void allow();

	void dontAllow();

	void applicationError(ApplicationErrorCode errorCode);
}
