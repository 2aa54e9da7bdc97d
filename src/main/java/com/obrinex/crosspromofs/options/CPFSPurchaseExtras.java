package com.obrinex.crosspromofs.options;

import com.obrinex.adfactory.options.PurchaseExtras;

import java.util.Map;

/**
 * The "purchase_extra_options" of an offer, as FSOfferHandler puts them into the map.
 */
public class CPFSPurchaseExtras extends PurchaseExtras {
    private static final transient String TAG = "eco-cpfs-options-purchase-extras";

    public CPFSPurchaseExtras(Map<String, Object> optionsMap) {
        // All reading of the map happens in PurchaseExtras; this class only adds its log tag.
        super(TAG, optionsMap);
    }
}
