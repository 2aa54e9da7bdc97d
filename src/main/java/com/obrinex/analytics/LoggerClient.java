/*
 * Listens on the Rx bus for inner log, session start, ad item, app, error and policy events and
 * republishes them as analytic events; it also implements LoggerApi for direct log and revenue
 * calls. Every non-revenue output goes through publish, which expects the event name as the second
 * vararg, drops events with no name and sends names ending in _tech to analytic_tech_event. The
 * _sys suffix marks system events: publishSystem adds it, and publishLogEvent refuses names that
 * already carry it. The static customData map is merged into log and system event maps, together
 * with the sessions JSON from SessionManager.
 */
package com.obrinex.analytics;

import android.util.Pair;

import com.obrinex.rxbase.Rx;
import com.obrinex.utils.DictionaryUtils;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.exceptions.OnErrorNotImplementedException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class LoggerClient implements LoggerApi {
    private static final String TAG = "eco-analytic-base-lc";
    private static final String SYS_POSTFIX = "_sys";
    private static final String TECH_POSTFIX = "_tech";
    /**
     * Shared by all instances; its entries are copied into each log and system event map,
     * replacing any entries with the same key.
     */
    private static Map<String, Object> customData;

    public static Map<String, Object> getCustomData() {
        return customData;
    }

    public static void setCustomData(Map<String, Object> customData) {
        LoggerClient.customData = customData;
    }

    LoggerClient() {
        // Initialised before any subscription is wired, since the publish helpers read
        // SessionManager.getSessionsJson.
        SessionManager.init(Analytic.getActivity());
        subscribeInnerLogEvent();
        sdkInfo();
        adEvents();
        handleAppEvents();
        handleErrorEvents();
        gdpr();
    }

    /**
     * Shapes an eco_error message into {id, map}, where map holds the module, the throwable's
     * message and its stack trace as strings.
     */
    private static Map<String, Object> errorHandling(Map<String, Object> stringObjectMap) {
        Map<String, Object> result = new HashMap<>();
        Map<String, String> details = errorDetails(stringObjectMap);
        result.put("id", stringObjectMap.get("id"));
        result.put("map", details);
        return result;
    }

    private static Map<String, String> errorDetails(Map<String, Object> stringObjectMap) {
        Map<String, String> details = new HashMap<>();
        Throwable throwable = (Throwable) stringObjectMap.get("throwable");
        details.put("module", (String) stringObjectMap.get("module"));
        // The throwable key may be present with a null value, which yields an empty message and
        // stacktrace.
        details.put("message", throwable != null ? throwable.getMessage() : "");
        details.put("stacktrace", throwable != null ? Arrays.toString(throwable.getStackTrace()) : "");
        return details;
    }

    /**
     * Works like errorHandling but also stores the params map as a JSON string; if conversion
     * fails, that entry is left out and the JSON error itself is published as eco_error.
     */
    private static Map<String, Object> errorHandlingParams(Map<String, Object> stringObjectMap) {
        Map<String, Object> result = new HashMap<>();
        Map<String, String> details = errorDetails(stringObjectMap);
        try {
            details.put("params", DictionaryUtils.toJSONObject((Map<String, Object>) stringObjectMap.get("params")).toString());
        } catch (JSONException e) {
            Rx.publish("eco_error", TAG, "module", "analytic-base", "throwable", e);
        }
        result.put("id", stringObjectMap.get("id"));
        result.put("map", details);
        return result;
    }

    private void subscribeInnerLogEvent() {
        // Messages without event_name are ignored, and a map is forwarded only when it really is a
        // Map; otherwise the event is logged without one.
        Rx.subscribe("analytic_inner_log_event").doOnNext(stringObjectMap -> {
            if (!stringObjectMap.containsKey("event_name")) {
                return;
            }
            if (stringObjectMap.containsKey("map") && stringObjectMap.get("map") instanceof Map) {
                publishLogEvent("analytic_log_event", (String) stringObjectMap.get("event_name"), (Map<String, Object>) stringObjectMap.get("map"));
            } else {
                publishLogEvent("analytic_log_event", (String) stringObjectMap.get("event_name"));
            }
        }).subscribe();
    }

    private void sdkInfo() {
        // Each session_start is paired with the versions map of the first app_json; session starts
        // that arrive before app_json are dropped by withLatestFrom.
        Rx.subscribePublisher("session_start")
                .withLatestFrom(
                        Rx.subscribe("app_json", JSONObject.class)
                                .take(1)
                                .map(object -> {
                                    JSONObject versions = object.optJSONObject("versions");

                                    Map<String, String> map = new HashMap<>();
                                    // Copies each name in the versions object with its value as a
                                    // string, so a nested value becomes its JSON text.
                                    for (int i = 0; i < versions.names().length(); i++) {
                                        map.put(versions.names().optString(i), versions.optString(versions.names().optString(i)));
                                    }
                                    return map;
                                }),
                        Pair::create)
                .subscribe(
                        application_session_pair -> {
                            // pair.first is the session_start payload, published under the
                            // analytic key beside the versions map.
                            publish("analytic_custom_event", "event_name", "sdk_info", "analytic", application_session_pair.first, "map", application_session_pair.second);
                        },
                        onError -> {
                            throw new OnErrorNotImplementedException(onError);
                        });
    }

    private void adEvents() {
        // The second argument is the verb placed in the event name; see setAdditionSettings for
        // how the full name is built.
        handleAdEvents("item_closed", "close");
        handleAdEvents("item_clicked", "click");
        handleAdEvents("item_shown", "show");
        handleAdEvents("item_rewarded", "rewarded");
        handleOtherAdEvents("skip_flow", "internet_status_on", "internet_status_off");
    }

    private void handleErrorEvents() {
        // The two chains split eco_error on the params key, so each message that passes is handled
        // by exactly one of them; messages lacking module or throwable are ignored.
        Rx.subscribe("eco_error")
                .filter(stringObjectMap -> stringObjectMap.containsKey("module"))
                .filter(stringObjectMap -> stringObjectMap.containsKey("throwable"))
                .filter(stringObjectMap -> !stringObjectMap.containsKey("params"))
                .map(LoggerClient::errorHandling)
                .doOnNext(stringObjectMap -> {
                    // Appending _tech makes publish route this to analytic_tech_event; a missing
                    // id becomes "null_tech" through String.valueOf.
                    publish("analytic_error_event", "event_name", String.valueOf(stringObjectMap.get("id")) + TECH_POSTFIX, "map", stringObjectMap.get("map"));
                }).subscribe();
        Rx.subscribe("eco_error")
                .filter(stringObjectMap -> stringObjectMap.containsKey("module"))
                .filter(stringObjectMap -> stringObjectMap.containsKey("throwable"))
                .filter(stringObjectMap -> stringObjectMap.containsKey("params"))
                .map(LoggerClient::errorHandlingParams)
                .doOnNext(stringObjectMap -> {
                    publish("analytic_error_event", "event_name", String.valueOf(stringObjectMap.get("id")) + TECH_POSTFIX, "map", stringObjectMap.get("map"));
                }).subscribe();
    }

    private void gdpr() {
        Observable.merge(
                Rx.subscribe("policy_accepted"),
                Rx.subscribe("policy_revoked")
        ).subscribe(stringObjectMap -> {
                    String policy_type = (String) stringObjectMap.get("value");
                    String id = (String) stringObjectMap.get("id");
                    Map<String, Object> map = new HashMap<>();
                    map.put("policy_type", policy_type);
                    // value becomes policy_type. The name gets _sys, which publish does not
                    // filter, so it still reaches analytic_ad_event; an id of x gives x_sys.
                    publish("analytic_ad_event", "event_name", id + SYS_POSTFIX, "map", map);
                }, onError -> {
                    throw new OnErrorNotImplementedException(onError);
                }
        );
    }

    private void publish(String eventCommand, Object... data) {
        // Callers put "event_name" first, so data[1] is the name; with fewer than two items the
        // name is empty and the event is only logged as an error.
        String event_name = data.length > 1 ? data[1].toString() : "";
        if (event_name.isEmpty()) {
            Logger.e(TAG, "Event name is empty: " + eventCommand + " with data:\n" + (data != null ? Arrays.asList(data).toString() : ""));
            return;
        }
        // The tech suffix overrides eventCommand; for example, an ad event named ads_show_tech
        // goes to analytic_tech_event.
        if (event_name.endsWith(TECH_POSTFIX)) {
            Rx.publish("analytic_tech_event", "Analytic", data);
        } else {
            Rx.publish(eventCommand, "Analytic", data);
        }
    }

    private void publishLogEvent(String eventName, String name, Map<String, Object> params) {
        // Names already ending in _sys are dropped silently, which leaves that suffix to
        // publishSystem.
        if (!name.endsWith(SYS_POSTFIX)) {
            publish(eventName,
                    "event_name", name,
                    "map", insertCustomData(params),
                    "sessions_json", SessionManager.getSessionsJson());
        }
    }

    private void publishLogEvent(String eventName, String name) {
        if (!name.endsWith(SYS_POSTFIX)) {
            publish(eventName,
                    "event_name", name,
                    "sessions_json", SessionManager.getSessionsJson());
        }
    }

    private void publishSystem(String event, Map<String, Object> data) {
        // A null event name still publishes, as "null_sys".
        publish("analytic_system_event",
                "event_name", event + SYS_POSTFIX,
                "map", insertCustomData(data),
                "sessions_json", SessionManager.getSessionsJson());
    }

    private void publishSystem(String event) {
        publish("analytic_system_event",
                "event_name", event + SYS_POSTFIX,
                "sessions_json", SessionManager.getSessionsJson());
    }

    private void publishAdWithMap(String event, Object... data) {
        // Walks data as key/value pairs, so it needs an even count. A value whose class is exactly
        // HashMap has its entries merged in, and any other pair is stored as String.valueOf(key)
        // to String.valueOf(value). For ("map", a HashMap {a=1}, "slot", 3) the result is {a=1,
        // slot=3}, while a LinkedHashMap value would be stored as text under "map". takeLast(1)
        // publishes once after all pairs, and empty data publishes nothing.
        Map<String, String> merged = new LinkedHashMap<>();
        Observable.just(merged)
                .flatMap(map -> {
                    return Observable.fromArray(data)
                            .buffer(2)
                            .doOnNext(array -> {
                                if (array.get(1).getClass().toString().equals(new HashMap<String, Object>().getClass().toString())) {
                                    map.putAll((Map<? extends String, ? extends String>) array.get(1));
                                } else {
                                    map.put(String.valueOf(array.get(0)), String.valueOf(array.get(1)));
                                }
                            })
                            .takeLast(1)
                            .map(array -> merged);
                })
                .subscribe(objectObjectMap -> {
                    publish("analytic_ad_event", "event_name", event, "map", objectObjectMap);
                }, onError -> {
                    throw new OnErrorNotImplementedException(onError);
                });
    }


    private void handleAdEvents(String event_id, String additionEventName) {
        // Only messages carrying analytic_data are reported; their name comes from
        // setAdditionSettings and the analytic_data value becomes the map.
        Rx.subscribe(event_id)
                .filter(params -> params.containsKey("analytic_data"))
                .map(map -> setAdditionSettings(additionEventName, map))
                .subscribe(
                        eventNameDataPair -> {
                            publishAdWithMap(eventNameDataPair.first, "map", eventNameDataPair.second.get("analytic_data"));
                        }, onError -> {
                            throw new OnErrorNotImplementedException(onError);
                        }
                );
    }

    private void handleOtherAdEvents(String... ids) {
        // One subscription per id; the name is the id plus postfix, and a map is attached only
        // when it is a Map.
        for (String id : ids) {
            Rx.subscribe(id).subscribe(
                    params -> {
                        String postfix = postfix(params);
                        if (params.containsKey("map") && params.get("map") instanceof Map) {
                            publish("analytic_ad_event", "event_name", id + postfix, "map", params.get("map"));
                        } else {
                            publish("analytic_ad_event", "event_name", id + postfix);
                        }
                    }, onError -> {
                        throw new OnErrorNotImplementedException(onError);
                    }
            );
        }
    }

    private void handleAppEvents() {
        // App events become system events through publishSystem, which appends _sys.
        Rx.subscribe("analytic_app_event").subscribe(
                params -> {
                    if (params.containsKey("map") && params.get("map") instanceof Map) {
                        publishSystem((String) params.get("event_name"), (Map<String, Object>) params.get("map"));
                    } else {
                        publishSystem((String) params.get("event_name"));
                    }
                }, onError -> {
                    throw new OnErrorNotImplementedException(onError);
                }
        );
    }

    private Pair<String, Map<String, Object>> setAdditionSettings(String additionEventName, Map<String, Object> params) {
        // The prefix depends on ad_kind: rewarded gives reward_, launch_screen gives
        // launch_screen_, and anything else gives ads_. For example, item_clicked with ad_kind
        // rewarded and an id other than the internet statuses gives reward_click_sys.
        return Pair.create(("rewarded".equals(params.get("ad_kind")) ? "reward_" : ("launch_screen".equals(params.get("ad_kind")) ? "launch_screen_" : "ads_")) + additionEventName + postfix(params), params);
    }

    private Map<String, Object> insertCustomData(Map<String, Object> map) {
        // Writes into the map it is given, so params passed to logEvent are changed in place and
        // custom values win over keys of the same name.
        if (customData != null) {
            for (Map.Entry<String, Object> customDataEntry : customData.entrySet()) {
                map.put(customDataEntry.getKey(), customDataEntry.getValue());
            }
        }
        return map;
    }


    @Override
    public void logEvent(String name) {
        // Null names are ignored rather than published.
        if (name == null) return;
        publishLogEvent("analytic_log_event", name);
    }

    @Override
    public void logEvent(String name, Map<String, Object> params) {
        if (name == null) return;
        // Null params fall back to the form without a map.
        if (params == null) {
            logEvent(name);
            return;
        }
        publishLogEvent("analytic_log_event", name, params);
    }

    @Override
    public void logRevenue(String productId, float price, int quantity) {
        // Revenue bypasses publish, so it gets no suffix routing, custom data or sessions JSON.
        Rx.publish("analytic_revenue_log_event",
                "Analytic",
                "product_id", productId,
                "price", price,
                "quantity", quantity);
    }

    @Override
    public void logRevenueWithData(String productId, float price, int quantity, String type, String receipt, Map<String, Object> map) {
        Rx.publish("analytic_revenue_log_event",
                "Analytic",
                "product_id", productId,
                "price", price,
                "quantity", quantity,
                "type", type,
                "receipt", receipt,
                "map", map);
    }

    private static String postfix(Map<String, Object> params) {
        // ad_kind standard is checked first; otherwise id is required, because calling equals on a
        // missing id throws. The internet status ids give _tech, and everything else gives _sys.
        if (params.containsKey("ad_kind") && params.get("ad_kind").equals("standard"))
            return TECH_POSTFIX;
        else if (params.get("id").equals("internet_status_on") || params.get("id").equals("internet_status_off"))
            return TECH_POSTFIX;
        return SYS_POSTFIX;
    }
}
