package com.welvavex.mobile.android.inapp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Connection to the market billing service. Requests wait until the service is bound and then
 * run in order; the service's later answers (broadcast by the market app) are matched to their
 * requests or passed to InAppManager. When the service cannot be bound, each request is answered
 * with RESULT_SERVICE_UNAVAILABLE.
 */
public class InAppService implements ServiceConnection {

	public static final String ACTION_BIND = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	private static final SecureRandom RANDOM = new SecureRandom();

	private Context context;
	private IMarketBillingService service;
	/** True from a successful bindService until unbind. */
	private boolean bound;
	private final LinkedList pendingRequests = new LinkedList();
	/** Requests sent to the service and still waiting for their response code, by request id. */
	private final HashMap sentRequests = new HashMap();

	private final BroadcastReceiver marketReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_RESPONSE_CODE.equals(action)) {
				InAppRequest request = (InAppRequest) sentRequests.remove(Long.valueOf(intent.getLongExtra("request_id", -1)));
				if (request != null) {
					request.responseCodeReceived(ResponseCode.valueOf(intent.getIntExtra("response_code", ResponseCode.RESULT_ERROR.ordinal())));
				}
			} else if (ACTION_NOTIFY.equals(action)) {
				InAppManager.getCurrent().fetchingPuchaseInfo();
				try {
					executeRequest(new GetPurchaseInformation(-1, intent.getStringExtra("notification_id"), generateNonce()));
				} catch (RemoteException e) {
					InAppManager.getCurrent().apiError(e.toString());
				}
			} else if (ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
				InAppManager.getCurrent().purchaseResponse(intent.getStringExtra("inapp_signed_data"),
						intent.getStringExtra("inapp_signature"));
			}
		}
	};

	public InAppService() {
	}

	public void setContext(Context context) {
		this.context = context;
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_RESPONSE_CODE);
		filter.addAction(ACTION_NOTIFY);
		filter.addAction(ACTION_PURCHASE_STATE_CHANGED);
		context.registerReceiver(marketReceiver, filter);
	}

	/**
	 * @return a random number that the service returns with purchase information
	 */
	public static long generateNonce() {
		return RANDOM.nextLong();
	}

	/**
	 * Runs the request now if the service is bound, otherwise once it is.
	 */
	public void executeRequest(InAppRequest request) throws RemoteException {
		if (service != null) {
			send(request);
			return;
		}
		pendingRequests.add(request);
		if (!bound) {
			// Bound by the explicit name of whichever service answers the market's bind action.
			Intent intent = new Intent(ACTION_BIND);
			List services = context.getPackageManager().queryIntentServices(intent, 0);
			if (!services.isEmpty()) {
				ServiceInfo info = ((ResolveInfo) services.get(0)).serviceInfo;
				intent.setClassName(info.packageName, info.name);
				bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
			}
			if (!bound) {
				failPendingRequests();
			}
		}
	}

	private void send(InAppRequest request) throws RemoteException {
		long requestId = request.executeRequest(service);
		if (requestId >= 0) {
			sentRequests.put(Long.valueOf(requestId), request);
		} else if (requestId == InAppRequest.BILLING_RESPONSE_INVALID_REQUEST_ID) {
			// The service took no request, so no response code will follow.
			request.responseCodeReceived(ResponseCode.RESULT_ERROR);
		}
	}

	private void failPendingRequests() {
		while (!pendingRequests.isEmpty()) {
			((InAppRequest) pendingRequests.removeFirst()).responseCodeReceived(ResponseCode.RESULT_SERVICE_UNAVAILABLE);
		}
	}

	public void onServiceConnected(ComponentName name, IBinder binder) {
		service = IMarketBillingService.Stub.asInterface(binder);
		while (!pendingRequests.isEmpty()) {
			InAppRequest request = (InAppRequest) pendingRequests.removeFirst();
			try {
				send(request);
			} catch (RemoteException e) {
				request.responseCodeReceived(ResponseCode.RESULT_SERVICE_UNAVAILABLE);
			}
		}
	}

	public void onServiceDisconnected(ComponentName name) {
		service = null;
	}

	/**
	 * Disconnects from the service and stops listening to the market.
	 */
	public void unbind() {
		if (bound) {
			context.unbindService(this);
		}
		service = null;
		bound = false;
		context.unregisterReceiver(marketReceiver);
	}
}
