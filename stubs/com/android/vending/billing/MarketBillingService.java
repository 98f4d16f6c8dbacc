/*
 * Stand-in for the in-app billing service (com.android.vending.billing), which can't be had:
 * the service the application binds to, answering every request unpaid.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound through the action "com.android.vending.billing.MarketBillingService.BIND"; its binder is
 * {@link IMarketBillingService.Stub}.
 */
public class MarketBillingService extends Service {

	private final IMarketBillingService.Stub binder = new IMarketBillingService.Stub();

	@Override
	public IBinder onBind(final Intent intent) {
		return binder;
	}
}
