/*
 * Holds the subjects behind the Rx bus and does the one-time setup in init. init parses the keys
 * JSON into keysJson, keeps the first APP_CONFIG_JSON value in appConfigJson and tracks the latest
 * created or resumed activity. If the first created activity's package reports a debug build, init
 * raises the log level and logs each later bus event, such as "[main] Banner: item_loaded, index:
 * 2". Its level comes from the first keyword group the id contains: item_failed logs as error,
 * item_shown matches shown before show and logs as info, and an unmatched id logs as debug. init
 * then publishes an app start analytics event on the first resumed activity, creates each given
 * class and finally publishes the parsed JSON as APP_JSON.
 */
package com.obrinex.rxbase;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.exceptions.OnErrorNotImplementedException;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

@SuppressWarnings("SameParameterValue")
public class Wrapper {
    private static final String TAG = "Wrapper";

    /**
     * The bus that Rx reads and writes; as a PublishSubject it replays nothing, so a subscriber
     * misses events sent before it attached.
     */
    public static PublishSubject<Map<String, Object>> events = PublishSubject.create();

    public static PublishSubject<Map<String, Object>> analytics = PublishSubject.create();

    /**
     * A BehaviorSubject, so a new subscriber at once gets the latest created or resumed activity,
     * then each later one.
     */
    protected static BehaviorSubject<Activity> activity = BehaviorSubject.create();

    /**
     * Stays empty until init parses the JSON; subscribers that come later get the parsed object
     * replayed.
     */
    protected static BehaviorSubject<JSONObject> keysJson = BehaviorSubject.create();

    protected static BehaviorSubject<JSONObject> appConfigJson = BehaviorSubject.create();

    private static final String BUILD_TECH_VERSION = "build_tech_version";

    static { //Use cautious don't trigger Rx events here! Wait until Wrapper.init() is launched
        // Disable the console log
        Logger.setLogLevel(8);
        AssetsFileReader.init();
    }

