/*
 * Shows and dismisses a standard banner by publishing bus events that carry a parameters map built
 * from the caller's options. present parses those options into the static parameters map and then
 * publishes show_standard_with_parameters. The map holds a view_options position, plus a
 * cross_options sub-map for the close button. dismiss marks the banner dismissed and publishes
 * dismiss_standard. init listens for reload_standard and logs an analytics event under the key
 * given to setEventKey. All state is static and shared by every caller.
 */
package com.obrinex.sadmanager.external;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.obrinex.rxbase.Rx;
import com.obrinex.rxbase.exceptions.EcoParametersParsingException;
import com.obrinex.sadmanager.utils.RxUtils;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class StandardBannerHandler {
    private static String TAG = "eco-sad-standard";
    private static final String className = StandardBannerHandler.class.getSimpleName();

    /**
     * This map is null until the first option is written. initParams creates it lazily, and
     * nothing here clears it, so keys set by an earlier present stay until they are overwritten.
     */
    private static Map<String, Object> parameters;
    private static Map<String, Object> eventParams;
    private static StandardBannerHandler standardBannerManager;

    private static BehaviorSubject<Boolean> isDismissed = BehaviorSubject.createDefault(false);
    private static BehaviorSubject<Boolean> isCanPresentStatus = BehaviorSubject.createDefault(true);
    /**
     * While this is empty, reload_standard events are filtered out and no analytics event is
     * published.
     */
    private static String eventKey = "";

    public static void init() {
        // throttleFirst passes the first reload in each one-second span and drops the rest. Errors
        // are logged rather than thrown.
        Rx.subscribe("reload_standard")
                .throttleFirst(1, TimeUnit.SECONDS)
                .doOnNext((map) -> Logger.d(TAG, "generate_event"))
                .doOnNext((map) -> Logger.d(TAG, "filter passed"))
                .filter((map) -> !eventKey.isEmpty())
                .doOnNext((map) -> Logger.d(TAG, "eventKey is not empty"))

                .doOnNext((map) -> Rx.publish("analytic_inner_log_event",
                        TAG,
                        "event_name",
                        eventKey,
                        "map",
                        eventParams))

                .subscribe((map) -> {
                }, (e) -> Logger.e(TAG, e));
    }

    private static void parseParameters(Map<String, Object> parameters) {
        // Each of the four chains below subscribes to this observable separately, and each writes
        // its own option.
        Observable<Map<String, Object>> observable = RxUtils.parseMapFromMap(parameters);

        //подготовка параметров для баннера
        observable
                .filter((map) -> map.containsKey("bannerPosition"))
                .map((map) -> (Map) map.get("bannerPosition"))
                .defaultIfEmpty(new HashMap<String, Object>() {{
                    // This default applies when bannerPosition is absent and yields
                    // "bottom-center". The position is built as y-x, so a given map {x: "left", y:
                    // "top"} gives "top-left".
                    put("x", "center");
                    put("y", "bottom");
                }})
                .map((innerMap) -> innerMap.get("y").toString() + "-" + innerMap.get("x").toString())

                .onErrorResumeNext((error) -> {
                    // Reached when the value is not a map, or when x or y is missing (toString on
                    // null throws). The error is logged and no view_options is written for this
                    // call.
                    Logger.e(TAG, new EcoParametersParsingException("bannerPosition", className, error));
                    return Observable.empty();
                })
                .doOnNext((value) -> addBannerOptions("view_options", createMapWithParams("position", value)))
                .subscribe((value) -> Logger.v(TAG, "banner position : " + value));

        observable
                .filter((map) -> map.containsKey("closeButtonPosition"))
                .map((map) -> (Map) (map.get("closeButtonPosition")))
                .defaultIfEmpty(new HashMap<String, Object>() {{
                    // Without closeButtonPosition, the close button position defaults to
                    // "top-right".
                    put("x", "right");
                    put("y", "top");
                }})
                .map((innerMap) -> (innerMap.get("y").toString() + "-" + innerMap.get("x").toString()))

                .onErrorResumeNext((error) -> {
                    Logger.e(TAG, new EcoParametersParsingException("closeButtonPosition", className, error));
                    return Observable.empty();
                })
                .doOnNext((value) -> addCrossOptions("position", value))
                .subscribe((value) -> Logger.v(TAG, "closeButtonPosition : " + value));

        observable
                .filter((map) -> map.containsKey("defaultCloseButtonPosition"))
                .map((map) -> map.get("defaultCloseButtonPosition"))

                .onErrorResumeNext((error) -> {
                    Logger.e(TAG, new EcoParametersParsingException("defaultCloseButtonPosition", className, error));
                    return Observable.empty();
                })
                .doOnNext((value) -> addCrossOptions("default_close_button_position", value))
                .subscribe((value) -> Logger.v(TAG, "defaultCloseButtonPosition : " + value));

        // The flag is inverted for the presenter: true hides the button as is_active 0, and false
        // gives 1. A non-Boolean value or null fails the cast or unboxing and is logged instead.
        observable
                .filter((map) -> map.containsKey("hideCloseButton"))
                .map((map) -> (boolean) map.get("hideCloseButton"))

                .onErrorResumeNext((error) -> {
                    Logger.e(TAG, new EcoParametersParsingException("hideCloseButton", className, error));
                    return Observable.empty();
                })
                .doOnNext((value) -> addCrossOptions("is_active", value ? 0 : 1))
                .subscribe((value) -> Logger.v(TAG, "hideCloseButton : " + value));
    }

    private static Map<String, Object> createMapWithParams(String paramKey, String value) {
        Map<String, Object> map = new HashMap<>();
        map.put(paramKey, value);
        return map;
    }

    /**
     * A null parameters map is replaced by an empty one, so the default positions still apply.
     * Resetting isDismissed lets canShowBanner report true again.
     */
    public static void present(View contentView, ViewGroup controller, Map<String, Object> parametersIn) {
        parseParameters(parametersIn == null ? new HashMap<String, Object>() : parametersIn);
        isDismissed.onNext(false);
        Rx.publish("show_standard_with_parameters",
                TAG,
                "content_view",
                contentView,
                "view_controller",
                controller,
                "parameters",
                parameters
        );
    }

    /**
     * This variant passes a Context instead of a container view.
     */
    public static void present(View contentView, Context context, Map<String, Object> parametersIn) {
        parseParameters(parametersIn == null ? new HashMap<String, Object>() : parametersIn);
        isDismissed.onNext(false);
        Rx.publish("show_standard_with_parameters",
                TAG,
                "content_view",
                contentView,
                "parameters",
                parameters,
                "context",
                context
        );
    }

    public static void dismiss() {
        isDismissed.onNext(true);
        Rx.publish("dismiss_standard", TAG);
    }

    /**
     * The cross_options sub-map is created on first use, and later keys merge into that same map.
     */
    private static void addCrossOptions(String key, Object value) {
        initParams();
        if (!parameters.containsKey("cross_options")) {
            parameters.put("cross_options", new HashMap<String, Object>());
        }
        ((Map<String, Object>) parameters.get("cross_options")).put(key, value);
    }

    private static void addBannerOptions(String key, Object map) {
        initParams();
        parameters.put(key, map);
    }

    private static void initParams() {
        if (parameters == null) {
            parameters = new HashMap<>();
        }
    }

    /**
     * This copies the current top-level entries into the caller's map. Nested maps such as
     * cross_options are copied by reference. Nothing happens before the first option is written.
     */
    public static void setOptions(Map<String, Object> map) {
        if (parameters != null) {
            map.putAll(parameters);
        }
    }

    /**
     * isCanPresentStatus starts true, so before any dismiss this depends on isDismissed alone.
     */
    public static boolean canShowBanner() {
        return !isDismissed.getValue() && isCanPresentStatus.getValue();
    }

    public static void setEventKey(String key) {
        StandardBannerHandler.eventKey = key;
    }

    public static void setEventParams(Map<String, Object> eventParams) {
        StandardBannerHandler.eventParams = eventParams;
    }
}
