/*
 * Requests purchase details for one notification ID, tags the request with a nonce, and returns
 * the request ID the billing service assigns, or the invalid-ID constant when the response carries
 * none.
 */
package com.welvavex.mobile.android.inapp;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

public class GetPurchaseInformation extends InAppRequest {
        
        final String notifyId;
        long nonce;

        public GetPurchaseInformation(int startId, String notifyId, long nonce) {
            super(startId);
            this.notifyId = notifyId;
            this.nonce = nonce;
        }
        
        @Override
        protected long executeRequest(IMarketBillingService service) throws RemoteException {
            Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
            request.putLong("NONCE", nonce);
            // Only a single notification ID is sent per request, wrapped in a one-element array.
            request.putStringArray("NOTIFY_IDS", new String[] { notifyId });
            
			Bundle response = service.sendBillingRequest(request);
			long requestId = response.getLong("REQUEST_ID", BILLING_RESPONSE_INVALID_REQUEST_ID);
			
			return requestId;
        }
    }
