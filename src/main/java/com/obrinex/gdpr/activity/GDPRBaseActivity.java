/*
 * Shows a policy consent screen built from the Intent's "bundle" extra: a bold, centered title
 * above body text in which one key phrase becomes a clickable link to the privacy URL. Depending
 * on the button mode, the link opens either in a browser or in GDPRRegisterActivity. The three
 * buttons and an external "base_policy_accepted" bus event all feed the accepted subject. Only its
 * first value is acted on: it publishes policy_accepted or policy_revoked with the policy type,
 * then either closes the screen or ends the process. buttonMode must be read before isAppGallery
 * is first called, because both the layout choice and the link behaviour depend on it.
 */
package com.obrinex.gdpr.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AlignmentSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obrinex.gdpr.R;
import com.obrinex.rxbase.Rx;
import com.obrinex.utils.Logger;
import com.obrinex.utils.Strings;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

public final class GDPRBaseActivity extends Activity {

	private static final String TAG = "GDPRContentActivity";
	/**
	 * Static, so it is shared by every instance; each onCreate overwrites it, and the link click
	 * and the accept or revoke events read whatever value was set last.
	 */
	private static String typePolicy = "";
	/**
	 * Receives true for agree or OK and false for disagree, from the buttons or from the external
	 * event; only the first value reaches the handler below.
	 */
	private PublishSubject<Boolean> accepted = PublishSubject.create();
	private Disposable externalAccept;
	String okButtonText, agreeButtonText, disAgreeButtonText, backButtonText;
	private String buttonMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No Title Bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Full Screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		overridePendingTransition(0, 0);
		// The theme is set before setContentView so that getTitleTextColor resolves title_color
		// from the chosen theme.
		if (Build.MANUFACTURER.equals("Amazon")){
			setTheme(R.style.Amazon);
		}
		else{
			setTheme(R.style.Google);
		}
		// The extra must be present, and it must hold "start_text" and "key_link", because both
		// are dereferenced without a null check.
		final Bundle bundle = getIntent().getBundleExtra("bundle");

		typePolicy = bundle.getString("type");

		// A null or empty button text falls back to a fixed English default.
		disAgreeButtonText = Strings.isStringEmptyOrNull(bundle.getString("disagree_button")) ?
				"Cancel" : bundle.getString("disagree_button");

		okButtonText = Strings.isStringEmptyOrNull(bundle.getString("ok_button")) ?
				"OK" : bundle.getString("ok_button");

		backButtonText = Strings.isStringEmptyOrNull(bundle.getString("back_button")) ?
				"Back" : bundle.getString("back_button");

		agreeButtonText = Strings.isStringEmptyOrNull(bundle.getString("agree_button")) ?
				"AGREE" : bundle.getString("agree_button");
		// A null, empty or "Single" mode selects the single layout and an in-app link; any other
		// value, for example "Full", selects the full layout and a browser link.
		buttonMode = bundle.getString("button_mode");
		int layResId = R.layout.activity_gdpr_base_single;
		Logger.v(TAG, "isAppGallery: " +isAppGallery());
		if (isAppGallery()) {
			layResId =  R.layout.activity_gdpr_base_full;
		}
		setContentView(layResId);
		setFinishOnTouchOutside(false);

		final String startTxt = bundle.getString("start_text");

		final String privacyUrl = bundle.getString("privacy_url");
		String keyLink = bundle.getString("key_link");
		// non-breaking spaces keep the link text on one line
		final String nbspKeyLink = keyLink.replace(' ', '\u00a0');
		final String txt = (startTxt.replace(keyLink, nbspKeyLink));
		final String title = bundle.getString("title");
		// Html.fromHtml treats plain newlines as spaces, so they are turned into <br> tags to keep
		// the line breaks.
		final String startText = txt.replace("\n", "<br>");


