/*
 * Stand-in for the old Facebook Android SDK (com.facebook.android), a sign-in service that is not
 * rebuilt here: only the members this project calls, so that its code runs. No Facebook service
 * can be reached: sign-in gives a session of this stand-in's own, and Graph requests fail.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * A Facebook session of an application: its access token and when it expires.
 */
public class Facebook {

	/**
	 * Hears how the sign-in dialog ended.
	 */
	public interface DialogListener {

		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(final String appId) {
		this.appId = appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(final String accessToken) {
		this.accessToken = accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(final long accessExpires) {
		this.accessExpires = accessExpires;
	}

	/**
	 * Would show the sign-in dialog; no sign-in service can be reached, so the session gets a
	 * token of its own that does not expire (0), and the listener hears that the dialog completed.
	 */
	public void authorize(final Activity activity, final String[] permissions, final DialogListener listener) {
		accessToken = Long.toHexString(new SecureRandom().nextLong());
		accessExpires = 0;
		listener.onComplete(new Bundle());
	}

	/** The stand-in starts no activity, so there is no result to take. */
	public void authorizeCallback(final int requestCode, final int resultCode, final Intent data) {
	}

	/**
	 * Ends the session here.
	 * 
	 * @return "true"
	 */
	public String logout(final Context context) throws IOException {
		accessToken = null;
		accessExpires = 0;
		return "true";
	}

	/**
	 * Would ask the Graph service for the path; it can't be reached.
	 */
	public String request(final String graphPath) throws IOException {
		throw new IOException("Facebook Graph is not available");
	}
}
