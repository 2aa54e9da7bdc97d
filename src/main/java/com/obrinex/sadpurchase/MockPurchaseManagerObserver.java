package com.obrinex.sadpurchase;

import java.util.Map;

/**
 * The host's side of the legacy purchase relay: it is asked to buy and restore in the store, and
 * told what MockPurchaseManager hands back to the offer pages.
 */
public interface MockPurchaseManagerObserver {

    /**
     * The three should-calls ask the host to act in the store. The remaining calls pass results
     * on.
     */
    void shouldRestorePurchases();

    void shouldPurchaseSubscription(Map<String, Object> subscription);

    void shouldPurchaseInApp(Map<String, Object> inApp);

    void didUpdateSubscriptions();

    void didUpdateInApps();

    void didFailToUpdateInAppsAndSubscriptionsWithError(Map<String, Object> error);

    void inAppPurchaseDidComplete(Map<String, Object> result);

    void inAppRestoreDidComplete(Map<String, Object> result);

    void subscriptionPurchaseDidComplete(Map<String, Object> result);

    void subscriptionRestoreDidComplete(Map<String, Object> result);

    void restoreDidFailWithError(Map<String, Object> error);
}
