package com.obrinex.adfactory.options;

import com.obrinex.rxbase.exceptions.EcoParametersParsingException;
import com.obrinex.rxbase.exceptions.EcoRuntimeException;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One group of show options, parsed from its own map. The readers take its keys from the stream
 * of single-entry maps given by RxUtils.parseMapFromMap. A failure is kept in exception (a later
 * one replaces an earlier one) and the subclass constructor rethrows it through throwIfFailed.
 * A key holding null counts as missing.
 */
public abstract class AdOption {
    /**
     * transient keeps tag and exception out of Java serialization, while className is still
     * serialized.
     */
    private final transient String tag;
    /**
     * getClass() is the runtime class, so parsing errors name the concrete subclass.
     */
    private final String className = getClass().getSimpleName();
    private transient EcoRuntimeException exception = null;

    /**
     * For option groups that parse their map themselves, without the readers below.
     */
    protected AdOption() {
        this(null);
    }

    protected AdOption(String tag) {
        this.tag = tag;
    }

    /**
     * A missing key, or a value the conversion rejects, is recorded as a parsing error; null is
     * then returned and the constructor throws.
     */
    protected <T> T required(Observable<Map<String, Object>> source, String key, Function<Object, T> convert) {
        return read(source, key, convert, true, null);
    }

    /**
     * A missing key gives defaultValue (which may be null); a present value that the conversion
     * rejects is still a parsing error.
     */
    protected <T> T optional(Observable<Map<String, Object>> source, String key, Function<Object, T> convert, T defaultValue) {
        return read(source, key, convert, false, defaultValue);
    }

    private <T> T read(Observable<Map<String, Object>> source, String key, Function<Object, T> convert,
                       boolean required, T defaultValue) {
        // The result is read right after subscribe, so only values the source emits during
        // subscribe count.
        List<T> result = new ArrayList<>(1);
        Observable<T> value = source
                .filter(map -> map.get(key) != null)
                .take(1)
                .map(map -> convert.apply(map.get(key)))
                .onErrorResumeNext((Throwable e) -> Observable.error(new EcoParametersParsingException(key, className, e)));
        if (required) {
            value = value.switchIfEmpty(Observable.error(new EcoParametersParsingException(key, className)));
        }
        value.subscribe(
                val -> {
                    result.add(val);
                    Logger.d(tag, String.format("%s: %s", key, val));
                },
                e -> exception = (EcoRuntimeException) e);
        // The list is also empty after an error, so a failed optional read returns defaultValue
        // and a failed required one returns null.
        if (result.isEmpty()) {
            if (!required) {
                Logger.d(tag, String.format("%s: default %s", key, defaultValue));
            }
            return defaultValue;
        }
        return result.get(0);
    }

    protected void throwIfFailed() {
        if (exception != null) {
            // The parsing exception becomes the cause of a plain RuntimeException.
            throw new RuntimeException(exception);
        }
    }

    protected static String asString(Object value) {
        // A non-String value throws ClassCastException, which read records as a parsing error.
        return (String) value;
    }

    /**
     * Any number; a Double is truncated.
     */
    protected static int asInt(Object value) {
        return ((Number) value).intValue();
    }

    protected static float asFloat(Object value) {
        // A non-Number value throws ClassCastException, recorded like the one in asString.
        return ((Number) value).floatValue();
    }
}
