package com.obrinex.crosspromonative.javascript;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * The JavaScript interface object of the native page, registered on the page's WebView under
 * the name {@link #NAME} ("Android"). The page calls Android.purchase(name),
 * Android.restorePurchases(), Android.needClose(), Android.getPreferences(jsonArray) and
 * Android.setPreferences(jsonObject); each call is emitted on the matching stream. The WebView
 * calls in on its own JavaBridge thread, so the values are emitted on the main thread, one at a
 * time. There is one shared instance (NativePrepare takes it through getInstance()), so every
 * live native view hears the calls of every native page.
 */
public class JavaScriptCallbackNative implements JavaScriptCallback {
    private static final String TAG = "eco-native-js";

    /**
     * Pages reach this object by this global name, so it must match what their JavaScript calls.
     */
    public static final String NAME = "Android";

    private static JavaScriptCallbackNative instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * These are PublishSubjects, so a call made while nothing is subscribed is lost, not replayed.
     */
    private final PublishSubject<String> purchase = PublishSubject.create();
    private final PublishSubject<Boolean> restorePurchases = PublishSubject.create();
    private final PublishSubject<Boolean> needClose = PublishSubject.create();
    private final PublishSubject<String> getPreferences = PublishSubject.create();
    private final PublishSubject<String> setPreferences = PublishSubject.create();

    private JavaScriptCallbackNative() {
    }

    /**
     * This is synchronized so that two threads asking first still share one instance and one set
     * of streams.
     */
    public static synchronized JavaScriptCallbackNative getInstance() {
        if (instance == null) {
            instance = new JavaScriptCallbackNative();
        }
        return instance;
    }

    /**
     * A null from the page (a missing argument) becomes "", because RxJava rejects null values.
     */
    private <T> void fromPage(Subject<T> subject, T value) {
        // A call already on the main thread emits at once. Other calls are posted, so emissions
        // keep the order of the calls.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            subject.onNext(value);
        } else {
            mainHandler.post(() -> subject.onNext(value));
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    @JavascriptInterface
    public void purchase(String name) {
        Logger.d(TAG, "purchase " + name);
        fromPage(purchase, orEmpty(name));
    }

    @JavascriptInterface
    public void restorePurchases() {
        Logger.d(TAG, "restorePurchases");
        // The value true is only a marker; subscribers react to the emission itself.
        fromPage(restorePurchases, true);
    }

    @JavascriptInterface
    public void needClose() {
        Logger.d(TAG, "needClose");
        fromPage(needClose, true);
    }

    @JavascriptInterface
    public void getPreferences(String jsonArray) {
        Logger.d(TAG, "getPreferences " + jsonArray);
        // A missing argument becomes an empty JSON array here, and an empty object in
        // setPreferences, so consumers always get parseable text.
        fromPage(getPreferences, jsonArray == null ? "[]" : jsonArray);
    }

    @JavascriptInterface
    public void setPreferences(String json) {
        Logger.d(TAG, "setPreferences " + json);
        fromPage(setPreferences, json == null ? "{}" : json);
    }

    @Override
    public Observable<String> onPurchase() {
        return purchase;
    }

    @Override
    public Observable<Boolean> onRestorePurchases() {
        return restorePurchases;
    }

    @Override
    public Observable<Boolean> onNeedClose() {
        return needClose;
    }

    @Override
    public Observable<String> onGetPreferences() {
        return getPreferences;
    }

    @Override
    public Observable<String> onSetPreferences() {
        return setPreferences;
    }
}
