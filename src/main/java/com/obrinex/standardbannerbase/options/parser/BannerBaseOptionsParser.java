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
    /**
     * Passed to every EcoParametersParsingException as its context.
     */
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
        // The cluster must be a BannerOptions, or this cast throws ClassCastException.
        BannerOptions cluster = (BannerOptions) adOptionsCluster;

        group(parametersObservable, "ad_options", true, BannerAdOptions::new, cluster::setBannerAdOptions);
        // The device group yields only the locale, which is logged and not stored in the cluster.
        group(parametersObservable, AdFactory.DEVICE_OPTIONS, true, this::locale,
                locale -> Logger.d(TAG, String.format("device locale: %s", locale)));

        // The Activity is read when parsing, and without one the cross image is null.
        group(parametersObservable, AdFactory.CROSS_OPTIONS, false,
                map -> new BannerCrossOptions(map, getActivity()), cluster::setBannerCrossOptions);
        group(parametersObservable, VIEW_OPTIONS, false, BannerViewOptions::new, cluster::setBannerViewOptions);

        // Runs last, but it uses its own subscription, so it does not depend on the groups above
        // succeeding.
        refreshInterval(cluster, parametersObservable);
    }

    /**
     * The device group must carry a String "locale".
     */
    private String locale(Map<String, Object> deviceOptions) {
        Object locale = deviceOptions.get(AdFactory.OPT_LOCALE);
        if (locale == null) {
            // A missing or null locale is reported under its own key name.
            throw new EcoParametersParsingException(AdFactory.OPT_LOCALE, className);
        }
        // A locale that is not a String throws ClassCastException from this cast instead.
        return (String) locale;
    }

    /**
     * A missing or null "refresh_interval" gives 0 (no refresh); a non-Number value is a parsing
     * error. The cluster is set every time, so a value from an earlier show does not linger.
     */
    private void refreshInterval(BannerOptions cluster, Observable<Map<String, Object>> parametersObservable) {
        // A missing or null value is filtered out and becomes 0. A non-Number fails in map.
        // intValue truncates, so 30.9 becomes 30. Wrapping every error as
        // EcoParametersParsingException keeps the cast in the error handler valid. On an error,
        // doOnNext is skipped and the setter is not called.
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
