package com.welvavex.mobile.android.inapp;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

/**
 * One request to the market billing service, run by InAppService once it is bound. The service
 * later reports the request's response code through responseCodeReceived.
 */
public abstract class InAppRequest {

	/** Returned by executeRequest when the request failed before the service took it. */
	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
	/** Returned by executeRequest when the answer was handled at once and none will follow. */
	public static final long BILLING_RESPONSE_IGNORE_REQUEST_ID = -2;

	/** The application package, set by InAppManager. */
	public static String packageName;

	protected final int startId;

	public InAppRequest(int startId) {
		this.startId = startId;
	}

	/**
	 * Sends the request to the service.
	 *
	 * @return the service's request id, or one of the BILLING_RESPONSE_ constants
	 */
	protected abstract long executeRequest(IMarketBillingService service) throws RemoteException;

	protected Bundle makeRequestBundle(String method) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", packageName);
		return request;
	}

	/**
	 * Any code other than RESULT_OK is reported to the app as an error.
	 */
	protected void responseCodeReceived(ResponseCode responseCode) {
		if (responseCode != ResponseCode.RESULT_OK) {
			InAppManager.getCurrent().apiError(responseCode.name());
		}
	}
}
