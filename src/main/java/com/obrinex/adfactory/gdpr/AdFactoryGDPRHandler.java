/*
 * Turns bus events into a single GDPR-closed signal, exposed as gdprClosed, while gdprDefaultReady
 * tracks whether a "default_ready" value has arrived since the last close. The constructor wires
 * three chains. The first closes directly on the first policy closed or accepted event, unless
 * default_ready becomes true first. The second, after any default_ready value, closes on the next
 * activity resume once a policy event has been seen. The third resets gdprDefaultReady to false
 * after each close. getInstance hands out one shared, lazily built handler.
 */
package com.obrinex.adfactory.gdpr;

import com.obrinex.rxbase.ActivityCallback;
import com.obrinex.rxbase.Rx;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.Map;

public final class AdFactoryGDPRHandler {
    protected static final String TAG = "eco-ad-factory-gdpr";
    private final BehaviorSubject<Map<String, Object>> gdprClosed = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> gdprDefaultReady = BehaviorSubject.createDefault(false);
    private static AdFactoryGDPRHandler instance;

    public AdFactoryGDPRHandler() {
        // Stops listening once gdprDefaultReady holds true, so from then on the close can only
        // come from the resume chain below.
        getPolicyClosedOrAccepted()
                .takeUntil(
                        gdprDefaultReady
                                .filter(ok -> ok)
                )
                .doOnNext(map -> Logger.v(TAG, "gdpr showing no need"))
                .doOnNext(gdprClosed::onNext)
                .subscribe(map -> Logger.v(TAG, "gdpr showing no need"));

        // Runs for false as well as true. withLatestFrom drops resumes that happen before this
        // fresh policy subscription has emitted, and take(1) means only one close comes from this
        // chain.
        Rx.subscribeOnComputation("default_ready", Boolean.class)
                .doOnNext(gdprDefaultReady::onNext)
                .doOnNext(ok -> Logger.v(TAG, "awaitForPolicy_ready->" + ok))
                .flatMap(aBoolean -> ActivityCallback.onResumed
                                .doOnNext(activity -> Logger.v(TAG, "acrivity onResumed:" + activity.getLocalClassName()))
                                .withLatestFrom(
                                        getPolicyClosedOrAccepted(),
                                        (activity, policy) -> policy
                                )
                )
                .take(1)
                .doOnNext(gdprClosed::onNext)
                .subscribe(map -> Logger.v(TAG, "gdpr closed"));
        gdprClosed
                .observeOn(Schedulers.computation())
                .doOnNext(map -> gdprDefaultReady.onNext(false))
                .subscribe();
    }

    public BehaviorSubject<Map<String, Object>> getGdprClosed() {
        return gdprClosed;
    }

    public BehaviorSubject<Boolean> getGdprDefaultReady() {
        return gdprDefaultReady;
    }

    /**
     * Each call subscribes anew to the three bus topics and passes on only the first event from
     * any of them.
     */
    private Observable<Map<String, Object>> getPolicyClosedOrAccepted() {
        return Observable.merge(
                Rx.subscribeOnComputation("policy_closed"),
                Rx.subscribeOnComputation("policy_accepted"),
                Rx.subscribeOnComputation("non_eu_policy_accepted")
        )
                .take(1)
                .doOnNext(map -> Logger.v(TAG, "getNon_eu_policy_accepted :" + map.get("id")));
    }

    public static synchronized AdFactoryGDPRHandler getInstance() {
        if (instance == null) {
            instance = new AdFactoryGDPRHandler();
        }
        return instance;
    }
}
