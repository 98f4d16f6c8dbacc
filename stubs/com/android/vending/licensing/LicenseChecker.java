/*
 * Stand-in for the licence verification library (com.android.vending.licensing), whose licence
 * server can't be had: only the members this project calls. It always refuses: a check ends in
 * dontAllow(), never in allow().
 */
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Checks the application's licence. No licence server can be reached, so every check gets the
 * answer NOT_LICENSED, which the policy is given, and ends in dontAllow() on the main thread
 * (after the caller has returned, as an answer from a server would).
 */
public class LicenseChecker {

	private final Policy policy;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public LicenseChecker(final Context context, final Policy policy, final String encodedPublicKey) {
		this.policy = policy;
	}

	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		handler.post(new Runnable() {
			public void run() {
				final ResponseData data = new ResponseData();
				data.responseCode = ResponseData.NOT_LICENSED;
				policy.processServerResponse(Policy.LicenseResponse.NOT_LICENSED, data);
				callback.dontAllow();
			}
		});
	}

	/** Drops the checks that have not been answered yet. */
	public synchronized void onDestroy() {
		handler.removeCallbacksAndMessages(null);
	}
}
