/*
 * Launch-screen layout that inflates webview_launchscreen and adds a full-size WebView loading the
 * given URL. It calls the CustomLayout constructors without ids, so it has no progress bar and the
 * inherited progress methods do nothing.
 */
package com.obrinex.launchscreen.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obrinex.launchscreen.R;

public class WebViewLayout extends CustomLayout {

    public static final String Tag = "HomeFragmentTag";

    public WebViewLayout(Context context, String url) {
        super(context);
        initView(url);
    }

    public WebViewLayout(Context context, AttributeSet attrs, String url) {
        super(context, attrs);
        initView(url);
    }

    public WebViewLayout(Context context, AttributeSet attrs, int defStyleAttr, String url) {
        super(context, attrs, defStyleAttr);
        initView(url);
    }

    private void initView(String url) {
        ViewGroup view = (ViewGroup) inflate(getContext(), R.layout.webview_launchscreen, this);
        ((Activity)(getContext())).runOnUiThread(() -> {
            WebView webView = new WebView(getContext());

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(layoutParams);

            view.addView(webView);
            webView.loadUrl(url);
        });
    }

    @Override
    public void onMaxTimerArrived(long maxTime) {
    }
}
