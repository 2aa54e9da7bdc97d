package com.obrinex.rxbase;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Обертка для {@link ComponentCallbacks2} в виде набора {@link Observable}, которые можно подписать
 *
 * Несколько подробнее про работу с событию приложения можно посмотрть в само описание {@link ComponentCallbacks2}
 *
 *
 * */
public class ComponentCallback implements ComponentCallbacks2{

    private static String TAG = "wrapper-callback-component";

    static final PublishSubject<Activity> onBackgroundSubject = PublishSubject.create();
    public final static Observable<Activity> onBackground = onBackgroundSubject.hide();

    static final PublishSubject<Configuration> onConfigurationChangeSubject = PublishSubject.create();
    public final static Observable<Configuration> onConfigurationChange = onConfigurationChangeSubject.hide();

    static final PublishSubject<Activity> onForegroundSubject = PublishSubject.create();
    public final static Observable<Activity> onForeground = onForegroundSubject.hide();

    // сигнал TRIM_MEMORY_UI_HIDDEN
    static final PublishSubject<Boolean> onUiHidden = PublishSubject.create();

    static {

        // после первого onCreate/onResume каждый сигнал скрытия UI переводит приложение в фон
        Observable.combineLatest(Observable.merge(ActivityCallback.onCreated, ActivityCallback.onResumed).take(1), onUiHidden, (a,o) -> a)
                .doOnNext(a -> Rx.publish("analytic_app_event", TAG, "event_name", "app_hide"))
                .subscribe(a -> onBackgroundSubject.onNext(a));

        // первый onResume после ухода в фон означает, что приложение видимо
        onBackground
                .switchMap(a -> ActivityCallback.onResumed.take(1))
                .doOnNext(a -> Rx.publish("analytic_app_event", TAG, "event_name", "app_visible"))
                .subscribe(a -> onForegroundSubject.onNext(a));
    }

    @Override
    public void onTrimMemory(int level) {
        // Only TRIM_MEMORY_UI_HIDDEN is forwarded. All other trim levels are ignored.
        if(level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            onUiHidden.onNext(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        onConfigurationChangeSubject.onNext(newConfig);
    }

    @Override
    public void onLowMemory() {

    }
}
