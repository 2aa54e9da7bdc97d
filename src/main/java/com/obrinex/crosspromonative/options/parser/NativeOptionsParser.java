/*
 * Maps each top-level key of a native item's parameters to its option group. For every key,
 * group() gets the shared parameter stream, the key, a flag (true for the six groups listed first,
 * false for the last four), the group's constructor and the cluster setter that stores the built
 * group. Three key names are defined here; the rest come from AdFactory.
 */
package com.obrinex.crosspromonative.options.parser;

import android.app.Activity;

import com.obrinex.adfactory.AdFactory;
import com.obrinex.adfactory.options.AdOptionsCluster;
import com.obrinex.adfactory.options.parser.AdOptionsParser;
import com.obrinex.crosspromonative.options.NativeAdOptions;
import com.obrinex.crosspromonative.options.NativeCrossOptions;
import com.obrinex.crosspromonative.options.NativeCustomOptions;
import com.obrinex.crosspromonative.options.NativeDeviceOptions;
import com.obrinex.crosspromonative.options.NativeOfferOptions;
import com.obrinex.crosspromonative.options.NativeOptionsCluster;
import com.obrinex.crosspromonative.options.NativePreferenceExtras;
import com.obrinex.crosspromonative.options.NativeProgressOptions;
import com.obrinex.crosspromonative.options.NativePurchaseExtras;
import com.obrinex.crosspromonative.options.NativePurchaseOptions;
import com.obrinex.crosspromonative.options.NativeTimerOptions;

import io.reactivex.Observable;

import java.util.Map;

/**
 * Fills a NativeOptionsCluster from the options map built by NativeHandler plus the client
 * config. Required groups: ad_options, offer_options, purchase_options, purchase_extra_options,
 * preference_extra_options, device_options. Optional groups (built from an empty map, i.e. their
 * defaults, when missing): cross_options, timer_options, progress_options, customization.
 */
public class NativeOptionsParser extends AdOptionsParser {
    /**
     * The three key names owned by this parser; the other groups use AdFactory's constants.
     */
    public static final String AD_OPTIONS = "ad_options";
    public static final String TIMER_OPTIONS = "timer_options";
    public static final String PROGRESS_OPTIONS = "progress_options";

    /**
     * The Activity goes only to AdOptionsParser; nothing in this class uses it.
     */
    public NativeOptionsParser(Activity activity) {
        super(activity);
    }

    /**
     * Each key gets its own subscription on the same observable; a failing key calls setException
     * and the remaining keys are still parsed.
     */
    @Override
    protected void parse(AdOptionsCluster adOptionsCluster, Observable<Map<String, Object>> parametersObservable) {
        // The cast requires a NativeOptionsCluster; any other cluster type throws
        // ClassCastException before a single group is read.
        NativeOptionsCluster cluster = (NativeOptionsCluster) adOptionsCluster;

        // Each setter is a method reference bound to this cluster, so every built group lands in
        // its own field of the one cluster being filled.
        group(parametersObservable, AD_OPTIONS, true, NativeAdOptions::new, cluster::setNativeAdOptions);
        group(parametersObservable, AdFactory.OFFER_OPTIONS, true, NativeOfferOptions::new, cluster::setNativeOfferOptions);
        group(parametersObservable, AdFactory.PURCHASE_OPTIONS, true, NativePurchaseOptions::new, cluster::setPurchaseOptions);
        group(parametersObservable, AdFactory.PURCHASE_EXTRA_OPTIONS, true, NativePurchaseExtras::new, cluster::setPurchaseExtras);
        group(parametersObservable, AdFactory.PREFERENCE_EXTRA_OPTIONS, true, NativePreferenceExtras::new, cluster::setPreferenceExtras);
        group(parametersObservable, AdFactory.DEVICE_OPTIONS, true, NativeDeviceOptions::new, cluster::setDeviceOptions);

        // For example, timer_options builds NativeTimerOptions, whose absent keys fall back to
        // five seconds and "top-right".
        group(parametersObservable, AdFactory.CROSS_OPTIONS, false, NativeCrossOptions::new, cluster::setNativeCrossOptions);
        group(parametersObservable, TIMER_OPTIONS, false, NativeTimerOptions::new, cluster::setTimerOptions);
        group(parametersObservable, PROGRESS_OPTIONS, false, NativeProgressOptions::new, cluster::setProgressOptions);
        group(parametersObservable, AdFactory.CUSTOM_OPTIONS, false, NativeCustomOptions::new, cluster::setNativeCustomOptions);
    }

}
