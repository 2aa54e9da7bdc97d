/*
 * Binds a native item's preference extras to the shared PreferenceExtras parsing, under this
 * package's own log tag.
 */
package com.obrinex.crosspromonative.options;

import com.obrinex.adfactory.options.PreferenceExtras;

import java.util.Map;

/**
 * The "preference_extra_options" of a native item.
 */
public class NativePreferenceExtras extends PreferenceExtras {
    private static final transient String TAG = "eco-native-options-preference-extras";

    public NativePreferenceExtras(Map<String, Object> optionsMap) {
        super(TAG, optionsMap);
    }
}
