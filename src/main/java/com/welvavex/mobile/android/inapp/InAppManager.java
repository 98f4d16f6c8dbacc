/*
 * Fronts the in-app billing flow. It owns the InAppService, builds request objects and hands them
 * to the service, and turns results into broadcasts with fixed action strings and extra keys that
 * InAppBroadcastReceiver listens for. The constructor stores the instance in a static slot so
 * request classes can reach it through getCurrent; shutDown unbinds the service and clears that
 * slot, after which getCurrent returns null. The constructor also sets InAppRequest's shared
 * package name from the given context.
 */
package com.welvavex.mobile.android.inapp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.RemoteException;

public class InAppManager {

	public static final String ACTION_INAPP_SUPPORTED = "com.welvavex.mobile.android.INAPP_SUPPORTED";
	public static final String INAPP_SUPPORTED = "InApp_Supported";
	
	public static final String ACTION_INAPP_ERROR = "com.welvavex.mobile.android.INAPP_ERROR";
	public static final String INAPP_ERROR = "InApp_Error";
	
	public static final String ACTION_INAPP_INITIATE = "com.welvavex.mobile.android.INAPP_INITIATE";
	public static final String INAPP_INITIATE = "InApp_Initiate";

	public static final String ACTION_INAPP_CANCELED = "com.welvavex.mobile.android.INAPP_CANCELED";
	public static final String INAPP_CANCELED = "InApp_Canceled";
	
	public static final String ACTION_INAPP_FETCHING = "com.welvavex.mobile.android.INAPP_FETCHING";
	public static final String ACTION_INAPP_COMPLETE = "com.welvavex.mobile.android.INAPP_COMPLETE";

	public static final String INAPP_COMPLETE = "InApp_Complete";
	public static final String INAPP_COMPLETE_SIGNATURE = "InApp_Complete_Signature";

	/**
	 * Holds only the most recently constructed manager; constructing a second one replaces the
	 * first here.
	 */
	private static InAppManager current;

	private Context context;
	private InAppService inAppService;

	private Handler mHandler;

	public InAppManager(Context context) {
		current = this;
		this.context = context;
		setup(context);
		// InAppRequest.packageName is static, so every request instance shares this value, and it
		// is set only after setup has created the service.
		InAppRequest.packageName = context.getPackageName();
	}

	public static InAppManager getCurrent() {
		return current;
	}

	protected void setup(Context context) {
		mHandler = new Handler();
		this.inAppService = new InAppService();
		this.inAppService.setContext(context);
    }

	protected void shutDown() {
		this.inAppService.unbind();
		current = null;
	}

	//-----------------------
	//	send notifications
	//-----------------------
	void inAppSupported(boolean supported) {
		// Each sender below wraps its arguments in an Intent under a fixed extra key. Those key
		// names must match what InAppBroadcastReceiver.onReceive reads, or the receiver gets
		// defaults or nulls.
		Intent intent = new Intent(ACTION_INAPP_SUPPORTED);
		intent.putExtra(INAPP_SUPPORTED, supported);
		context.sendBroadcast(intent);
	}

	void initiatePurchase(PendingIntent pendingIntent) {
		Intent intent = new Intent(ACTION_INAPP_INITIATE);
		intent.putExtra(INAPP_INITIATE, pendingIntent);
		context.sendBroadcast(intent);
	}

	void fetchingPuchaseInfo() {
		Intent intent = new Intent(ACTION_INAPP_FETCHING);
		context.sendBroadcast(intent);
	}

	void userCanceled(String productId) {
		Intent intent = new Intent(ACTION_INAPP_CANCELED);
		intent.putExtra(INAPP_CANCELED, productId);
		context.sendBroadcast(intent);
	}

	void purchaseResponse(String transactions, String signature) {
		Intent intent = new Intent(ACTION_INAPP_COMPLETE);
		intent.putExtra(INAPP_COMPLETE, transactions);
		intent.putExtra(INAPP_COMPLETE_SIGNATURE, signature);
		context.sendBroadcast(intent);
	}

	void apiError(String error) {
		Intent intent = new Intent(ACTION_INAPP_ERROR);
		intent.putExtra(INAPP_ERROR, error);
		context.sendBroadcast(intent);
	}

	//-------------------------------
	//	Checks on initialization
	//-------------------------------
	public void checkBillingSupported() {
		// A RemoteException from the service is only printed here, not rethrown, so the caller
		// gets no exception.
		try {
			inAppService.executeRequest(new CheckSupported());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	//-------------------------------
	//		MARKET SPECIFIC
	//-------------------------------
    public void requestPurchase(String googleMarketProductId, int welvavexSKU) throws RemoteException {
        // The numeric SKU travels as the developer payload in decimal string form; for example, 42
        // becomes "42" and is sent alongside the market product ID.
        requestPurchase(googleMarketProductId, Integer.toString(welvavexSKU));
    }

	private void requestPurchase(String productId, String developerPayload) throws RemoteException {
		inAppService.executeRequest(new PurchaseRequest(productId, developerPayload));
    }

	public void restoreTransactions() throws RemoteException {
		// Each restore call uses a freshly generated nonce from InAppService.
		inAppService.executeRequest(new RestoreTransactions(InAppService.generateNonce()));
    }

	//-------------------------------
	//	Tools
	//-------------------------------
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		/**
		 * Maps an ordinal from the billing data to a state. Any index outside 0..2, such as -1 or
		 * 3, falls back to CANCELED rather than throwing.
		 */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] purchaseStates = PurchaseState.values();
			if (index < 0 || index >= purchaseStates.length) {
			    return CANCELED;
			}
			return purchaseStates[index];
		}
	};

	//---------------------
	//		listeners
	//---------------------
	public interface OnInAppSupportedListener {
		/**
		 * @param supported If the current platform supports in app
		 */
		void onInAppSupported(boolean supported);
	}

	public interface OnPurchaseListener {
		/**
		 * @param intent The platform's intent for in app purchase.
		 */
		void onInitiatePurchase(PendingIntent intent);

		/**
		 * Called during the update process. Implementations can throw up a
		 * progress spinner.
		 */
		void onFetchingPuchaseInfo();

		/**
		 * @param transaction Transaction that was verified
		 * @param JSONPurchaseConfirmation Raw JSON data with response
		 * @param JSONSignature String signature of JSONPurchaseConfirmation
		 */
		void onPurchaseVerified(VerifiedTransaction transaction, String JSONPurchaseConfirmation, String JSONSignature);

		/**
		 * @param transaction canceled transaction
		 */
		void onPurchaseCanceled(VerifiedTransaction transaction);
		
		/**
		 * @param transaction refunded transaction
		 */
		void onPurchaseRefunded(VerifiedTransaction transaction);

		/**
		 * @param productId User canceled request with item id
		 */
		void onUserCanceled(String productId);
	}

	public interface OnAPIErrorListener {

		/**
		 * @param error Error message
		 */
		void onAPIError(String error);
	}
}
