/*
 * Fills a CPHtmlOptionsCluster from the parameter observable. The three required groups go through
 * the inherited group helper, and the orientation is then read directly. Each read makes its own
 * subscription to the same observable.
 */
package com.obrinex.crosspromohtml.options.parser;

import android.app.Activity;

import com.obrinex.adfactory.options.AdOptionsCluster;
import com.obrinex.adfactory.options.parser.AdOptionsParser;
import com.obrinex.crosspromohtml.options.CPHtmlAdOptions;
import com.obrinex.crosspromohtml.options.CPHtmlDeviceOptions;
import com.obrinex.crosspromohtml.options.CPHtmlOfferOptions;
import com.obrinex.crosspromohtml.options.CPHtmlOptionsCluster;
import com.obrinex.rxbase.exceptions.EcoParametersParsingException;
import com.obrinex.rxbase.exceptions.EcoRuntimeException;

import io.reactivex.Observable;

import java.util.Map;

public class CPHtmlOptionsParser extends AdOptionsParser {
    private final String className = CPHtmlOptionsParser.class.getSimpleName();

    public CPHtmlOptionsParser(Activity activity) {
        super(activity);
    }

    /**
     * ad_options, offer_options and device_options are required; orientation defaults to
     * "undefined".
     */
    @Override
    protected void parse(AdOptionsCluster adOptionsCluster, Observable<Map<String, Object>> parametersObservable) {
        // Assumes the caller passes a CPHtmlOptionsCluster; any other cluster type throws
        // ClassCastException here.
        CPHtmlOptionsCluster cluster = (CPHtmlOptionsCluster) adOptionsCluster;
        group(parametersObservable, "ad_options", true, CPHtmlAdOptions::new, cluster::setCPHtmlAdOptions);
        group(parametersObservable, "offer_options", true, CPHtmlOfferOptions::new, cluster::setCPHtmlOfferOptions);
        group(parametersObservable, "device_options", true, CPHtmlDeviceOptions::new, cluster::setCPHtmlDeviceOptions);
        // containsKey lets a key with a null value through the filter. That null then reaches map,
        // which RxJava 2 does not allow to emit null, so this case ends in setException just as a
        // non-String value does. A missing key gives "undefined".
        parametersObservable
                .filter(dict -> dict.containsKey("orientation"))
                .map(dict -> (String) dict.get("orientation"))
                .defaultIfEmpty("undefined")
                .onErrorResumeNext((Throwable e) -> Observable.error(new EcoParametersParsingException("orientation", className, e)))
                .subscribe(cluster::setOrientation, e -> setException((EcoRuntimeException) e));
    }
}
