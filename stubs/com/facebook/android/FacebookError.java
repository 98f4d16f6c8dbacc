/*
 * Stand-in for the old Facebook Android SDK (com.facebook.android), a sign-in service that is not
 * rebuilt here: only the members this project calls, so that its code runs. Sign-in always ends
 * in an error, since no Facebook service can be reached.
 */
package com.facebook.android;

/**
 * An error answered by Facebook.
 */
public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(final String message) {
		super(message);
	}
}
