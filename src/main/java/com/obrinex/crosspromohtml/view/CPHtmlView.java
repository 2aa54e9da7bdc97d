/*
 * Loads a local HTML page into a given WebView and passes it config once loading has finished.
 * start enables JavaScript and file access, installs a client that marks the page as loaded, and
 * loads fileUrl, so setHtmlFileUrl must be called first.
 */
package com.obrinex.crosspromohtml.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;

import org.json.JSONObject;

/**
 * The HTML content in a WebView; once the page has loaded it gets its config through its
 * setConfig function, as one JSON-quoted string.
 */
public class CPHtmlView {

    private final WebView webView;
    private final Activity activity;
    /**
     * Replays its latest value, so a setConfig call made after onPageFinished still runs at once.
     */
    private final BehaviorSubject<Boolean> loaded = BehaviorSubject.create();
    private String fileUrl;

    public CPHtmlView(WebView webView, Activity activity) {
        this.webView = webView;
        this.activity = activity;
    }

    public void setHtmlFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void start() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loaded.onNext(true);
            }
        });
        webView.loadUrl(fileUrl);
    }

    public void setConfig(String config) {
        // take(1) delivers each config once. JSONObject.quote turns a config of {"a":1} into the
        // JS string "{\"a\":1}". The call is skipped if the activity is finishing.
        loaded.take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(page -> !activity.isFinishing())
                .subscribe(page -> webView.loadUrl("javascript:setConfig(" + JSONObject.quote(config) + ")"));
    }
}
