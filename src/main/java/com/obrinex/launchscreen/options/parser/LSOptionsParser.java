/*
 * Fills a launch-screen options cluster from a parameter stream. parse casts the cluster and runs
 * four readers, each subscribing to the stream on its own. Each reader filters for maps holding
 * its key, casts the value, and falls back to a default when no map has the key. It then stores
 * the value through a setter and passes failures, wrapped as parsing errors, to setException.
 * LaunchScreenOfferHandler reads the mode and event set here to decide whether to signal an offer
 * and under which name.
 */
package com.obrinex.launchscreen.options.parser;

import android.app.Activity;

import com.obrinex.adfactory.options.AdOptionsCluster;
import com.obrinex.adfactory.options.parser.AdOptionsParser;
import com.obrinex.launchscreen.options.LSOfferOptions;
import com.obrinex.launchscreen.options.LSOptionsCluster;
import com.obrinex.rxbase.exceptions.EcoParametersParsingException;
import com.obrinex.rxbase.exceptions.EcoRuntimeException;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

public class LSOptionsParser extends AdOptionsParser {
    private static final String TAG = "eco-ls-options-parser";
    private final String className = LSOptionsParser.class.getSimpleName();


    public LSOptionsParser(Activity context) {
        super(context);
    }

    @Override
    public Observable<AdOptionsCluster> optionsWithDictionary(Map<String, Object> options, AdOptionsCluster lsOptionsCluster) {
        // Delegates unchanged to the base parser.
        return super.optionsWithDictionary(options, lsOptionsCluster);
    }

    @Override
    protected void parse(AdOptionsCluster adOptionsCluster, Observable<Map<String, Object>> parametersObservable) {
        // Throws ClassCastException unless the cluster passed in is an LSOptionsCluster.
        LSOptionsCluster lsOptionsCluster = (LSOptionsCluster) adOptionsCluster;
        maxDurationTime(lsOptionsCluster, parametersObservable);
        offerOptions(lsOptionsCluster, parametersObservable);
        mode(lsOptionsCluster, parametersObservable);
        event(lsOptionsCluster, parametersObservable);
    }

    private void maxDurationTime(LSOptionsCluster lsOptionsCluster, Observable<Map<String, Object>> parametersObservable) {
        // The int cast unboxes an Integer; a Long or Double value throws ClassCastException and is
        // reported as a max_duration_time parsing error. With no map holding the key the duration
        // is 10. If several maps hold it, the setter runs for each and the last one wins.
        parametersObservable
                .filter(dict -> dict.containsKey("max_duration_time"))
                .map(dict -> (int) dict.get("max_duration_time"))
                .defaultIfEmpty(10)
                .doOnNext(lsOptionsCluster::setMaxDurationTime)
                .onErrorResumeNext((Throwable e) -> Observable.error(new EcoParametersParsingException("max_duration_time", className, e)))
                .switchIfEmpty(Observable.error(new EcoParametersParsingException("max_duration_time", className)))
                .subscribe(
                        val -> Logger.d(TAG, String.format("max_duration_time: %s", val)),
                        e -> setException((EcoRuntimeException) e)
                );
    }

    private void offerOptions(LSOptionsCluster lsOptionsCluster, Observable<Map<String, Object>> parametersObservable) {
        // An absent offer_options becomes an empty map, and constructing LSOfferOptions from a map
        // without offer_path throws. That throw, like a non-Map value failing the cast, surfaces
        // as an offer_options parsing error through onErrorResumeNext.
        parametersObservable.filter(dict -> dict.containsKey("offer_options"))
                .map(dict -> dict.get("offer_options"))
                .defaultIfEmpty(new HashMap<String, Object>())
                .map(object -> new LSOfferOptions((Map<String, Object>) object))
                .doOnNext(lsOptionsCluster::setOfferOptions)
                .onErrorResumeNext((Throwable e) -> Observable.error(new EcoParametersParsingException("offer_options", className, e)))
                .switchIfEmpty(Observable.error(new EcoParametersParsingException("offer_options", className)))
                .subscribe(
                        val -> Logger.d(TAG, String.format("offer_options: %s", val)),
                        e -> setException((EcoRuntimeException) e)
                );
    }

    private void event(LSOptionsCluster lsOptionsCluster, Observable<Map<String, Object>> parametersObservable) {
        // The default event name launch_screen_offer only triggers the offer handler when content
        // maps carry a key with that exact name.
        parametersObservable
                .filter(dict -> dict.containsKey("event"))
                .map(dict -> (String) dict.get("event"))
                .defaultIfEmpty("launch_screen_offer")
                .doOnNext(lsOptionsCluster::setEvent)
                .onErrorResumeNext((Throwable e) -> Observable.error(new EcoParametersParsingException("event", className, e)))
                .switchIfEmpty(Observable.error(new EcoParametersParsingException("event", className)))
                .subscribe(
                        val -> Logger.d(TAG, String.format("event: %s", val)),
                        e -> setException((EcoRuntimeException) e)
                );
    }

    private void mode(LSOptionsCluster lsOptionsCluster, Observable<Map<String, Object>> parametersObservable) {
        // Defaults to forced, the one mode in which the offer handler emits.
        parametersObservable
                .filter(dict -> dict.containsKey("mode"))
                .map(dict -> (String) dict.get("mode"))
                .defaultIfEmpty("forced")
                .doOnNext(lsOptionsCluster::setMode)
                .onErrorResumeNext((Throwable e) -> Observable.error(new EcoParametersParsingException("mode", className, e)))
                .switchIfEmpty(Observable.error(new EcoParametersParsingException("mode", className)))
                .subscribe(
                        val -> Logger.d(TAG, String.format( "mode: %s", val)),
                        e -> setException((EcoRuntimeException) e)
                );
    }
}
