package com.obrinex.crosspromonative.javascript;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obrinex.utils.Logger;

/**
 * The WebViewClient of the native page. It tells the callback when the page has finished loading
 * (every page call waits for that), when the page fails to load, and when it becomes visible.
 */
public class OfferWebViewClient extends WebViewClient {
    private static final String TAG = "eco-native-webclient";

    private final WebClientCallback callback;

    public OfferWebViewClient(WebClientCallback callback, Context context) {
        this.callback = callback;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Logger.d(TAG, "page finished: " + url);
        // This can fire more than once for one view, for example on a reload, so onFinishLoad may
        // emit repeatedly.
        callback.onFinishLoad().onNext(1);
    }

    /**
     * Called for main-frame errors only (on API 23+ the default onReceivedError(view, request,
     * error) forwards here just for the main frame), so a missing image does not count.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Logger.e(TAG, String.format("page error %s (%s): %s", errorCode, description, failingUrl));
        // The WebViewClient ERROR_* code is passed on as is.
        callback.onError().onNext(errorCode);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        callback.onShow().onNext(1);
    }
}
