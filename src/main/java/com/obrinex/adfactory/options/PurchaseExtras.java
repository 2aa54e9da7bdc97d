/*
 * Pulls thirteen purchase and restore streams out of an options map when built, and keeps them for
 * the getters. Each key goes through AdOption.required in turn, and throwIfFailed then turns any
 * recorded failure into a RuntimeException, so a finished instance never holds a null stream. The
 * two request channels are kept as Subjects, which the holder can push into. The other eleven are
 * typed as plain Observables and are only listened to.
 */
package com.obrinex.adfactory.options;

import android.util.Pair;

import com.obrinex.adfactory.AdFactory;
import com.obrinex.sadmanager.utils.RxUtils;

import io.reactivex.Observable;
import io.reactivex.subjects.Subject;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * The "purchase_extra_options" of an offer or a native item: the live subjects of
 * LegacyPurchaseManager and NewPurchaseManager, as FSOfferHandler and NativeHandler put them into
 * the map. Every key read here is required.
 * Some writer keys differ from the getter names: "inAppDidUpdate" → getInAppsDidUpdate(),
 * "restoreFailedWithError" → getRestoreDidFailWithError(), "restore_did_complete" →
 * getRestoreDidCompete(). "update_purchase_status" and "update_status_did_complete" are not read.
 */
public abstract class PurchaseExtras extends AdOption {

    /**
     * Typed as a Subject, not an Observable, so the holder can call onNext on the very object the
     * options map carried.
     */
    private final Subject<String> restoreProduct;
    private final Subject<Pair<String, String>> purchaseProduct;
    /**
     * A stream whose elements differ from the declared type still passes construction; the
     * mismatch surfaces as a ClassCastException only where an element is first used.
     */
    private final Observable<List<Map<String, Object>>> inAppsDidUpdate;
    private final Observable<List<Map<String, Object>>> subscriptionsDidUpdate;
    private final Observable<JSONObject> updatePurchaseProduct;
    private final Observable<Map<String, Object>> inAppPurchaseDidComplete;
    private final Observable<Map<String, Object>> subscriptionPurchaseDidComplete;
    private final Observable<JSONObject> purchaseDidComplete;
    private final Observable<Map<String, Object>> inAppRestoreDidComplete;
    private final Observable<Map<String, Object>> subscriptionRestoreDidComplete;
    private final Observable<JSONObject> restoreDidCompete;
    private final Observable<Map<String, Object>> restoreDidFailWithError;
    private final Observable<Map<String, Object>> didFailToUpdateInAppsAndSubscriptionsWithError;

    protected PurchaseExtras(String tag, Map<String, Object> optionsMap) {
        super(tag);
        Observable<Map<String, Object>> source = RxUtils.parseMapFromMap(optionsMap);
        // asSubject rejects a value that is an Observable but not a Subject; the
        // ClassCastException becomes a parsing error for this key, and reading goes on with the
        // next key.
        restoreProduct = required(source, AdFactory.RESTORE_PRODUCT, PurchaseExtras::asSubject);
        purchaseProduct = required(source, AdFactory.PURCHASE_PRODUCT, PurchaseExtras::asSubject);
        // Every read runs even after an earlier one failed, returning null for a failed key. The
        // RuntimeException finally thrown wraps the exception of the last failing key in this
        // order: with both RESTORE_PRODUCT and PURCHASE_DID_COMPLETE missing, the second one is
        // what gets reported.
        inAppsDidUpdate = required(source, AdFactory.INAPPS_DID_UPDATE, PurchaseExtras::asStream);
        subscriptionsDidUpdate = required(source, AdFactory.SUBSCRIPTIONS_DID_UPDATE, PurchaseExtras::asStream);
        updatePurchaseProduct = required(source, AdFactory.UPDATE_PURCHASE_PRODUCT, PurchaseExtras::asStream);
        inAppPurchaseDidComplete = required(source, AdFactory.IN_APP_PURCHASE_DID_COMPLETE, PurchaseExtras::asStream);
        subscriptionPurchaseDidComplete = required(source, AdFactory.SUBSCRIPTION_PURCHASE_DID_COMPLETE, PurchaseExtras::asStream);
        purchaseDidComplete = required(source, AdFactory.PURCHASE_DID_COMPLETE, PurchaseExtras::asStream);
        inAppRestoreDidComplete = required(source, AdFactory.IN_APP_RESTORE_DID_COMPLETE, PurchaseExtras::asStream);
        subscriptionRestoreDidComplete = required(source, AdFactory.SUBSCRIPTION_RESTORE_DID_COMPLETE, PurchaseExtras::asStream);
        restoreDidCompete = required(source, AdFactory.RESTORE_DID_COMPLETE, PurchaseExtras::asStream);
        restoreDidFailWithError = required(source, AdFactory.RESTORE_FAILED_WITH_ERROR, PurchaseExtras::asStream);
        didFailToUpdateInAppsAndSubscriptionsWithError = required(source,
                AdFactory.DID_FAIL_TO_UPDATE_IN_APPS_AND_SUBSCRIPTIONS_WITH_ERROR, PurchaseExtras::asStream);
        // Without this call a failed read would leave its field null and the object would be built
        // anyway.
        throwIfFailed();
    }

    /**
     * The element type cannot be checked at run time; only "is a Subject" is.
     */
    @SuppressWarnings("unchecked")
    private static <T> Subject<T> asSubject(Object value) {
        return (Subject<T>) value;
    }

    /**
     * The element type cannot be checked at run time; only "is an Observable" is.
     */
    @SuppressWarnings("unchecked")
    private static <T> Observable<T> asStream(Object value) {
        return (Observable<T>) value;
    }

    /**
     * The cast does not copy, so this is the same Subject the options map held; values pushed into
     * it reach whoever put it there.
     */
    public Subject<String> getRestoreProduct() {
        return restoreProduct;
    }

    public Subject<Pair<String, String>> getPurchaseProduct() {
        return purchaseProduct;
    }

    public Observable<List<Map<String, Object>>> getInAppsDidUpdate() {
        return inAppsDidUpdate;
    }

    public Observable<List<Map<String, Object>>> getSubscriptionsDidUpdate() {
        return subscriptionsDidUpdate;
    }

    public Observable<JSONObject> getUpdatePurchaseProduct() {
        return updatePurchaseProduct;
    }

    public Observable<Map<String, Object>> getInAppPurchaseDidComplete() {
        return inAppPurchaseDidComplete;
    }

    public Observable<Map<String, Object>> getSubscriptionPurchaseDidComplete() {
        return subscriptionPurchaseDidComplete;
    }

    public Observable<JSONObject> getPurchaseDidComplete() {
        return purchaseDidComplete;
    }

    public Observable<Map<String, Object>> getInAppRestoreDidComplete() {
        return inAppRestoreDidComplete;
    }

    public Observable<Map<String, Object>> getSubscriptionRestoreDidComplete() {
        return subscriptionRestoreDidComplete;
    }

    public Observable<JSONObject> getRestoreDidCompete() {
        return restoreDidCompete;
    }

    public Observable<Map<String, Object>> getRestoreDidFailWithError() {
        return restoreDidFailWithError;
    }

    public Observable<Map<String, Object>> getDidFailToUpdateInAppsAndSubscriptionsWithError() {
        return didFailToUpdateInAppsAndSubscriptionsWithError;
    }
}
