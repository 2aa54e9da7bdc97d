package com.obrinex.gdpr;

import android.content.Intent;
import android.os.Bundle;

import com.obrinex.analytics.Analytic;
import com.obrinex.gdpr.activity.GDPRBaseActivity;
import com.obrinex.rxbase.Rx;
import com.obrinex.rxbase.Wrapper;
import com.obrinex.utils.Logger;
import com.ssd.rest.HttpRequester;
import com.ssd.rest.Response;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Consent for the app. Unless gdpr_support is "none", it asks the privacy service (the main
 * privacy domain, then the reserve one) whether the user must consent, with the app's keys, and
 * publishes "policy_ready" with "show_on_start". When consent is not needed it publishes
 * "non_eu_policy_accepted". When it is, gdpr_support is "default" and nothing was accepted yet, it
 * publishes "default_ready" and opens the consent screen over the current activity. The screen
 * also opens on "show_policy_content_local" (type "base") and
 * "show_register_policy_content_local" (type "register"). Its texts are the "policy" object of the
 * answer. The domains come from the app JSON unless app_config.json has a "privacy" object that
 * sets them.
 */
public class GDPRManager extends Wrapper {
    private static final String TAG = "GDPRManager";
    /**
     * Only these keys of the app JSON are sent. A key missing from the app JSON is left out of the
     * request.
     */
    private static final String[] APP_KEYS = {"public_api_key", "company_id", "inner_id", "platform", "auth_gdpr", "gdpr_support"};
    private final PrivacyService privacyService = new HttpRequester().create(PrivacyService.class);

    interface PrivacyService {
        /** POSTs the JSON body to the privacy URL. */
        Response getPolicy(String url, String jsonBody);
    }

    public GDPRManager() {
        // Waits until both the app keys and app_config.json are known. take(1) makes the request
        // run once per instance.
        Observable.combineLatest(keysJson, appConfigJson, (keys, appConfig) -> keys)
                .take(1)
                .filter(keys -> !keys.optString("gdpr_support").equals("none"))
                .observeOn(Schedulers.io())
                .map(keys -> requestPolicy(keys, appConfigJson.getValue()))
                .doOnNext(answer -> Rx.publish("policy_ready", TAG, "value",
                        new JSONObject().put("show_on_start", answer.optBoolean("show_on_start"))))
                .subscribe(answer -> {
                    JSONObject policy = answer.optJSONObject("policy");
                    // showPolicy is reached only through these subscriptions, which are made after
                    // an answer has arrived, and through the default path below.
                    Rx.subscribe("show_policy_content_local").subscribe(map -> showPolicy(policy, "base"));
                    Rx.subscribe("show_register_policy_content_local").subscribe(map -> showPolicy(policy, "register"));
                    if (!answer.optBoolean("show_on_start")) {
                        Rx.publish("non_eu_policy_accepted", TAG);
                        return;
                    }
                    // The policy status already has a value when the policy was accepted on an
                    // earlier run.
                    activity.take(1)
                            .filter(current -> keysJson.getValue().optString("gdpr_support").equals("default")
                                    && !Analytic.getPolicyHandler().getPolicyStatus().hasValue())
                            .subscribe(current -> {
                                Rx.publish("default_ready", TAG, "value", true);
                                showPolicy(policy, "base");
                            });
                }, error -> Logger.e(TAG, error));
    }

    private JSONObject requestPolicy(JSONObject keys, JSONObject appConfig) throws JSONException {
        // When app_config.json has a "privacy" object, both domains are taken only from it.
        JSONObject domains = appConfig.has("privacy") ? appConfig.getJSONObject("privacy") : keys;
        JSONObject request = new JSONObject();
        for (String key : APP_KEYS) {
            // With org.json, putting a null value removes the key, so a missing app key is absent
            // from the request.
            request.put(key, keys.opt(key));
        }
        Response response;
        try {
            response = privacyService.getPolicy(domains.optString("main_privacy_domain"), request.toString());
        } catch (RuntimeException mainError) {
            Logger.e(TAG, mainError);
            // Only a RuntimeException from the main domain leads to the reserve one. A failure of
            // the reserve domain goes to the error handler in the constructor.
            response = privacyService.getPolicy(domains.optString("reserve_privacy_domain"), request.toString());
        }
        // The whole body is read into memory and decoded as UTF-8.
        return new JSONObject(new String(response.body().bytes(), StandardCharsets.UTF_8));
    }

    /**
     * Opens the consent screen over the current activity with the policy texts and the given type.
     */
    private static void showPolicy(JSONObject policy, String type) {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = policy.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // optString turns non-string policy values into their text, so every extra is a
            // String.
            bundle.putString(key, policy.optString(key));
        }
        // Set after the policy entries, so it overrides a policy key named "type".
        bundle.putString("type", type);
        // The screen opens over the activity that is current when this runs, on the main thread.
        activity.take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(current -> current.startActivity(new Intent(current, GDPRBaseActivity.class).putExtra("bundle", bundle)));
    }
}
