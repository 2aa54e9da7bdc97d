/*
 * Base for parsers that fill an AdOptionsCluster from a map of option groups.
 * optionsWithDictionary hands the map, through RxUtils.parseMapFromMap, to the subclass's parse,
 * where group does the per-key work. group builds each group, applies it through the setter, and
 * records any parsing error in the exception field instead of throwing. After parse returns, a
 * recorded error is rethrown wrapped in a RuntimeException; otherwise the same cluster object is
 * emitted.
 */
package com.obrinex.adfactory.options.parser;

import android.app.Activity;

import com.obrinex.adfactory.options.AdOptionsCluster;
import com.obrinex.rxbase.exceptions.EcoParametersParsingException;
import com.obrinex.rxbase.exceptions.EcoRuntimeException;
import com.obrinex.sadmanager.utils.RxUtils;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.HashMap;
import java.util.Map;

public abstract class AdOptionsParser {

    private static final String TAG = "eco-ad-parser";
    private final String className = AdOptionsParser.class.getSimpleName();

    /**
     * Holds only the most recent failure, because each failing group overwrites it.
     */
    private transient EcoRuntimeException exception = null;

    protected EcoRuntimeException getException() {
        return exception;
    }

    protected void setException(EcoRuntimeException exception) {
        this.exception = exception;
    }

    private Activity activity;

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public AdOptionsParser(Activity activity) {
        this.activity = activity;
    }

    protected abstract void parse(AdOptionsCluster cluster, Observable<Map<String, Object>> dictionaries);

    /**
     * One option group read from a nested map. A missing (or null) required group is a parsing
     * error; a missing optional group is built from an empty map. A value that is not a map, or a
     * group whose constructor throws, is a parsing error for that key, named for the subclass.
     */
    @SuppressWarnings("unchecked")
    protected <T> void group(Observable<Map<String, Object>> parametersObservable, String key, boolean required,
                             Function<Map<String, Object>, T> build, Consumer<T> setter) {
        // The name of the concrete subclass, used in the error; className, by contrast, is always
        // AdOptionsParser.
        String parserName = getClass().getSimpleName();
        Observable<Map<String, Object>> value = parametersObservable
                .filter(dict -> dict.get(key) != null)
                .map(dict -> (Map<String, Object>) dict.get(key));
        if (!required) {
            value = value.defaultIfEmpty(new HashMap<String, Object>());
        }
        // Errors from build or setter are wrapped before switchIfEmpty, so the missing-group error
        // is not wrapped a second time. If the stream carries several maps holding the key, build
        // and setter run once for each.
        value.map(build)
                .doOnNext(setter)
                .onErrorResumeNext((Throwable e) -> Observable.error(new EcoParametersParsingException(key, parserName, e)))
                .switchIfEmpty(Observable.error(new EcoParametersParsingException(key, parserName)))
                .subscribe(
                        val -> Logger.d(TAG, String.format("%s parsed", key)),
                        e -> setException((EcoRuntimeException) e)
                );
    }

    public Observable<AdOptionsCluster> optionsWithDictionary(Map<String, Object> dictionaries, AdOptionsCluster options) {
        parse(options, RxUtils.parseMapFromMap(dictionaries));
        // Only errors reported before parse returns are seen here.
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return Observable.just(options);
    }
}
