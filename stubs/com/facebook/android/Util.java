/*
 * Stand-in for the old Facebook Android SDK (com.facebook.android), a sign-in service that is not
 * rebuilt here: only the members this project calls, so that its code runs. Sign-in always ends
 * in an error, since no Facebook service can be reached.
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for Facebook answers.
 */
public final class Util {

	private Util() {
	}

	/**
	 * @return the answer as JSON
	 * @throws FacebookError when the answer is "false" or holds an error
	 */
	public static JSONObject parseJson(final String response) throws JSONException, FacebookError {
		if ("false".equals(response)) {
			throw new FacebookError("request failed");
		}
		final JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			final JSONObject error = json.optJSONObject("error");
			throw new FacebookError(error != null ? error.optString("message") : json.getString("error"));
		}
		return json;
	}
}
