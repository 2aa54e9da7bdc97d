/*
 * Preference extras of an offer; the PreferenceExtras superclass parses the raw map and receives
 * only this class's log tag.
 */
package com.obrinex.crosspromofs.options;

import com.obrinex.adfactory.options.PreferenceExtras;

import java.util.Map;

/**
 * The "preference_extra_options" of an offer.
 */
public class CPFSPreferenceExtras extends PreferenceExtras {
    private static final transient String TAG = "eco-cpfs-options-preference-extras";

    public CPFSPreferenceExtras(Map<String, Object> optionsMap) {
        super(TAG, optionsMap);
    }
}
