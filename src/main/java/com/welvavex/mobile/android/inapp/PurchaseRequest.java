/*
 * Sends a purchase request for one product ID with an optional developer payload and forwards the
 * returned purchase intent to the current InAppManager, which broadcasts it. A user-cancel
 * response code becomes a userCanceled broadcast carrying the product ID.
 */
package com.welvavex.mobile.android.inapp;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

class PurchaseRequest extends InAppRequest {
	
	public String productId;
	public String developerPayload;
	
	public PurchaseRequest(int id) {
		super(id);
	}
	
	public PurchaseRequest(String productId, String developerPayload) {
		super(-1);
		this.productId = productId;
		this.developerPayload = developerPayload;
	}

	@Override
	protected long executeRequest(IMarketBillingService service) throws RemoteException {
		Bundle request = makeRequestBundle("REQUEST_PURCHASE");
        request.putString("ITEM_ID", productId);
        if (developerPayload != null) {
            request.putString("DEVELOPER_PAYLOAD", developerPayload);
        }	    
		
		Bundle response = service.sendBillingRequest(request);
		long requestId;
		PendingIntent pendingIntent = response.<PendingIntent>getParcelable("PURCHASE_INTENT");
		// Without a purchase intent there is nothing to forward, so no initiate broadcast is sent
		// and the invalid-ID constant is returned.
		if (pendingIntent == null) {
		    requestId = BILLING_RESPONSE_INVALID_REQUEST_ID;
		} else {
			InAppManager.getCurrent().initiatePurchase(pendingIntent);
		    requestId = response.getLong("REQUEST_ID", BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
		
		return requestId;
	}
	
	@Override
	protected void responseCodeReceived(ResponseCode responseCode) {
		// RESULT_OK produces no action here. A user cancel broadcasts the product ID instead of
		// taking the base path, and all other codes go to the base handling.
		if (responseCode != ResponseCode.RESULT_OK) {
			if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
				InAppManager.getCurrent().userCanceled(productId);
			} else {
				super.responseCodeReceived(responseCode);
			}
		}
	}
}
