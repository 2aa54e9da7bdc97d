/*
 * Reads the three required keys of an internal ad's options from a map, each through its own
 * blocking Rx chain that yields the String value, or an empty string after recording the parsing
 * error. The constructor reads all three before it checks for a failure, so one bad key never
 * stops the others from being read.
 */
package com.obrinex.internalfs.options;

import com.obrinex.adfactory.options.AdOption;
import com.obrinex.rxbase.exceptions.EcoParametersParsingException;
import com.obrinex.rxbase.exceptions.EcoRuntimeException;
import com.obrinex.sadmanager.utils.RxUtils;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;

import java.util.Map;

/**
 * The "ad_options" of an internal item: banner_id, type and smartads_behaviour are required; the
 * ad kind is always "internal".
 */
public class InternalAdOptions extends AdOption {
    private static final transient String TAG = "eco-internal-options-ad";

    private final String className = InternalAdOptions.class.getSimpleName();
    /**
     * Set by required whenever a key fails, and each failure overwrites it, so after the three
     * reads it holds the error of the last failing key.
     */
    private transient EcoRuntimeException exception = null;

    private final String bannerId;
    private final String type;
    private final String behaviorVersion;

    /**
     * Throws a RuntimeException wrapping the parsing error of a missing or non-String key.
     */
    public InternalAdOptions(Map<String, Object> optionsMap) {
        Observable<Map<String, Object>> source = RxUtils.parseMapFromMap(optionsMap);
        bannerId = required(source, "banner_id");
        type = required(source, "type");
        behaviorVersion = required(source, "smartads_behaviour");

        // Example: if type and smartads_behaviour are both missing, the thrown RuntimeException
        // wraps the error for smartads_behaviour.
        if (exception != null) {
            throw new RuntimeException(exception);
        }
    }

    private String required(Observable<Map<String, Object>> source, String key) {
        // A value that is not a String fails the cast, and a null value fails the map step because
        // RxJava 2 rejects null; both are wrapped with their cause. A missing key leaves the
        // stream empty, which becomes an error without a cause.
        return source
                .filter(value -> value.containsKey(key))
                .map(value -> (String) value.get(key))
                .onErrorResumeNext((Throwable throwable) -> Observable.error(new EcoParametersParsingException(key, className, throwable)))
                .switchIfEmpty(Observable.error(new EcoParametersParsingException(key, className)))
                .doOnNext(value -> Logger.d(TAG, String.format("%s: %s", key, value)))
                .doOnError(throwable -> exception = (EcoRuntimeException) throwable)
                .onErrorReturnItem("")
                .blockingFirst();
    }

    public String getBannerId() {
        return bannerId;
    }

    public String getType() {
        return type;
    }

    public String getAdKind() {
        return "internal";
    }

    public String getBehaviorVersion() {
        return behaviorVersion;
    }
}
