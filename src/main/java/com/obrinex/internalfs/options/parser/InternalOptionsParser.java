/*
 * Reads the "ad_options" map of the parameters into InternalAdOptions and stores the result on the
 * cluster. An error from the options, including the cast of a non-map value, is rethrown as an
 * ad_options parsing error. That error goes to setException instead of being thrown.
 */
package com.obrinex.internalfs.options.parser;

import android.app.Activity;

import com.obrinex.adfactory.options.AdOptionsCluster;
import com.obrinex.adfactory.options.parser.AdOptionsParser;
import com.obrinex.internalfs.options.InternalAdOptions;
import com.obrinex.internalfs.options.InternalOptionsCluster;
import com.obrinex.rxbase.exceptions.EcoParametersParsingException;
import com.obrinex.rxbase.exceptions.EcoRuntimeException;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

public class InternalOptionsParser extends AdOptionsParser {
    private static final String TAG = "eco-internal-options-parser";
    private final String className = InternalOptionsParser.class.getSimpleName();

    public InternalOptionsParser(Activity activity) {
        super(activity);
    }

    /**
     * "ad_options" is required: a missing map is parsed as an empty one, which InternalAdOptions
     * rejects, and the failure is reported as an ad_options parsing error.
     */
    @Override
    protected void parse(AdOptionsCluster adOptionsCluster, Observable<Map<String, Object>> parametersObservable) {
        // A cluster of another type throws ClassCastException here, outside the Rx chain, so that
        // case is not turned into a parsing error.
        InternalOptionsCluster cluster = (InternalOptionsCluster) adOptionsCluster;
        parametersObservable
                .filter(dict -> dict.containsKey("ad_options"))
                .map(dict -> dict.get("ad_options"))
                .defaultIfEmpty(new HashMap<String, Object>())
                .map(object -> new InternalAdOptions((Map<String, Object>) object))
                .doOnNext(cluster::setInternalAdOptions)
                .onErrorResumeNext((Throwable e) -> Observable.error(new EcoParametersParsingException("ad_options", className, e)))
                .subscribe(
                        val -> Logger.d(TAG, "ad_options parsed"),
                        e -> setException((EcoRuntimeException) e)
                );
    }
}
