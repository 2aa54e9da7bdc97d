/*
 * Reads the required "offer_path" String from an offer's options map, wrapping the map in an
 * observable source for a single read; throwIfFailed runs before the constructor returns.
 */
package com.obrinex.crosspromofs.options;

import com.obrinex.adfactory.AdFactory;
import com.obrinex.sadmanager.utils.RxUtils;

import java.util.Map;

/**
 * The "offer_options" of an offer; "offer_path" (the local html URL) is required.
 */
public class CPFSOfferOptions extends CPFSOption {
    private static final transient String TAG = "eco-cpfs-options-offer";

    private final String offerPath;

    public CPFSOfferOptions(Map<String, Object> optionsMap) {
        super(TAG);
        offerPath = required(RxUtils.parseMapFromMap(optionsMap), AdFactory.OPT_OFFER_PATH, CPFSOption::asString);
        throwIfFailed();
    }

    public String getOfferPath() {
        return offerPath;
    }
}