		final TextView textView = findViewById(R.id.gdpr_activity_text);
		textView.setClickable(true);
		// Two breaks are appended to put a blank line between title and body, and each span below
		// covers the whole title including those breaks.
		Spannable spannableTitle = Spannable.Factory.getInstance().newSpannable(Html.fromHtml(title + "<br><br>"));
		spannableTitle.setSpan(new ForegroundColorSpan(getTitleTextColor()), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableTitle.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableTitle.setSpan(new RelativeSizeSpan(1.25f), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		Spannable spannableText = Spannable.Factory.getInstance().newSpannable(Html.fromHtml(startText));
		// The link is found in the parsed text, where the spans go; -1 (link not found) makes
		// setSpan throw.
		final int indexOfLink = spannableText.toString().indexOf(nbspKeyLink);
		final int endIndexOfLink = indexOfLink + nbspKeyLink.length();

		final ClickableSpan clickableSpan = new ClickableSpan() {

			@Override
			public void onClick(View textView) {
				Log.d("main", "link clicked");
				// This bundle carries the URL, the policy type and the agree and back texts to
				// GDPRRegisterActivity.
				Bundle bundle = new Bundle();
				bundle.putString("privacy_url", privacyUrl);
				bundle.putString("type", typePolicy);
				bundle.putString("agree_button",agreeButtonText);
				bundle.putString("back_button",backButtonText);

				if (isAppGallery()) {
					openPrivacyUrlInBrowser(privacyUrl);
				} else {
					Intent privacyPolicy = new Intent(GDPRBaseActivity.this, GDPRRegisterActivity.class);
					privacyPolicy.putExtra("bundle", bundle);
					openActivity(privacyPolicy);
				}
			}

			public void updateDrawState(TextPaint ds) {// override updateDrawState
				ds.setColor(Color.parseColor("#4184f3"));
				ds.setUnderlineText(true); // set to false to remove underline
			}
		};

		textView.setGravity(Gravity.LEFT);
		spannableText.setSpan(new ForegroundColorSpan(getTitleTextColor()), indexOfLink, endIndexOfLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableText.setSpan(clickableSpan, indexOfLink, endIndexOfLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Without LinkMovementMethod, the ClickableSpan would not receive taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setText(TextUtils.concat(spannableTitle, spannableText));

		Button okButton = findViewById(R.id.policy_okay_button);
		Button agreeButton = findViewById(R.id.policy_agree_button);
		Button disAgreeButton = findViewById(R.id.policy_disagree_button);

		// Each layout may lack some of the three buttons, so a missing button is skipped.
		if (okButton != null) {
			okButton.setText(okButtonText);
			okButton.setOnClickListener(v -> accepted.onNext(true));
		}

		if (agreeButton != null) {
			agreeButton.setText(agreeButtonText);
			agreeButton.setOnClickListener(v -> accepted.onNext(true));
		}

		if (disAgreeButton != null) {
			disAgreeButton.setText(disAgreeButtonText);
			disAgreeButton.setOnClickListener(v -> accepted.onNext(false));
		}

		// An external "base_policy_accepted" event counts as a user agree, taken at most once while
		// this screen lives.
		externalAccept = Rx.subscribe("base_policy_accepted", String.class)
				.take(1)
				.subscribe(vl -> accepted.onNext(true));

		// The subject is split by value so that the matching bus event is published, and take(1)
		// makes only the first decision count. The result is then handled on the main thread,
		// because finish must run there.
		Observable.merge(
				accepted.filter(b -> b)
						.doOnNext(b -> Rx.publish("policy_accepted", "GDPRContentActivity", "value", typePolicy)),

				accepted.filter(b -> !b)
						.doOnNext(b -> Rx.publish("policy_revoked", "GDPRContentActivity", "value", typePolicy)))
				.take(1)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(b -> {
					// Agreeing only closes this screen; disagreeing finishes the whole task and
					// then ends the process.
					if (b) {
						finish();
					} else {
						finish();
						finishAffinity();
						System.exit(0);
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
	}

	private boolean isAppGallery() {
		if(!Strings.isStringEmptyOrNull(buttonMode) && !buttonMode.equals("Single")) {
			return true;
		}
		return false;
	}

	/**
	 * The empty body, which does not call super, makes the back key do nothing, so the user has to
	 * choose a button.
	 */
	@Override
	public void onBackPressed() {
		 
	}

	private void openPrivacyUrlInBrowser(String privacyUrl) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl));
		openActivity(i);
	}

	private void openActivity(Intent i) {
		startActivity(i);
	}

	/**
	 * Returns the raw data of the resolved attribute, which is used as a color int.
	 */
	private int getTitleTextColor() {
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = getTheme();
		theme.resolveAttribute(R.attr.title_color, typedValue, true);
		return typedValue.data;
	}

    @Override
    public void onStart() {
        super.onStart();
		Rx.publish("policy_shown", "GDPRContentActivity");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
		// Disposing the subscription stops a later "base_policy_accepted" event from feeding this
		// finished screen.
		if (externalAccept != null) {
			externalAccept.dispose();
		}
		Rx.publish("policy_closed", "GDPRContentActivity");
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Repeated here so that returning to the screen, for example from the privacy page, also
		// has no transition animation.
		overridePendingTransition(0, 0);
	}
}
