/*
 * Reads an ad-options map into string fields, requiring banner_id, config, type and
 * smartads_behaviour. The constructor runs one small Rx chain per field over the same source. Each
 * chain stores its value in a field, or on failure records a parsing exception in a shared field.
 * After all chains, a recorded exception is rethrown wrapped in a RuntimeException.
 */
package com.obrinex.crosspromohtml.options;

import com.obrinex.adfactory.options.AdOption;
import com.obrinex.rxbase.exceptions.EcoParametersParsingException;
import com.obrinex.rxbase.exceptions.EcoRuntimeException;
import com.obrinex.sadmanager.utils.RxUtils;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.util.Map;

public class CPHtmlAdOptions extends AdOption {
    private static final transient String TAG = "eco-cpfs-options-ad";

    private String bannerId;
    private String config;
    private String type;
    private String adKind;
    private String behaviorVersion;

    private final String className = CPHtmlAdOptions.class.getSimpleName();
    /**
     * Written by any failing chain and read once at the end of the constructor; as a transient
     * field it is skipped by serialisation.
     */
    private transient EcoRuntimeException exception = null;

    public CPHtmlAdOptions(Map<String, Object> optionsMap) {
        Observable<Map<String, Object>> source = RxUtils.parseMapFromMap(optionsMap);
        bannerId(source);
        config(source);
        adKind(source);
        type(source);
        behaviorVersion(source);

        // Only the latest failure is kept, so when several fields are bad, the one parsed last is
        // thrown. For example, missing banner_id and type reports type. This check assumes every
        // chain has finished by now.
        if (exception != null) {
            throw new RuntimeException(exception);
        }
    }

    public String getConfig() {
        return config;
    }

    private void type(Observable<Map<String, Object>> source) {
        // A missing key empties the stream, and switchIfEmpty turns that into an error naming the
        // field. A non-string value fails the cast, and a null value fails map because RxJava 2
        // rejects null results; both are wrapped with their cause.
        source
                .filter(value -> value.containsKey("type"))
                .map(value -> (String) value.get("type"))
                .map(value -> {
                    this.type = value;
                    return value;
                })
                .onErrorResumeNext((Throwable throwable) -> Observable.error(new EcoParametersParsingException("type", className, throwable)))
                .switchIfEmpty(Observable.error(new EcoParametersParsingException("type", className)))
                .subscribe(value -> Logger.d(TAG, String.format("type: %s", value)), throwable -> exception = (EcoRuntimeException) throwable);
    }

    private void config(Observable<Map<String, Object>> source) {
        // The value must be a string, as CPHtmlHandler's setAdOptions writes it; a nested map
        // would fail the cast.
        source
                .filter(value -> value.containsKey("config"))
                .map(value -> (String) value.get("config"))
                .map(value -> {
                    this.config = value;
                    return value;
                })
                .onErrorResumeNext((Throwable throwable) -> Observable.error(new EcoParametersParsingException("config", className, throwable)))
                .switchIfEmpty(Observable.error(new EcoParametersParsingException("config", className)))
                .subscribe(value -> Logger.d(TAG, String.format("config: %s", value)), throwable -> exception = (EcoRuntimeException) throwable);
    }

    private void adKind(Observable<Map<String, Object>> source) {
        // The map's contents are ignored and the value is fixed to "offer" once the source emits.
        // Without switchIfEmpty, an empty source leaves adKind null and records no error.
        source
                .take(1)
                .map(value -> {
                    this.adKind = "offer";
                    return this.adKind;
                })
                .onErrorResumeNext((Throwable throwable) -> Observable.error(new EcoParametersParsingException("ad_kind", className, throwable)))
                .subscribe(value -> Logger.d(TAG, String.format("adKind: %s", value)), throwable -> exception = (EcoRuntimeException) throwable);

    }

    private void bannerId(Observable<Map<String, Object>> source) {
        source
                .filter(value -> value.containsKey("banner_id"))
                .map(value -> (String) value.get("banner_id"))
                .map(value -> {
                    this.bannerId = value;
                    return value;
                })
                .onErrorResumeNext((Throwable throwable) -> Observable.error(new EcoParametersParsingException("banner_id", className, throwable)))
                .switchIfEmpty(Observable.error(new EcoParametersParsingException("banner_id", className)))
                .subscribe(value -> Logger.d(TAG, String.format("banner_id: %s", value)), throwable -> exception = (EcoRuntimeException) throwable);
    }

    private void behaviorVersion(Observable<Map<String, Object>> source) {
        // The key is spelled "smartads_behaviour", the same key CPHtmlHandler writes from its
        // behaviorVersion argument.
        source
                .filter(value -> value.containsKey("smartads_behaviour"))
                .map(value -> (String) value.get("smartads_behaviour"))
                .map(value -> {
                    this.behaviorVersion = value;
                    return value;
                })
                .onErrorResumeNext((Throwable throwable) -> Observable.error(new EcoParametersParsingException("smartads_behaviour", className, throwable)))
                .switchIfEmpty(Observable.error(new EcoParametersParsingException("smartads_behaviour", className)))
                .subscribe(value -> Logger.d(TAG, String.format("smartads_behaviour: %s", value)), throwable -> exception = (EcoRuntimeException) throwable);
    }

    public String getBannerId() {
        return bannerId;
    }

    public String getType() {
        return type;
    }


    public String getAdKind() {
        return adKind;
    }

    public String getBehaviorVersion() {
        return behaviorVersion;
    }
}
