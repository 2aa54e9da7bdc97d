/*
 * Keeps a current internet-availability flag and republishes its changes as app events. Provider
 * state changes are throttled and trigger an access check in InternetCheckManager. The check's
 * success or failure callbacks feed a BehaviorSubject, and getState reads its latest value. The
 * check manager's receiver follows activity start and stop.
 */
package com.obrinex.sadmanager;

import android.content.Context;

import com.obrinex.internetcheck.InternetCheckManager;
import com.obrinex.internetcheck.InternetConnectionListener;
import com.obrinex.rxbase.ActivityCallback;
import com.obrinex.rxbase.Rx;
import com.obrinex.rxbase.Wrapper;
import com.obrinex.sadmanager.exceptions.InternetCheckException;
import com.obrinex.utils.Logger;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

public class InternetState {
    private static String TAG = "eco-sad-internet-state";
    public PublishSubject<Integer> internetStateChanged = PublishSubject.create();
    /**
     * Starts at true, so getState reports online and internet_status_on is published before any
     * check completes.
     */
    public BehaviorSubject<Boolean> internetStateBehaviourSubject = BehaviorSubject.createDefault(true);
    private InternetCheckManager instance;

    public InternetState(Context ctx) {
        // Keeps the last provider state in each 500 ms window and drops repeats; instance is read
        // only when a value is emitted, after it has been assigned below.
        internetStateChanged
                .throttleLast(500, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .doOnNext(s -> instance.checkInternetAccess())
                .subscribe();

        internetStateBehaviourSubject
                .doOnNext(b -> {
                    if (b) {
                        Rx.publish("internet_status_on", TAG);
                    } else {
                        Rx.publish("internet_status_off", TAG);
                    }
                })
                .doOnNext(b -> Logger.d(TAG, "state changed:" + b.toString()))
                .subscribe();

        instance = new InternetCheckManager();
        instance.addInternetConnectionListener(new InternetConnectionListener() {
            @Override
            public void onInternetConnectionSucceeded() {
                internetStateBehaviourSubject.onNext(true);
            }

            @Override
            public void onInternetConnectionNotEstablished() {
                internetStateBehaviourSubject.onNext(false);
            }
        });
        // Registered only after instance is set, so the throttled check above never sees a null
        // manager.
        instance.addInternetProviderStateListener(internetStateChanged::onNext);

        // Errors from registering or unregistering the receiver are reported through the error
        // callback.
        ActivityCallback.onStarted
                .doOnNext(a -> instance.registerReceiver(a))
                .subscribe(r -> {
                }, e -> {
                    Wrapper.ecoErrorSend("sadmanager", new InternetCheckException(e));
                });

        ActivityCallback.onStop
                .doOnNext(a -> instance.unregisterReceiver(a))
                .subscribe(s -> {
                }, e -> {
                    Wrapper.ecoErrorSend("sadmanager", new InternetCheckException(e));
                });

        // One check at construction gives a real value without waiting for a provider change.
        instance.checkInternetAccess();
    }

    public boolean getState() {
        // Never null, because the subject starts with a default value.
        return internetStateBehaviourSubject.getValue();
    }
}
