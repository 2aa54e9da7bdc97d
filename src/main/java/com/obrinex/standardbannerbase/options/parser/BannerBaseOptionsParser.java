package com.obrinex.standardbannerbase.options.parser;

import android.app.Activity;

import com.obrinex.adfactory.AdFactory;
import com.obrinex.adfactory.options.AdOptionsCluster;
import com.obrinex.adfactory.options.parser.AdOptionsParser;
import com.obrinex.rxbase.exceptions.EcoParametersParsingException;
import com.obrinex.rxbase.exceptions.EcoRuntimeException;
import com.obrinex.standardbannerbase.options.BannerAdOptions;
import com.obrinex.standardbannerbase.options.BannerCrossOptions;
import com.obrinex.standardbannerbase.options.BannerOptions;
import com.obrinex.standardbannerbase.options.BannerViewOptions;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.HashMap;
import java.util.Map;

/**
 * Fills a BannerOptions from the options map built by BannerHandler plus the prepare item's
 * options. Required groups: ad_options, device_options (only checked: it must hold a String
 * "locale"; BannerOptions keeps no device values). Optional groups (built from an empty map, i.e.
 * their defaults, when missing): cross_options, view_options. Top-level "refresh_interval"
 * (seconds, any Number) defaults to 0, no refresh.
 */
public class BannerBaseOptionsParser extends AdOptionsParser {
    private static final String TAG = "eco-sbb-options-parser";
    private static final String VIEW_OPTIONS = "view_options";
    private static final String REFRESH_INTERVAL = "refresh_interval";
    private final String className = BannerBaseOptionsParser.class.getSimpleName();

    public BannerBaseOptionsParser(Activity activity) {
        super(activity);
    }

    /**
     * Each key gets its own subscription on the same observable; a failing key calls setException
     * and the remaining keys are still parsed.
     */
    @Override
    protected void parse(AdOptionsCluster adOptionsCluster, Observable<Map<String, Object>> parametersObservable) {
        BannerOptions cluster = (BannerOptions) adOptionsCluster;

        group(parametersObservable, "ad_options", true, BannerAdOptions::new, cluster::setBannerAdOptions);
        group(parametersObservable, AdFactory.DEVICE_OPTIONS, true, this::locale,
                locale -> Logger.d(TAG, String.format("device locale: %s", locale)));

        group(parametersObservable, AdFactory.CROSS_OPTIONS, false,
                map -> new BannerCrossOptions(map, getActivity()), cluster::setBannerCrossOptions);
        group(parametersObservable, VIEW_OPTIONS, false, BannerViewOptions::new, cluster::setBannerViewOptions);

        refreshInterval(cluster, parametersObservable);
    }

    /**
     * One option group read from a nested map. A missing (or null) required group is a parsing
     * error; a missing optional group is built from an empty map. A value that is not a map, or a
     * group whose constructor throws, is a parsing error for that key.
     */
    @SuppressWarnings("unchecked")
    private <T> void group(Observable<Map<String, Object>> parametersObservable, String key, boolean required,
                           Function<Map<String, Object>, T> build, Consumer<T> setter) {
        Observable<Map<String, Object>> value = parametersObservable
                .filter(dict -> dict.get(key) != null)
                .map(dict -> (Map<String, Object>) dict.get(key));
        if (!required) {
            value = value.defaultIfEmpty(new HashMap<String, Object>());
        }
        value.map(build)
                .doOnNext(setter)
                .onErrorResumeNext((Throwable e) -> Observable.error(new EcoParametersParsingException(key, className, e)))
                .switchIfEmpty(Observable.error(new EcoParametersParsingException(key, className)))
                .subscribe(
                        val -> Logger.d(TAG, String.format("%s parsed", key)),
                        e -> setException((EcoRuntimeException) e)
                );
    }

    /**
     * The device group must carry a String "locale".
     */
    private String locale(Map<String, Object> deviceOptions) {
        Object locale = deviceOptions.get(AdFactory.OPT_LOCALE);
        if (locale == null) {
            throw new EcoParametersParsingException(AdFactory.OPT_LOCALE, className);
        }
        return (String) locale;
    }

    /**
     * A missing or null "refresh_interval" gives 0 (no refresh); a non-Number value is a parsing
     * error. The cluster is set every time, so a value from an earlier show does not linger.
     */
    private void refreshInterval(BannerOptions cluster, Observable<Map<String, Object>> parametersObservable) {
        parametersObservable
                .filter(dict -> dict.get(REFRESH_INTERVAL) != null)
                .map(dict -> ((Number) dict.get(REFRESH_INTERVAL)).intValue())
                .defaultIfEmpty(0)
                .doOnNext(cluster::setBannerRefreshInterval)
                .onErrorResumeNext((Throwable e) -> Observable.error(new EcoParametersParsingException(REFRESH_INTERVAL, className, e)))
                .subscribe(
                        val -> Logger.d(TAG, String.format("%s: %s", REFRESH_INTERVAL, val)),
                        e -> setException((EcoRuntimeException) e)
                );
    }
}
