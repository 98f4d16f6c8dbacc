/*
 * Stand-in for the old Facebook Android SDK (com.facebook.android), a sign-in service that is not
 * rebuilt here: only the members this project calls, so that its code runs. Sign-in always ends
 * in an error, since no Facebook service can be reached.
 */
package com.facebook.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered listeners how a sign-in ended.
 */
public final class SessionEvents {

	/**
	 * Hears the end of a sign-in.
	 */
	public interface AuthListener {

		void onAuthSucceed();

		void onAuthFail(String error);
	}

	private static final List<AuthListener> authListeners = new ArrayList<AuthListener>();

	private SessionEvents() {
	}

	public static synchronized void addAuthListener(final AuthListener listener) {
		authListeners.add(listener);
	}

	public static synchronized void removeAuthListener(final AuthListener listener) {
		authListeners.remove(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : copy()) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(final String error) {
		for (AuthListener listener : copy()) {
			listener.onAuthFail(error);
		}
	}

	private static synchronized List<AuthListener> copy() {
		return new ArrayList<AuthListener>(authListeners);
	}
}
