/*
 * Turns Android activity lifecycle callbacks into static streams that any code can subscribe to.
 * Each callback hands the activity, plus the Bundle for create and save-instance, to a static
 * PublishSubject, and subscribers only see it through a read-only hide() view. Before it is
 * emitted, each event waits for the first item that delay gives to a new subscription. The
 * subjects are static, so every instance feeds the same streams, and subscribers that arrive late
 * miss events already sent.
 */
package com.obrinex.rxbase;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Pair;

import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

/**
 * Обертка для {@link Application.ActivityLifecycleCallbacks} в виде набора {@link Observable}, которые можно подписать
 *
 * Подробнее про работу с Activity можно посмотрть в само описание {@link Application.ActivityLifecycleCallbacks}
 *
 * */

public class ActivityCallback implements Application.ActivityLifecycleCallbacks {

    private static String TAG = "wrapper-callback-activity";

    static final PublishSubject<Pair<Activity, Bundle>> onCreateSubjectWithSaveInstanceState = PublishSubject.create();
    static final PublishSubject<Activity> onCreateSubject = PublishSubject.create();
    static final PublishSubject<Activity> onStartSubject = PublishSubject.create();
    static final PublishSubject<Activity> onResumeSubject = PublishSubject.create();
    static final PublishSubject<Activity> onPauseSubject = PublishSubject.create();
    static final PublishSubject<Activity> onStopSubject = PublishSubject.create();
    static final PublishSubject<Pair<Activity, Bundle>> onSaveInstanceSubject = PublishSubject.create();
    static final PublishSubject<Activity> onDestroySubject = PublishSubject.create();

    public final static Observable<Activity> onCreated = onCreateSubject.hide();

    public final static Observable<Pair<Activity, Bundle>> onCreatedonCreateSubjectWithSaveInstanceState = onCreateSubjectWithSaveInstanceState.hide();

    public final static Observable<Activity> onStarted = onStartSubject.hide();

    public final static Observable<Activity> onResumed = onResumeSubject.hide();

    public final static Observable<Activity> onPaused = onPauseSubject.hide();

    public final static Observable<Activity> onStop = onStopSubject.hide();

    public final static Observable<Pair<Activity, Bundle>> onSaveInstance = onSaveInstanceSubject.hide();

    public final static Observable<Activity> onDestroyed = onDestroySubject.hide();

    /**
     * Gate for every event. A BehaviorSubject that already holds a value lets events through at
     * once. An Observable that has not yet emitted holds each event until it does.
     */
    private Observable<Boolean> delay;

    /**
     * delay used to delay events from this callback. You can't get any event before delay gets any item
     *
     * */

    public ActivityCallback(Observable<Boolean> delay) {
        this.delay = delay;
        // Adds one extra subscription to delay only to log when an item arrives. It is separate
        // from the per-event subscriptions.
        this.delay.subscribe(t -> Logger.v(TAG, "delay item arrived"));
    }

    /**
     * Looks up a class by name through reflection and calls its static isUnityReady method, which
     * takes no arguments, hence the null target. If anything throws, the fallback BehaviorSubject
     * holding true replays that value to each new subscriber, so events are not delayed.
     */
    public ActivityCallback() {

        try {
            Class<?> clazz = Class.forName("com.obrinex.unitysadmanager.UnitySadManager");

            @SuppressWarnings("unchecked")
            Observable<Boolean> unityReady = (Observable<Boolean>) clazz.getMethod("isUnityReady").invoke(null, null);
            this.delay = unityReady;

        } catch (Exception e) {
            e.printStackTrace();
            this.delay = BehaviorSubject.createDefault(true);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Both create streams gate on delay separately. If delay emits on subscription, onCreated
        // fires before the paired stream.
        delayedActivation(onCreateSubject, activity);
        delayedActivation(onCreateSubjectWithSaveInstanceState, activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
            delayedActivation(onStartSubject, activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
            delayedActivation(onResumeSubject, activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        delayedActivation(onPauseSubject, activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
            delayedActivation(onStopSubject, activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        delayedActivation(onSaveInstanceSubject, activity, outState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        delayedActivation(onDestroySubject, activity);

    }

    /**
     * take(1) ends the subscription after one delay item, so each lifecycle call emits exactly
     * once, at the first delay item this subscription sees.
     */
    private void delayedActivation(PublishSubject<Pair<Activity, Bundle>> subject, Activity activity, Bundle bundle) {
        delay.take(1)
                .doOnNext(b -> subject.onNext(Pair.create(activity, bundle)))
                .subscribe();
    }

    private void delayedActivation(PublishSubject<Activity> subject, Activity activity) {
        delay.take(1)
                .doOnNext(b -> subject.onNext(activity))
                .subscribe();
    }
}
