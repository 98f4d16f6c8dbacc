/*
 * Stand-in for the licence verification library (com.android.vending.licensing), whose licence
 * server can't be had: only the members this project calls. It always refuses: a check ends in
 * dontAllow(), never in allow().
 */
package com.android.vending.licensing;

/**
 * The raw answer of the licence server.
 */
public class ResponseData {

	/** Raw code of an answer that the application is not licensed. */
	public static final int NOT_LICENSED = 1;

	public int responseCode;
}
