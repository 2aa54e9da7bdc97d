/*
 * Relays billing events from the app's Rx event bus into typed RxJava subjects. The single
 * instance, made by getInstance, subscribes in its constructor to eight named bus channels; each
 * chain takes the event's "value" entry, casts it to a List or Map, and re-emits it on the subject
 * of the same name. The two list channels also cache their latest list in fields, so getInapps and
 * getSubscriptions answer without subscribing. A value of the wrong type ends that channel's chain
 * instead of reaching subscribers.
 */
package com.obrinex.adfactory;

import com.obrinex.rxbase.Rx;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LegacyPurchaseManager {
    private static final String TAG = "eco-fs-purchase";

    /**
     * PublishSubjects deliver only to subscribers present when a value is emitted and replay
     * nothing, which is why the two latest lists are also kept in fields below.
     */
    private PublishSubject<List<Map<String, Object>>> didUpdateSubscriptions;
    private PublishSubject<List<Map<String, Object>>> didUpdateInApps;
    private PublishSubject<Map<String, Object>> inAppPurchaseDidComplete;
    private PublishSubject<Map<String, Object>> inAppRestoreDidComplete;
    private PublishSubject<Map<String, Object>> subscriptionPurchaseDidComplete;
    private PublishSubject<Map<String, Object>> subscriptionRestoreDidComplete;
    private PublishSubject<Map<String, Object>> restoreDidFailWithError;
    private PublishSubject<Map<String, Object>> didFailToUpdateInAppsAndSubscriptionsWithError;

    /**
     * Both start empty, so the getters return an empty list before the first update; each update
     * replaces the reference, so a caller holding an earlier list keeps that list rather than the
     * new one.
     */
    private List<Map<String, Object>> inapps = new ArrayList<>();
    private List<Map<String, Object>> subscriptions = new ArrayList<>();

    private static LegacyPurchaseManager instance;

    private LegacyPurchaseManager() {

        didUpdateSubscriptions = PublishSubject.create();
        didUpdateInApps = PublishSubject.create();
        inAppPurchaseDidComplete = PublishSubject.create();
        inAppRestoreDidComplete = PublishSubject.create();
        subscriptionPurchaseDidComplete = PublishSubject.create();
        subscriptionRestoreDidComplete = PublishSubject.create();
        restoreDidFailWithError = PublishSubject.create();
        didFailToUpdateInAppsAndSubscriptionsWithError = PublishSubject.create();

        // The field is assigned before re-emitting, so a subscriber of didUpdateSubscriptions that
        // calls getSubscriptions sees the new list. A value that is not a List fails the cast, and
        // a null value fails in map under RxJava 2; the error is logged, then onErrorResumeNext
        // completes the chain, so later events on this channel are neither cached nor forwarded.
        Rx.subscribe("didUpdateSubscriptions")
                .map(event -> event.get("value"))
                .cast(List.class)
                .doOnError(error -> Logger.e(TAG, error.getMessage()))
                .doOnNext(subs -> subscriptions = subs)
                .doOnNext(subs -> didUpdateSubscriptions.onNext(subs))
                .onErrorResumeNext(Observable.<List<Map<String, Object>>>empty())
                .subscribe(s -> Logger.d(TAG, "set subscriptions: " + s.toString()));

        // Same flow as the subscription chain, caching into inapps and emitting on
        // didUpdateInApps.
        Rx.subscribe("didUpdateInApps")
                .map(event -> event.get("value"))
                .cast(List.class)
                .doOnError(error -> Logger.e(TAG, error.getMessage()))
                .doOnNext(inApps -> inapps = inApps)
                .doOnNext(inApps -> didUpdateInApps.onNext(inApps))
                .onErrorResumeNext(Observable.<List<Map<String, Object>>>empty())
                .subscribe(s -> Logger.d(TAG, "set inapps: " + s.toString()));

        // Each of these six chains unwraps "value", requires a Map and re-emits it unchanged on
        // the matching subject; a failed cast ends that chain without any log.
        Rx.subscribe("inAppPurchaseDidComplete")
                .map(o -> o.get("value"))
                .cast(Map.class)
                .onErrorResumeNext(Observable.empty())
                .subscribe(o -> {
                    Logger.d(TAG, "in-app purchase did complete ");
                    inAppPurchaseDidComplete.onNext(o);
                });

        Rx.subscribe("inAppRestoreDidComplete")
                .map(o -> o.get("value"))
                .cast(Map.class)
                .onErrorResumeNext(Observable.empty())
                .subscribe(o -> {
                    Logger.d(TAG, "in-app purchase did restore ");
                    inAppRestoreDidComplete.onNext(o);
                });

        Rx.subscribe("subscriptionPurchaseDidComplete")
                .map(o -> o.get("value"))
                .cast(Map.class)
                .onErrorResumeNext(Observable.empty())
                .subscribe(o -> {
                    Logger.d(TAG, "sub purchase did complete ");
                    subscriptionPurchaseDidComplete.onNext(o);
                });

        Rx.subscribe("subscriptionRestoreDidComplete")
                .map(o -> o.get("value"))
                .cast(Map.class)
                .onErrorResumeNext(Observable.empty())
                .subscribe(o -> {
                    Logger.d(TAG, "sub purchase did restore ");
                    subscriptionRestoreDidComplete.onNext(o);
                });

        Rx.subscribe("restoreDidFailWithError")
                .map(o -> o.get("value"))
                .cast(Map.class)
                .onErrorResumeNext(Observable.empty())
                .subscribe(o -> {
                    Logger.d(TAG, "restore failed with error ");
                    restoreDidFailWithError.onNext(o);
                });

        Rx.subscribe("didFailToUpdateInAppsAndSubscriptionsWithError")
                .map(o -> o.get("value"))
                .cast(Map.class)
                .onErrorResumeNext(Observable.empty())
                .subscribe(o -> {
                    Logger.d(TAG, "did fail to update inapps and subs with error ");
                    didFailToUpdateInAppsAndSubscriptionsWithError.onNext(o);
                });

    }

    /**
     * Returned as PublishSubject rather than Observable, so callers can also push values into it.
     */
    public PublishSubject<List<Map<String, Object>>> getDidUpdateSubscriptions() {
        return didUpdateSubscriptions;
    }

    public PublishSubject<List<Map<String, Object>>> getDidUpdateInApps() {
        return didUpdateInApps;
    }

    public Observable<Map<String, Object>> getInAppPurchaseDidComplete() {
        return inAppPurchaseDidComplete;
    }

    public Observable<Map<String, Object>> getInAppRestoreDidComplete() {
        return inAppRestoreDidComplete;
    }

    public Observable<Map<String, Object>> getSubscriptionPurchaseDidComplete() {
        return subscriptionPurchaseDidComplete;
    }

    public Observable<Map<String, Object>> getSubscriptionRestoreDidComplete() {
        return subscriptionRestoreDidComplete;
    }

    public Observable<Map<String, Object>> getRestoreDidFailWithError() {
        return restoreDidFailWithError;
    }

    public PublishSubject<Map<String, Object>> getDidFailToUpdateInAppsAndSubscriptionsWithError() {
        return didFailToUpdateInAppsAndSubscriptionsWithError;
    }

    /**
     * Returns the reference stored by the last didUpdateInApps event, or the initial empty list.
     */
    public List<Map<String, Object>> getInapps() {
        return inapps;
    }

    public List<Map<String, Object>> getSubscriptions() {
        return subscriptions;
    }

    /**
     * Synchronized lazy creation; the bus subscriptions are set up only by the first call.
     */
    public static synchronized LegacyPurchaseManager getInstance() {

        if (instance == null) {
            instance = new LegacyPurchaseManager();
        }

        return instance;
    }

}