    protected static void init(String json, Set<Class<? extends Wrapper>> genericClassesSet) {

        // fromCallable runs synchronously here, so keysJson holds its value before the
        // subscriptions below are made; malformed JSON is only logged and leaves keysJson empty.
        Observable
                .fromCallable(() -> new JSONObject(json))
                .doOnNext(keysJson::onNext)
                .subscribe(jsonObject -> Logger.d(TAG, "keysJson: " + jsonObject.toString(2)),
                        throwable -> Logger.e(TAG, throwable));

        // Must subscribe before anyone publishes APP_CONFIG_JSON, since the bus does not replay;
        // only the first such value is kept, and it is delivered on the main thread.
        Rx.subscribe(Rx.APP_CONFIG_JSON, JSONObject.class)
                .take(1)
                .doOnNext(appConfigJson::onNext)
                .subscribe(jsonObject -> Logger.d(TAG, "appConfigJson: " + jsonObject.toString(2)));

        //Activity subscription
        Observable
                .merge(ActivityCallback.onCreated, ActivityCallback.onResumed)
                .doOnNext(activity::onNext)
                .subscribe();

        // keysJson replays its value, so this logs the build_tech_version of the JSON parsed
        // above, if that key is present.
        keysJson
                .filter(obj -> obj.has(BUILD_TECH_VERSION))
                .map(obj -> Integer.toString(obj.getInt(BUILD_TECH_VERSION)))
                .subscribe(buildTechVersion -> Logger.i(TAG, "build_tech_version: " + buildTechVersion));

        //Logger config
        ActivityCallback.onCreated
                .take(1)
                .doOnNext(activity::onNext)
                .map(Wrapper::getBuildConfigDebugValue)
                .doOnNext(isDebugActivated -> Logger.setLogLevel(isDebugActivated ? Log.VERBOSE : 8))
                .doOnNext(isDebugActivated -> keysJson.doOnNext(jsonObject -> Logger.d(TAG, jsonObject.toString(2))).subscribe())
                .filter(isDebugActivated -> isDebugActivated)
                .flatMap(debugStatus -> events)
                .concatMap(event -> Observable.<Object>just(
                        "[" + Thread.currentThread().getName() + "] " + event.get(Rx.SENDER) + ": "
                ).concatWith(Observable.just(
                        event.get(Rx.ID)
                )).concatWith(Observable.fromIterable(
                        event.entrySet()
                ).filter(item ->
                        !item.getKey().equals(Rx.ID)
                ).filter(item ->
                        !item.getKey().equals(Rx.SENDER)
                ).map(pair ->
                        ", " + (pair.getKey().equals(Rx.VALUE) ? "" : pair.getKey() + ": ") + pair.getValue()
                )).collect(
                        StringBuilder::new,
                        StringBuilder::append
                ).map(
                        StringBuilder::toString
                ).toObservable().concatMap(logString -> Observable.concat( // level picked by event id; unmatched ids fall through to debug
                        Observable.just("fail", "error", "no_fill", "log")
                                .filter(action -> ((String) event.get(Rx.ID)).contains(action))
                                .doOnNext(ignored -> Logger.e("Rx", logString)),
                        Observable.just("loaded", "available", "ready", "shown", "session_start", "app_foreground", "app_background", "anal")
                                .filter(action -> ((String) event.get(Rx.ID)).contains(action))
                                .doOnNext(ignored -> Logger.i("Rx", logString)),
                        Observable.just("ad_enabled", "requested", "show", "init")
                                .filter(action -> ((String) event.get(Rx.ID)).contains(action))
                                .doOnNext(ignored -> Logger.w("Rx", logString)),
                        Observable.just("width", "height", "app_json", "activity_on")
                                .filter(action -> ((String) event.get(Rx.ID)).contains(action))
                                .doOnNext(ignored -> Logger.v("Rx", logString))
                ).firstOrError().toObservable().ignoreElements().toObservable().onErrorReturn(throwable -> logString)))
                .subscribe(logString -> Logger.d("Rx", logString.toString()),
                        throwable -> {
                            // Any error in the logging chain ends it and is rethrown here wrapped,
                            // instead of being dropped.
                            throw new OnErrorNotImplementedException("Rx log", throwable);
                        });

        //Analytic initialization event
        ActivityCallback.onResumed
                .take(1)
                .doOnNext(resumed -> Rx.publish(Rx.ANALYTIC_APP_EVENT, "Wrapper", Rx.EVENT_NAME, Rx.APP_START))
                .subscribe();

        //Generic classes initialization
        for (Class<? extends Wrapper> genericClass : genericClassesSet) {
            //noinspection unused
            Wrapper wrapper;
            // Each class needs an accessible no-argument constructor; an instantiation or access
            // failure is printed and the loop moves on to the next class.
            try {
                wrapper = genericClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            Logger.d(TAG, "Instantiated: " + genericClass.getName());
        }

        // Published only when the JSON parsed; otherwise keysJson stays empty and no APP_JSON is
        // sent.
        if (keysJson.hasValue()) {
            // Published last, after the constructors above have run, so subscriptions they made
            // receive it; the JSON is the only argument and therefore lands under VALUE.
            Rx.publish(
                    Rx.APP_JSON,
                    TAG,
                    keysJson.getValue()
            );
        }

    }

    /**
     * Reads the static DEBUG flag of the app package's BuildConfig class by reflection, hence
     * get(null); if the class or the field cannot be found or read, it returns true, which turns
     * the event logging on.
     */
    private static Boolean getBuildConfigDebugValue(Context context) {
        try {
            return (Boolean) Class
                    .forName(context.getPackageName() + ".BuildConfig")
                    .getField("DEBUG")
                    .get(null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return true;
    }

    public static void ecoErrorSend(String module, Throwable throwable) {
        ecoErrorSend(module, throwable, null);
    }

    public static void ecoErrorSend(String module, Throwable throwable, HashMap<String, String> params) {
        Logger.e(module, throwable);

        // The params pair is added only when params is non-null, since a null argument makes
        // makeEvent's source fail and the event would carry the error instead. The event reads
        // {id=eco_error, sender=module, module=module, throwable=throwable, params=params}.
        Rx.publish(
                Rx.ECO_ERROR,
                module,
                params != null ?
                        new Object[]{
                                Rx.MODULE, module,
                                Rx.THROWABLE, throwable,
                                Rx.PARAMS, params
                        }
                        :
                        new Object[]{
                                Rx.MODULE, module,
                                Rx.THROWABLE, throwable
                        });
    }
}
