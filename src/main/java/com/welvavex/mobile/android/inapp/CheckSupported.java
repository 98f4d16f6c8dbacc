/*
 * Asks the billing service whether in-app billing is supported and reports the yes/no answer
 * through the current InAppManager, which broadcasts it.
 */
package com.welvavex.mobile.android.inapp;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

public class CheckSupported extends InAppRequest {
	
	public CheckSupported() {
		super(-1);
	}
	
	@Override
	protected long executeRequest(IMarketBillingService service) throws RemoteException {
		Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
		
		Bundle response = service.sendBillingRequest(request);
		int responseCode = response.getInt("RESPONSE_CODE");
		boolean supported = responseCode == ResponseCode.RESULT_OK.ordinal();

		InAppManager.getCurrent().inAppSupported(supported);
        return BILLING_RESPONSE_IGNORE_REQUEST_ID;
	}

	@Override
	protected void responseCodeReceived(ResponseCode responseCode) {
		// Any response code delivered here is first reported as unsupported, then passed on to the
		// base handling.
		InAppManager.getCurrent().inAppSupported(false);
		super.responseCodeReceived(responseCode);
	}
}
