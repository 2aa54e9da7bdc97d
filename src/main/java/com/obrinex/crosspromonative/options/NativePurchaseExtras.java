package com.obrinex.crosspromonative.options;

import com.obrinex.adfactory.options.PurchaseExtras;

import java.util.Map;

/**
 * The "purchase_extra_options" of a native item, as NativeHandler puts them into the map.
 */
public class NativePurchaseExtras extends PurchaseExtras {
    private static final transient String TAG = "eco-native-options-purchase-extras";

    public NativePurchaseExtras(Map<String, Object> optionsMap) {
        // Only supplies its log tag; all reading is done by PurchaseExtras.
        super(TAG, optionsMap);
    }
}
