/*
 * Asks the billing service to restore past transactions, tags the request with a nonce, and
 * returns the service's request ID or the invalid-ID constant.
 */
package com.welvavex.mobile.android.inapp;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

public class RestoreTransactions extends InAppRequest {

	long nonce;
	
	/**
	 * The no-argument form leaves the nonce at 0.
	 */
	public RestoreTransactions() {
		super(-1);
	}
	
	public RestoreTransactions(long nonce) {
		this();
		this.nonce = nonce;
	}
	
	@Override
	protected long executeRequest(IMarketBillingService service) throws RemoteException {
		Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
        request.putLong("NONCE", nonce);

		Bundle response = service.sendBillingRequest(request);
		long requestId = response.getLong("REQUEST_ID", BILLING_RESPONSE_INVALID_REQUEST_ID);
		
		return requestId;
	}
}
