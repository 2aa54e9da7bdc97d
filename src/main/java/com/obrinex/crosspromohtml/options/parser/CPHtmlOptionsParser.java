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
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.Map;

public class CPHtmlOptionsParser extends AdOptionsParser {
    private static final String TAG = "eco-cp-html-options-parser";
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
        CPHtmlOptionsCluster cluster = (CPHtmlOptionsCluster) adOptionsCluster;
        group(parametersObservable, "ad_options", CPHtmlAdOptions::new, cluster::setCPHtmlAdOptions);
        group(parametersObservable, "offer_options", CPHtmlOfferOptions::new, cluster::setCPHtmlOfferOptions);
        group(parametersObservable, "device_options", CPHtmlDeviceOptions::new, cluster::setCPHtmlDeviceOptions);
        parametersObservable
                .filter(dict -> dict.containsKey("orientation"))
                .map(dict -> (String) dict.get("orientation"))
                .defaultIfEmpty("undefined")
                .onErrorResumeNext((Throwable e) -> Observable.error(new EcoParametersParsingException("orientation", className, e)))
                .subscribe(cluster::setOrientation, e -> setException((EcoRuntimeException) e));
    }

    private <T> void group(Observable<Map<String, Object>> parametersObservable, String key,
                           Function<Map<String, Object>, T> create, Consumer<T> set) {
        parametersObservable
                .filter(dict -> dict.get(key) instanceof Map)
                .map(dict -> create.apply((Map<String, Object>) dict.get(key)))
                .onErrorResumeNext((Throwable e) -> Observable.error(new EcoParametersParsingException(key, className, e)))
                .switchIfEmpty(Observable.error(new EcoParametersParsingException(key, className)))
                .subscribe(
                        value -> {
                            set.accept(value);
                            Logger.d(TAG, key + " parsed");
                        },
                        e -> setException((EcoRuntimeException) e));
    }
}
