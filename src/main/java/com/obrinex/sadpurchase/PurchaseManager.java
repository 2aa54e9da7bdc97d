/*
 * Creates the single purchase manager on first request and backs it with a StoreHelper; later
 * calls return the same instance and ignore the activity passed in.
 */
package com.obrinex.sadpurchase;

import android.app.Activity;

public final class PurchaseManager extends BasePurchaseManager {
	public static synchronized PurchaseManager getInstance(Activity context) {
	    if (instance == null) {
			instance = new PurchaseManager(context);
	    }

	    return instance;
	}

	PurchaseManager(Activity context) {
		super(context);
		helper = new StoreHelper(context, purchaseManagerObserver);
	}

    @Override
    public void onResumed(Activity activity) {}

	@Override
	public void onStopped(Activity activity) {}
}
