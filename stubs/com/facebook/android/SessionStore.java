/*
 * Stand-in for the old Facebook Android SDK (com.facebook.android), a sign-in service that is not
 * rebuilt here: only the members this project calls, so that its code runs. Sign-in always ends
 * in an error, since no Facebook service can be reached.
 */
package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps a session's token and expiry in the application's preferences.
 */
public final class SessionStore {

	private static final String PREFS = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";

	private SessionStore() {
	}

	public static boolean save(final Facebook session, final Context context) {
		final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putLong(EXPIRES, session.getAccessExpires());
		return editor.commit();
	}

	/** @return whether a saved token was put into the session */
	public static boolean restore(final Facebook session, final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		session.setAccessToken(prefs.getString(TOKEN, null));
		session.setAccessExpires(prefs.getLong(EXPIRES, 0));
		return session.getAccessToken() != null;
	}

	public static void clear(final Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
