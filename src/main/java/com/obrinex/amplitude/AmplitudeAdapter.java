/*
 * Combines the accepted policy, the current activity and the keys JSON. take(1) starts the
 * Amplitude client once, with the first full set, even if any source changes later. From then on
 * four analytic streams are merged and filtered, and each event is logged by name with the rest of
 * the event as properties. Revenue events go to logRevenue. An error anywhere ends the whole chain
 * and is only logged.
 */
package com.obrinex.amplitude;

import com.amplitude.api.Amplitude;
import com.obrinex.analytics.Analytic;
import com.obrinex.rxbase.Rx;
import com.obrinex.rxbase.Wrapper;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts an Amplitude client with the app's "AmplitudeID" once the policy allows analytics and an
 * activity exists, publishes "session_start" and then hands it the analytic events and revenue.
 */
public class AmplitudeAdapter extends Wrapper {
    /**
     * TAG is both the sender of "session_start" and the value an "sdk_info" event must carry in
     * "analytic" to pass the filter.
     */
    private static final String TAG = "AmplitudeAdapter";

    public AmplitudeAdapter() {
        // combineLatest emits only after every source has emitted, and a false policy status is
        // filtered out, so nothing starts until analytics are accepted. Revenue events skip the
        // sdk_info filter. They need "product_id" as a String, "quantity" as an Integer and
        // "price" as any Number; otherwise the cast throws and ends the chain.
        Observable.combineLatest(
                Analytic.getPolicyHandler().getPolicyStatus().filter(accepted -> accepted),
                activity,
                keysJson,
                (accepted, currentActivity, keys) -> Amplitude.getInstance()
                        .initialize(currentActivity.getApplicationContext(), keys.optString("AmplitudeID")))
                .take(1)
                .doOnNext(client -> Rx.publish("session_start", TAG))
                .flatMap(client -> Observable.merge(
                        Rx.subscribe("analytic_log_event"),
                        Rx.subscribe("analytic_system_event"),
                        Rx.subscribe("analytic_custom_event"),
                        Rx.subscribe("analytic_ad_event"))
                        .filter(event -> !"sdk_info".equals(event.get("event_name")) || TAG.equals(event.get("analytic")))
                        .doOnNext(event -> client.logEvent((String) event.get("event_name"), properties(event)))
                        .mergeWith(Rx.subscribe("analytic_revenue_log_event")
                                .doOnNext(event -> client.logRevenue((String) event.get("product_id"),
                                        (Integer) event.get("quantity"), ((Number) event.get("price")).doubleValue()))))
                .subscribe(event -> Logger.v(TAG, "sent " + event.get(Rx.ID)), error -> Logger.e(TAG, error));
    }

    /**
     * Every key of the event except its id, sender and name, e.g. "map" and "sessions_json".
     */
    private static JSONObject properties(Map<String, Object> event) throws JSONException {
        JSONObject properties = new JSONObject();
        for (Map.Entry<String, Object> entry : event.entrySet()) {
            // Drops the bus bookkeeping keys and the event name, which is already logEvent's first
            // argument.
            if (!entry.getKey().equals(Rx.ID) && !entry.getKey().equals(Rx.SENDER) && !entry.getKey().equals("event_name")) {
                // wrap turns maps, collections and arrays into JSONObject and JSONArray, so nested
                // event data is sent as JSON.
                properties.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
            }
        }
        return properties;
    }
}
