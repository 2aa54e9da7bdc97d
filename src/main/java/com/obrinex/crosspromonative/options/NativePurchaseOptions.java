package com.obrinex.crosspromonative.options;

import com.obrinex.adfactory.options.PurchaseOptions;

import java.util.Map;

/**
 * The "purchase_options" of a native item, as LegacyPurchaseManager holds them.
 */
public class NativePurchaseOptions extends PurchaseOptions {
    private static final transient String TAG = "eco-native-options-purchase";

    public NativePurchaseOptions(Map<String, Object> optionsMap) {
        // Only supplies its log tag; all reading is done by PurchaseOptions.
        super(TAG, optionsMap);
    }
}
