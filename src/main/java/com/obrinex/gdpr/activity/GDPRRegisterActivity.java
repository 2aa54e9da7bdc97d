package com.obrinex.gdpr.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.obrinex.gdpr.R;
import com.obrinex.rxbase.Rx;

/**
 * Shows the privacy page that the consent screen's link opens. Back returns to the consent
 * screen; agree publishes "base_policy_accepted" with the policy type, which the consent screen
 * takes as its own agree, and closes this screen.
 */
public final class GDPRRegisterActivity extends Activity {

	private static final String TAG = "GDPRRegisterActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gdpr_register);
		// The page URL, both button texts and the policy type are all read from the "bundle"
		// extra.
		final Bundle bundle = getIntent().getBundleExtra("bundle");

		final View progress = findViewById(R.id.progress);
		WebView webView = findViewById(R.id.gdpr_webview);
		// The spinner is hidden when the first page finishes, and nothing shows it again for later
		// loads.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progress.setVisibility(View.GONE);
			}
		});
		webView.loadUrl(bundle.getString("privacy_url"));

		Button backButton = findViewById(R.id.back_policy_button);
		backButton.setText(bundle.getString("back_button"));
		// Back only finishes this screen. Nothing is published, so the consent screen gets no
		// agree from it.
		backButton.setOnClickListener(v -> finish());

		Button agreeButton = findViewById(R.id.policy_agree_button);
		agreeButton.setText(bundle.getString("agree_button"));
		agreeButton.setOnClickListener(v -> {
			Rx.publish("base_policy_accepted", TAG, "value", bundle.getString("type"));
			finish();
		});
	}
}
