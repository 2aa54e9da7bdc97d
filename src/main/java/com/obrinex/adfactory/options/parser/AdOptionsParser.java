package com.obrinex.adfactory.options.parser;

import android.app.Activity;

import com.obrinex.adfactory.options.AdOptionsCluster;
import com.obrinex.rxbase.exceptions.EcoRuntimeException;
import com.obrinex.sadmanager.utils.RxUtils;

import io.reactivex.Observable;

import java.util.Map;

/**
 * Subclasses fill the cluster in parse and report failure by setting the exception instead of
 * throwing.
 */
public abstract class AdOptionsParser {

    private static final String TAG = "eco-ad-parser";
    private final String className = AdOptionsParser.class.getSimpleName();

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
     * Throws a RuntimeException wrapping any exception left set by parse; otherwise emits the same
     * cluster instance.
     */
    public Observable<AdOptionsCluster> optionsWithDictionary(Map<String, Object> dictionaries, AdOptionsCluster options) {
        parse(options, RxUtils.parseMapFromMap(dictionaries));
        // The exception is never cleared here, so once set every later call on this parser also
        // throws.
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return Observable.just(options);
    }
}
