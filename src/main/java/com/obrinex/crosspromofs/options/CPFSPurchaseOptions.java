/*
 * Purchase options of an offer; the PurchaseOptions superclass parses the map and receives this
 * class's log tag.
 */
package com.obrinex.crosspromofs.options;

import com.obrinex.adfactory.options.PurchaseOptions;

import java.util.Map;

/**
 * The "purchase_options" of an offer.
 */
public class CPFSPurchaseOptions extends PurchaseOptions {
    private static final transient String TAG = "eco-cpfs-options-purchase";

    public CPFSPurchaseOptions(Map<String, Object> optionsMap) {
        super(TAG, optionsMap);
    }
}
