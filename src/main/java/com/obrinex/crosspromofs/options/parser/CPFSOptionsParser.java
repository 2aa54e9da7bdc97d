package com.obrinex.crosspromofs.options.parser;

import android.app.Activity;

import com.obrinex.adfactory.AdFactory;
import com.obrinex.adfactory.options.AdOptionsCluster;
import com.obrinex.adfactory.options.parser.AdOptionsParser;
import com.obrinex.crosspromofs.options.CPFSAdOptions;
import com.obrinex.crosspromofs.options.CPFSCrossOptions;
import com.obrinex.crosspromofs.options.CPFSCustomOptions;
import com.obrinex.crosspromofs.options.CPFSDeviceOptions;
import com.obrinex.crosspromofs.options.CPFSOfferOptions;
import com.obrinex.crosspromofs.options.CPFSOptionsCluster;
import com.obrinex.crosspromofs.options.CPFSPreferenceExtras;
import com.obrinex.crosspromofs.options.CPFSProgressOptions;
import com.obrinex.crosspromofs.options.CPFSPurchaseExtras;
import com.obrinex.crosspromofs.options.CPFSPurchaseOptions;
import com.obrinex.crosspromofs.options.CPFSTimerOptions;
import com.obrinex.rxbase.exceptions.EcoParametersParsingException;
import com.obrinex.rxbase.exceptions.EcoRuntimeException;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;

import java.util.Map;

/**
 * Fills a CPFSOptionsCluster from the options map built by FSOfferHandler plus the client config.
 * Required groups: ad_options, offer_options, purchase_options, purchase_extra_options,
 * preference_extra_options, device_options. Optional groups (built from an empty map, i.e. their
 * defaults, when missing): cross_options, timer_options, progress_options, customization.
 * Top-level "orientation" defaults to "undefined".
 */
public class CPFSOptionsParser extends AdOptionsParser {
    private static final String TAG = "eco-cpfs-options-parser";
    /**
     * Names this parser in the orientation parsing error.
     */
    private final String className = CPFSOptionsParser.class.getSimpleName();

    public CPFSOptionsParser(Activity activity) {
        super(activity);
    }

    /**
     * Each key gets its own subscription on the same observable; a failing key calls setException
     * and the remaining keys are still parsed.
     */
    @Override
    protected void parse(AdOptionsCluster adOptionsCluster, Observable<Map<String, Object>> parametersObservable) {
        // Only a CPFSOptionsCluster is accepted; any other cluster type throws ClassCastException
        // here.
        CPFSOptionsCluster cluster = (CPFSOptionsCluster) adOptionsCluster;

        // The flag marks the group required: true for these six, false for the four below.
        group(parametersObservable, "ad_options", true, CPFSAdOptions::new, cluster::setCpfsAdOptions);
        group(parametersObservable, AdFactory.OFFER_OPTIONS, true, CPFSOfferOptions::new, cluster::setCpfsOfferOptions);
        group(parametersObservable, AdFactory.PURCHASE_OPTIONS, true, CPFSPurchaseOptions::new, cluster::setCpfsPurchaseOptions);
        group(parametersObservable, AdFactory.PURCHASE_EXTRA_OPTIONS, true, CPFSPurchaseExtras::new, cluster::setCpfsPurchaseExtras);
        group(parametersObservable, AdFactory.PREFERENCE_EXTRA_OPTIONS, true, CPFSPreferenceExtras::new, cluster::setCpfsPreferenceExtras);
        group(parametersObservable, AdFactory.DEVICE_OPTIONS, true, CPFSDeviceOptions::new, cluster::setCpfsDeviceOptions);

        // A lambda because the cross needs the Activity. If getActivity() is null, the cross has
        // no default image.
        group(parametersObservable, AdFactory.CROSS_OPTIONS, false,
                map -> new CPFSCrossOptions(map, getActivity()), cluster::setCpfsCrossOptions);
        // Literal keys here, while the other groups use AdFactory constants; the spelling must
        // match what the client sends.
        group(parametersObservable, "timer_options", false, CPFSTimerOptions::new, cluster::setCpfsTimerOptions);
        group(parametersObservable, "progress_options", false, CPFSProgressOptions::new, cluster::setCpfsProgressOptions);
        group(parametersObservable, AdFactory.CUSTOM_OPTIONS, false, CPFSCustomOptions::new, cluster::setCpfsCustomOptions);

        // Independent of the groups, so a failed group does not stop the orientation from being
        // read.
        orientation(cluster, parametersObservable);
    }

    /**
     * A missing or null "orientation" gives "undefined"; a non-String value is a parsing error.
     */
    private void orientation(CPFSOptionsCluster cluster, Observable<Map<String, Object>> parametersObservable) {
        // A missing or null value empties the stream, and defaultIfEmpty then supplies
        // "undefined".
        parametersObservable
                .filter(dict -> dict.get("orientation") != null)
                .map(dict -> (String) dict.get("orientation"))
                .defaultIfEmpty("undefined")
                .doOnNext(cluster::setOrientation)
                .onErrorResumeNext((Throwable e) -> Observable.error(new EcoParametersParsingException("orientation", className, e)))
                .subscribe(
                        val -> Logger.d(TAG, String.format("orientation: %s", val)),
                        e -> setException((EcoRuntimeException) e)
                );
    }
}
