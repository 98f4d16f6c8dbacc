/*
 * Receives the in-app billing broadcasts that InAppManager sends and turns each one into a call on
 * whichever listener has been set. registerInAppReceiver must be called with a Context before any
 * broadcast can arrive, and it subscribes to all six actions. onReceive matches the action, reads
 * its extra and routes it to a package-private dispatcher, which does nothing when the matching
 * listener is null. Purchase completion broadcasts are parsed into transactions, and each
 * transaction is dispatched according to its purchase state.
 */
package com.welvavex.mobile.android.inapp;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.welvavex.mobile.android.inapp.InAppManager.OnAPIErrorListener;
import com.welvavex.mobile.android.inapp.InAppManager.OnInAppSupportedListener;
import com.welvavex.mobile.android.inapp.InAppManager.OnPurchaseListener;

import java.util.ArrayList;

public class InAppBroadcastReceiver extends BroadcastReceiver {

	private final static String TAG = "InAppReceiver";

	public InAppBroadcastReceiver() {}
	
	/**
	 * Each action added here needs a matching branch in onReceive, otherwise it falls through to
	 * the warning log.
	 */
	public void registerInAppReceiver(Context context) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(InAppManager.ACTION_INAPP_SUPPORTED);
		intentFilter.addAction(InAppManager.ACTION_INAPP_ERROR);
		intentFilter.addAction(InAppManager.ACTION_INAPP_INITIATE);
		intentFilter.addAction(InAppManager.ACTION_INAPP_CANCELED);
		intentFilter.addAction(InAppManager.ACTION_INAPP_FETCHING);
		intentFilter.addAction(InAppManager.ACTION_INAPP_COMPLETE);
		context.registerReceiver(this, intentFilter);
	}
    
    @Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (InAppManager.ACTION_INAPP_SUPPORTED.equals(action)) {
			// Defaults to false when the extra is absent, so a broadcast without it reads as
			// unsupported.
			boolean supported = intent.getBooleanExtra(InAppManager.INAPP_SUPPORTED, false);
			inAppSupported(supported);
		} else if (InAppManager.ACTION_INAPP_ERROR.equals(action)) {
			String error = intent.getStringExtra(InAppManager.INAPP_ERROR);
			apiError(error);
		} else if (InAppManager.ACTION_INAPP_INITIATE.equals(action)) {
			PendingIntent pendingIntent = intent.getParcelableExtra(InAppManager.INAPP_INITIATE);
			initiatePurchase(pendingIntent);
		} else if (InAppManager.ACTION_INAPP_CANCELED.equals(action)) {
			String productId = intent.getStringExtra(InAppManager.INAPP_CANCELED);
			userCanceled(productId);
		} else if (InAppManager.ACTION_INAPP_FETCHING.equals(action)) {
			fetchingPuchaseInfo();
		} else if (InAppManager.ACTION_INAPP_COMPLETE.equals(action)) {
			String transactions = intent.getStringExtra(InAppManager.INAPP_COMPLETE);
			String signature = intent.getStringExtra(InAppManager.INAPP_COMPLETE_SIGNATURE);
			purchaseResponse(transactions, signature);
		} else {
			// Only reached for an action this receiver was not registered for, since each
			// registered action has a branch above.
			Log.w(TAG, "unexpected action: " + action);
		}
	}

	private OnInAppSupportedListener inAppSupportedListener;

	void inAppSupported(boolean supported) {
		if (inAppSupportedListener != null) {
			inAppSupportedListener.onInAppSupported(supported);
		}
	}

	/**
	 * One listener receives the initiate, fetching and user-cancel callbacks as well as every
	 * per-transaction callback.
	 */
	private OnPurchaseListener purchaseListener;

	void initiatePurchase(PendingIntent pendingIntent) {
		if (purchaseListener != null) {
			purchaseListener.onInitiatePurchase(pendingIntent);
		}
	}

	void fetchingPuchaseInfo() {
		if (purchaseListener != null) {
			purchaseListener.onFetchingPuchaseInfo();
		}
	}

	void userCanceled(String productId) {
		if (purchaseListener != null) {
			purchaseListener.onUserCanceled(productId);
		}
	}

	void purchaseResponse(String transactions, String signature) {
		if (purchaseListener != null) {
			// A single completion broadcast may carry several transactions, and each one gets its
			// own callback; every verified transaction receives the same raw JSON and signature
			// strings, not a per-transaction slice.
			ArrayList<VerifiedTransaction> purchaseList = VerifiedTransaction.parsePurchaseData(transactions);
			for (VerifiedTransaction purchase : purchaseList) {
				switch (purchase.purchaseState) {
				case PURCHASED:
					purchaseListener.onPurchaseVerified(purchase, transactions, signature);
					break;
				case CANCELED:
					purchaseListener.onPurchaseCanceled(purchase);
					break;
				case REFUNDED:
					purchaseListener.onPurchaseRefunded(purchase);
					break;
				default:
					// should never happen
					break;
				}
			}
		}
	}

	private OnAPIErrorListener errorListener;

	void apiError(String error) {
		if (errorListener != null) {
			errorListener.onAPIError(error);
		}
	}

	public void setInAppSupportedListener(OnInAppSupportedListener inAppSupportedListener) {
		this.inAppSupportedListener = inAppSupportedListener;
	}

	public void setPurchaseListener(OnPurchaseListener purchaseListener) {
		this.purchaseListener = purchaseListener;
	}

	public void setErrorListener(OnAPIErrorListener errorListener) {
		this.errorListener = errorListener;
	}

}
