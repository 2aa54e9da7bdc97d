/*
 * Parses an offer options map for its offer_path string. The constructor runs a stream over the
 * map that stores either the path or the parsing error in a field, then rethrows a stored error
 * wrapped in a RuntimeException.
 */
package com.obrinex.launchscreen.options;

import com.obrinex.adfactory.options.AdOption;
import com.obrinex.rxbase.exceptions.EcoParametersParsingException;
import com.obrinex.rxbase.exceptions.EcoRuntimeException;
import com.obrinex.sadmanager.utils.RxUtils;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;

import java.util.Map;

public class LSOfferOptions extends AdOption {
    private static final transient String TAG = "eco-ls-options-offer";

    private final String className = LSOfferOptions.class.getSimpleName();
    /**
     * Transient keeps it out of serialization; only the error callback in offerPath sets it.
     */
    private transient EcoRuntimeException exception = null;

    private String offerPath;

    public LSOfferOptions(Map<String, Object> options) {

        offerPath(RxUtils.parseMapFromMap(options));

        // The error is read right after subscribe returns, so it is caught here only if the stream
        // finished during subscribe.
        if (exception != null) {
            throw new RuntimeException(exception);
        }
    }


    public String getOfferPath() {
        return offerPath;
    }

    private void offerPath(Observable<Map<String, Object>> parametersObservable) {
        parametersObservable
                .filter(map -> map.containsKey("offer_path"))
                .map(map -> map.get("offer_path"))
                .map(obj -> {
                    // A non-String value throws ClassCastException, which onErrorResumeNext wraps
                    // as an offer_path parsing error; a missing key leaves the stream empty, and
                    // switchIfEmpty reports that case instead.
                    offerPath = (String) obj;
                    return obj;
                })
                .onErrorResumeNext((Throwable e) -> Observable.error(
                        new EcoParametersParsingException("offer_path", className, e)))
                .switchIfEmpty(
                        Observable.error(new EcoParametersParsingException("offer_path", className)))
                .subscribe(
                        val -> Logger.d(TAG, String.format("offer_path: %s", val)),
                        e -> exception = (EcoRuntimeException) e
                );

    }
}
