/*
 * Connects the purchase manager to a store billing client. Product requests arriving on
 * skuProductRequest are looked up on an I/O thread, split into in-app and subscription lists and
 * published to the two product subjects. The Helper's product list observable is forwarded to the
 * observer on the main thread. Purchases, restores and status refreshes all start from the
 * products of the latest successful lookup and match them against the owned keys the billing
 * client reports. Both lifecycle hooks are empty.
 */
package com.obrinex.sadpurchase;

import android.app.Activity;

import com.obrinex.sadpurchase.structs.Error;
import com.obrinex.sadpurchase.structs.ProductRequest;
import com.obrinex.sadpurchase.structs.PurchaseProduct;
import com.obrinex.sadpurchase.structs.PurchaseStatus;
import com.obrinex.utils.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import store.billing.BillingClient;

/**
 * The store helper: looks the requested products up in the app store's billing service, buys,
 * restores and refreshes statuses there, and hands the results to the purchase manager.
 */
class StoreHelper extends Helper {
    private static final String TAG = "eco-nativeiap-storehelper";

    private final BillingClient billing = BillingClient.getInstance();

    StoreHelper(Activity context, PurchaseManagerObserver purchaseManagerObserver) {
        super(context, purchaseManagerObserver);

        // The billing lookup is a blocking call, so requests are handled on the I/O scheduler; an
        // error reaching this subscriber is logged and ends the subscription.
        skuProductRequest
                .observeOn(Schedulers.io())
                .subscribe(this::queryProducts, e -> Logger.e(TAG, "product request", e));

        // The observer is called on the main thread with each product list the Helper emits.
        getPurchaseProductsList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(purchaseManagerObserver::updatePurchaseProduct, e -> Logger.e(TAG, "products", e));
    }

    /**
     * The in-app list goes first, so the subscription list that follows is paired with it.
     */
    private void queryProducts(Map<String, ProductRequest> requests) {
        // Requests are re-keyed by product key so each store result can be matched back to its
        // request; when two requests share a key, the one met later in iteration wins.
        Map<String, ProductRequest> byKey = new HashMap<>();
        for (ProductRequest request : requests.values()) {
            byKey.put(request.getKey(), request);
        }
        List<PurchaseProduct> subscriptions = new ArrayList<>();
        List<PurchaseProduct> inApps = new ArrayList<>();
        try {
            // Only the keys go to the store; a requested product the store does not return is
            // simply absent from both lists.
            for (BillingClient.Product product : billing.queryProducts(byKey.keySet())) {
                // Price and period come from the store, and key, name, type and group from the
                // request. A type of "subs" goes to subscriptions, and any other type, null
                // included, goes to in-apps. A returned key that was never requested gives a null
                // request and fails here, which is reported as an init failure.
                PurchaseProduct purchaseProduct = new PurchaseProduct(byKey.get(product.key), product.price, product.period);
                ("subs".equals(purchaseProduct.getType()) ? subscriptions : inApps).add(purchaseProduct);
            }
        } catch (Exception e) {
            // On any failure nothing is published, so the product subjects keep what they held
            // before and only the failure message is sent.
            sendIAPInitResult(false, e.getMessage());
            return;
        }
        sendIAPInitResult(true, null);
        inappPurchaseProductList.onNext(inApps);
        // Both lists are published even when empty, so an empty answer replaces the products of
        // earlier requests.
        subPurchaseProductList.onNext(subscriptions);
    }

    @Override
    protected void launchInapp(PurchaseProduct product) {
        // The shown event is sent before the store flow starts, so it is counted even when the
        // purchase is later cancelled or fails.
        sendPurchaseShownToAnalytics(product, source);
        billing.purchase(product.getKey(), (responseCode, productKey) -> {
            // Every code other than OK, including a user cancel, becomes an Error on
            // errorResponse, and no status is produced.
            if (responseCode != BillingClient.OK) {
                errorResponse.onNext(getLaunchErrorsData(responseCode));
                return;
            }
            // On success the product is reported as purchased; for a subscription, ownedStatus
            // also marks its group's trial as used.
            purchaseDidComplete(ownedStatus(product));
        });
    }

    @Override
    protected void restore() {
        // The store is queried afresh. An empty result means none of the latest products is owned,
        // or no lookup has succeeded yet.
        List<PurchaseStatus> restored = new ArrayList<>();
        for (PurchaseStatus status : statuses()) {
            if (status.getState() == PurchaseStatus.State.PURCHASED) {
                restored.add(status);
            }
        }
        purchaseManagerObserver.restoreDidComplete(restored);
    }

    @Override
    protected void updatePurchaseStatus() {
        // Reports every product of the latest lookup, owned or not, each with its trial
        // availability set.
        purchaseManagerObserver.updateStatusDidComplete(statuses());
    }

    /** The status in the store of each product listed for the latest request. */
    private List<PurchaseStatus> statuses() {
        List<PurchaseStatus> statuses = new ArrayList<>();
        // One store query per call; a product counts as owned when its exact key appears in this
        // list.
        List<String> owned = billing.queryPurchases();
        for (PurchaseProduct product : products()) {
            if (owned.contains(product.getKey())) {
                statuses.add(ownedStatus(product));
            } else {
                // Not owned: the state is UNPURCHASED, and trial availability is still set.
                PurchaseStatus status = new PurchaseStatus(product);
                status.setState(PurchaseStatus.State.UNPURCHASED);
                setTrialVersionAvailable(status);
                statuses.add(status);
            }
        }
        return statuses;
    }

    /**
     * An owned subscription has used its group's trial.
     */
    private PurchaseStatus ownedStatus(PurchaseProduct product) {
        if ("subs".equals(product.getType())) {
            // The group is marked before the trial availability of this status is set below.
            keepNoneTrialVersionAvailable(product.getSubscriptionGroup());
        }
        PurchaseStatus status = new PurchaseStatus(product);
        status.setState(PurchaseStatus.State.PURCHASED);
        setTrialVersionAvailable(status);
        return status;
    }

    /** The products the store listed for the latest request. */
    private List<PurchaseProduct> products() {
        List<PurchaseProduct> products = new ArrayList<>();
        // In-apps come first, then subscriptions; a subject that has never received a list adds
        // nothing, so before the first successful lookup this returns an empty list.
        if (inappPurchaseProductList.hasValue()) {
            products.addAll(inappPurchaseProductList.getValue());
        }
        if (subPurchaseProductList.hasValue()) {
            products.addAll(subPurchaseProductList.getValue());
        }
        return products;
    }

    /**
     * The store keeps no product list of its own here: each request is looked up anew.
     */
    @Override
    protected void skuListClear() {
    }

    @Override
    protected Error getLaunchErrorsData(int responseCode) {
        switch (responseCode) {
            case BillingClient.USER_CANCELED:
                return new Error(responseCode, "purchase canceled by the user");
            case BillingClient.ITEM_UNAVAILABLE:
                return new Error(responseCode, "item unavailable");
            default:
                // Other codes keep their number in the message; for example, code 5 gives "billing
                // error 5".
                return new Error(responseCode, "billing error " + responseCode);
        }
    }

    @Override
    protected boolean isUserCanceled(PurchaseStatus purchaseStatus) {
        // Only an error whose id equals the store's cancel code counts, and a status with no error
        // is never a cancel.
        return purchaseStatus.getError() != null && purchaseStatus.getError().getErrorId() == BillingClient.USER_CANCELED;
    }

    @Override
    public void onResumed(Activity activity) {
    }

    @Override
    public void onStopped(Activity activity) {
    }
}
