/*
 * Stand-in for the in-app billing service interface (com.android.vending.billing), whose service
 * can't be had: only the member this project calls. Every request is answered unpaid.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The billing service. Requests and answers are bundles; "RESPONSE_CODE" 0 means done.
 */
public interface IMarketBillingService extends IInterface {

	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	/**
	 * The service's binder. This stand-in answers every request with RESPONSE_CODE
	 * RESULT_BILLING_UNAVAILABLE and nothing else: billing is not supported, no purchase starts
	 * (no PURCHASE_INTENT) and no request gets an id (no REQUEST_ID).
	 */
	public static class Stub extends Binder implements IMarketBillingService {

		public static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		/** Raw code of an answer that billing is not available. */
		public static final int RESULT_BILLING_UNAVAILABLE = 3;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** @return the service behind the binder, or null */
		public static IMarketBillingService asInterface(final IBinder binder) {
			if (binder == null) {
				return null;
			}
			final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IMarketBillingService ? (IMarketBillingService) local : null;
		}

		public IBinder asBinder() {
			return this;
		}

		public Bundle sendBillingRequest(final Bundle request) throws RemoteException {
			final Bundle response = new Bundle();
			response.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
			return response;
		}
	}
}
