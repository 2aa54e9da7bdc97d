package com.obrinex.crosspromonative;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.obrinex.adfactory.LegacyPurchaseManager;
import com.obrinex.adfactory.NewPurchaseManager;
import com.obrinex.adfactory.PreferenceStorageManager;
import com.obrinex.adfactory.base.IBaseEntity;
import com.obrinex.adfactory.options.AdOptionsCluster;
import com.obrinex.crosspromofs.FSOfferHandler;
import com.obrinex.crosspromonative.javascript.JavaScriptCallbackNative;
import com.obrinex.crosspromonative.options.NativeOptionsCluster;
import com.obrinex.crosspromonative.options.parser.NativeOptionsParser;
import com.obrinex.rxbase.Rx;
import com.obrinex.sadmanager.SadManager;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns a "show" of a native item into a prepared native view. setOptions builds the option map
 * NativeOptionsParser reads (ad_options with the "event_name" EventHandler put into the show
 * options, offer_options with the local page, and the purchase, preference and device options
 * built as FSOfferHandler builds them for an offer; the client's cross/timer/progress options and
 * customization pass through).
 * generateAdContent then builds the page's WebView on the main thread and hands it to
 * NativePrepare, which publishes "view_ready" with the finished SubstrateLayout.
 */
public class NativeHandler extends FSOfferHandler {
    private static final String TAG = "eco-native-handler";

    public NativeHandler(BehaviorSubject<Activity> activity, LegacyPurchaseManager legacyPurchaseManager,
                         NewPurchaseManager newPurchaseManager, PreferenceStorageManager preferenceStorageManager) {
        super(activity, legacyPurchaseManager, newPurchaseManager, preferenceStorageManager);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    /**
     * Works on copies: the item's own "options" map (and its nested groups) stay as the config
     * has them, so no live stream or view is left in the content item.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected Observable<Map<String, Object>> setOptions(IBaseEntity entity, Map clientOptions, String smartAdsBehaviour) {
        NativeEntity nativeEntity = (NativeEntity) entity;
        // A null clientOptions becomes an empty map. Each step then changes and returns the same
        // map, so every step sees what the earlier ones added.
        return Observable.just(clientOptions == null ? new HashMap<String, Object>() : new HashMap<String, Object>(clientOptions))
                .map(map -> copyOptions(map.get("options")))
                .map(map -> setOffer(nativeEntity, map))
                .map(map -> setAdOptions(nativeEntity, map, smartAdsBehaviour))
                .map(this::setPurchase)
                .map(this::setPurchaseExtras)
                .map(this::setPreferenceExtras)
                .map(this::setDeviceOptions);
    }

    /**
     * A copy of the show options; nested maps are copied one level deep, since the steps below
     * merge into them.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> copyOptions(Object options) {
        Map<String, Object> copy = new HashMap<>();
        if (options instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) options).entrySet()) {
                Object value = entry.getValue();
                // Values that are not maps, lists included, are shared with the config rather than
                // copied.
                copy.put(entry.getKey(), value instanceof Map ? new HashMap<>((Map<String, Object>) value) : value);
            }
        }
        return copy;
    }

    private Map<String, Object> setOffer(NativeEntity entity, Map<String, Object> options) {
        Map<String, Object> offerOptions = new HashMap<>();
        offerOptions.put("banner_id", entity.getBannerId());
        offerOptions.put("type", entity.getType());
        // This is the local page URL once loadResource has succeeded. Until then getHtmlFilePath
        // still returns the raw "html" value.
        offerOptions.put("offer_path", entity.getHtmlFilePath());
        setOptionsItemToConfig("offer_options", offerOptions, options);
        return options;
    }

    /**
     * "event_name" is read from the top level of the show options, where EventHandler puts it; an
     * "event_name" already inside ad_options is kept when the top level has none.
     */
    private Map<String, Object> setAdOptions(NativeEntity entity, Map<String, Object> options, String behaviour) {
        Map<String, Object> adOptions = new HashMap<>();
        adOptions.put("banner_id", entity.getBannerId());
        adOptions.put("type", entity.getType());
        adOptions.put(SadManager.SMARTADS_BEHAVIOUR, behaviour);
        adOptions.put("promo_id", entity.getPromoId());
        Object eventName = options.get("event_name");
        if (eventName != null) {
            adOptions.put("event_name", eventName);
        }
        setOptionsItemToConfig("ad_options", adOptions, options);
        return options;
    }

    /**
     * Each show gets its own copy of the cluster (AdFactory reuses one per banner) and its own
     * WebView. The WebView, NativePrepare and the page load all run on the main thread, in that
     * order, so NativePrepare's WebViewClient and relays are in place before the page can finish.
     */
    @Override
    protected Observable<AdOptionsCluster> generateAdContent(AdOptionsCluster options) {
        NativeOptionsCluster cluster = ((NativeOptionsCluster) options).copy();
        return Observable.just(cluster)
                .observeOn(AndroidSchedulers.mainThread())
                .map(value -> {
                    // The activity is read on the main thread at show time. With no activity the
                    // chain errors and fail_show_native is published.
                    Activity current = activity.getValue();
                    if (current == null) {
                        throw new IllegalStateException("no activity for the native view");
                    }
                    WebView webView = createWebView(current);
                    value.getNativeAdOptions().setView(webView);
                    new NativePrepare(current, value);
                    String page = value.getNativeOfferOptions().getOfferPath();
                    Logger.d(TAG, "load " + page + " for " + value.getNativeAdOptions().getBannerId());
                    webView.loadUrl(page);
                    return (AdOptionsCluster) value;
                })
                .doOnError(throwable -> Rx.publish("fail_show_native", TAG,
                        "banner_id", cluster.getNativeAdOptions().getBannerId(),
                        "type", cluster.getNativeAdOptions().getType(),
                        "ad_kind", "native",
                        "event_name", cluster.getNativeAdOptions().getEventName(),
                        "throwable", throwable));
    }

    /**
     * The page's WebView, filling its container, with the JavaScript bridge registered as
     * "Android" (JavaScriptCallbackNative, the object NativePrepare listens to).
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    static WebView createWebView(Context context) {
        WebView webView = new WebView(context);
        webView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The background is transparent, so the container behind shows through wherever the page
        // draws nothing.
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // DOM storage lets the page use localStorage and sessionStorage.
        settings.setDomStorageEnabled(true);
        // The page is a local file (file:// in the cache or file:///android_asset), and file
        // access is off by default from API 30.
        settings.setAllowFileAccess(true);
        // This lets the page start audio or video without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // The same instance is added to every native WebView, so calls from all pages arrive on
        // one set of streams.
        webView.addJavascriptInterface(JavaScriptCallbackNative.getInstance(), JavaScriptCallbackNative.NAME);
        return webView;
    }
}
