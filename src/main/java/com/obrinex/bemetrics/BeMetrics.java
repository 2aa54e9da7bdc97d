package com.obrinex.bemetrics;

import com.obrinex.analytics.Analytic;
import com.obrinex.rxbase.Rx;
import com.obrinex.rxbase.Wrapper;
import com.obrinex.utils.Logger;
import com.ssd.rest.HttpRequester;
import com.ssd.rest.Response;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends every analytic event, tech and revenue events included, with the app's keys to the
 * analytics receiver: the main analytics domain first, the reserve one when that fails. It starts
 * once the policy allows analytics, and publishes "session_start" then. The domains come from the
 * app JSON unless app_config.json has an "analytics" object that sets them.
 */
public class BeMetrics extends Wrapper {
    private static final String TAG = "BeMetrics";
    /**
     * Includes tech events, which AmplitudeAdapter does not forward.
     */
    private static final String[] EVENTS = {"analytic_log_event", "analytic_system_event", "analytic_custom_event",
            "analytic_ad_event", "analytic_tech_event", "analytic_revenue_log_event"};
    private static final String[] APP_KEYS = {"public_api_key", "company_id", "inner_id", "build_name", "platform", "project_type"};
    private final Receiver receiver = new HttpRequester().create(Receiver.class);

    interface Receiver {
        /** POSTs the JSON body to the receiver URL. */
        Response sendEvent(String url, String jsonBody);
    }

    public BeMetrics() {
        // An "analytics" object in app_config.json replaces keysJson as the source of the domains,
        // and a domain missing from it becomes an empty URL. observeOn(io) moves sending off the
        // publishing thread.
        Observable.combineLatest(
                Analytic.getPolicyHandler().getPolicyStatus().filter(accepted -> accepted),
                keysJson,
                appConfigJson,
                (accepted, keys, appConfig) -> appConfig.has("analytics") ? appConfig.getJSONObject("analytics") : keys)
                .take(1)
                .doOnNext(domains -> Rx.publish("session_start", TAG))
                .flatMap(domains -> Observable.fromArray(EVENTS)
                        .flatMap(id -> Rx.subscribe(id))
                        .filter(event -> !"sdk_info".equals(event.get("event_name")) || TAG.equals(event.get("analytic")))
                        .map(BeMetrics::body)
                        .observeOn(Schedulers.io())
                        .doOnNext(body -> send(domains, body)))
                .subscribe(body -> Logger.v(TAG, "sent " + body), error -> Logger.e(TAG, error));
    }

    private static JSONObject body(Map<String, Object> event) throws JSONException {
        JSONObject body = new JSONObject();
        for (String key : APP_KEYS) {
            // keysJson is read here at send time. A key missing from it gives null, and put then
            // leaves that key out of the body.
            body.put(key, keysJson.getValue().opt(key));
        }
        // App keys are put first, so an event entry with the same name overwrites them.
        body.put("event", event.get(Rx.ID));
        for (Map.Entry<String, Object> entry : event.entrySet()) {
            if (!entry.getKey().equals(Rx.ID) && !entry.getKey().equals(Rx.SENDER)) {
                body.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
            }
        }
        return body;
    }

    /**
     * Only a RuntimeException sends the event to the reserve domain. Both failures are logged and
     * swallowed, so one failed event does not end the stream.
     */
    private void send(JSONObject domains, JSONObject body) {
        try {
            receiver.sendEvent(domains.optString("main_analytics_domain"), body.toString());
        } catch (RuntimeException mainError) {
            Logger.e(TAG, mainError);
            try {
                receiver.sendEvent(domains.optString("reserve_analytics_domain"), body.toString());
            } catch (RuntimeException reserveError) {
                Logger.e(TAG, reserveError);
            }
        }
    }
}
