/*
 * start wires the bridge and the page-load signal, then loads offerPath, so setFSOfferPath must be
 * called first. A call into the page waits on loaded. Once onPageFinished fires, it runs on the
 * main thread as a javascript: URL. Page calls arrive on the bridge thread and are reposted to the
 * UI thread. They are then re-emitted from PublishSubjects, so only subscribers present at that
 * moment hear them.
 */
package com.obrinex.crosspromofs.offerView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import org.json.JSONObject;

/**
 * The offer page in a WebView and the bridge between page and app. The app calls the page's
 * functions (setLanguage, setRegion, setTextForClose, setCustomization, setPurchasesInformation,
 * purchaseDidComplete, purchaseDidRestore, currentPreferences, preferencesDidChange) with one
 * JSON-quoted string, in order, once the page has loaded. The page calls the app through the
 * JavaScript object "Android": purchase(name), restorePurchases(), needClose(),
 * getPreferences(jsonArray) and setPreferences(jsonObject).
 */
public class CPFSView {
    private static final String TAG = "eco-cpfs-view";
    static final String BRIDGE = "Android";

    private final WebView webView;
    private final Activity activity;
    private String offerPath;

    /**
     * A BehaviorSubject keeps its last value, so a callPage made after load runs at once, and one
     * made earlier waits for onPageFinished.
     */
    private final BehaviorSubject<Boolean> loaded = BehaviorSubject.create();
    /**
     * These keep nothing: a page message sent before anyone subscribes to its on… stream is lost.
     */
    private final PublishSubject<String> purchase = PublishSubject.create();
    private final PublishSubject<Boolean> restorePurchases = PublishSubject.create();
    private final PublishSubject<Boolean> needClose = PublishSubject.create();
    private final PublishSubject<String> getPreferences = PublishSubject.create();
    private final PublishSubject<String> setPreferences = PublishSubject.create();

    public CPFSView(WebView webView, Activity activity) {
        this.webView = webView;
        this.activity = activity;
    }

    public void setFSOfferPath(String offerPath) {
        this.offerPath = offerPath;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void start() {
        // JavaScript is needed both for the page functions the app calls and for the bridge
        // object.
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets the WebView load file: URLs.
        webView.getSettings().setAllowFileAccess(true);
        // An injected object becomes visible on the next page load, so it must be added before
        // loadUrl below.
        webView.addJavascriptInterface(new Bridge(), BRIDGE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loaded.onNext(true);
            }
        });
        // offerPath is null unless setFSOfferPath ran first.
        webView.loadUrl(offerPath);
    }

    /** The page calls in on its own thread; the app hears it on the main thread. */
    private <T> void fromPage(Subject<T> subject, T value) {
        // Feeding every bridge call through the UI thread also serialises the emissions, since a
        // Subject must not receive onNext from several threads at once.
        activity.runOnUiThread(() -> subject.onNext(value));
    }

    private void callPage(String function, String value) {
        // take(1) makes each call run once even if onPageFinished fires again. JSONObject.quote
        // escapes the value into one JS string literal; e.g. setLanguage("en") loads
        // javascript:setLanguage("en").
        loaded.take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(page -> webView.loadUrl("javascript:" + function + "(" + JSONObject.quote(value) + ")"));
    }

    public void setTextForClose(boolean textForClose) {
        // The page receives the string "true" or "false", not a JavaScript boolean.
        callPage("setTextForClose", String.valueOf(textForClose));
    }

    public void setLanguage(String language) {
        callPage("setLanguage", language);
    }

    public void setRegion(String region) {
        callPage("setRegion", region);
    }

    public void setCustomization(String customization) {
        callPage("setCustomization", customization);
    }

    public void setPurchasesInformation(String purchasesInformation) {
        callPage("setPurchasesInformation", purchasesInformation);
    }

    public void setDidPurchase(String result) {
        callPage("purchaseDidComplete", result);
    }

    public void setDidRestore(String result) {
        callPage("purchaseDidRestore", result);
    }

    public void currentPreferences(String preferences) {
        callPage("currentPreferences", preferences);
    }

    public void preferencesDidChange() {
        // The page function gets an empty string as its argument.
        callPage("preferencesDidChange", "");
    }

    public Observable<Boolean> onFSFinishLoad() {
        return loaded;
    }

    public Observable<String> onPurchase() {
        return purchase;
    }

    public Observable<Boolean> onRestorePurchases() {
        return restorePurchases;
    }

    public Observable<Boolean> onNeedClose() {
        return needClose;
    }

    public Observable<String> onGetPreferences() {
        return getPreferences;
    }

    public Observable<String> onSetPreferences() {
        return setPreferences;
    }

    /** The "Android" object of the page. */
    private class Bridge {

        @JavascriptInterface
        public void purchase(String name) {
            fromPage(purchase, name);
        }

        @JavascriptInterface
        public void restorePurchases() {
            // Nothing comes from the page here; true is only a signal.
            fromPage(restorePurchases, true);
        }

        @JavascriptInterface
        public void needClose() {
            fromPage(needClose, true);
        }

        @JavascriptInterface
        public void getPreferences(String keys) {
            // The page's JSON array text is passed on unparsed; subscribers of onGetPreferences
            // parse it.
            fromPage(getPreferences, keys);
        }

        @JavascriptInterface
        public void setPreferences(String preferences) {
            fromPage(setPreferences, preferences);
        }
    }
}
