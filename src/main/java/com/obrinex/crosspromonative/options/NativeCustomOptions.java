package com.obrinex.crosspromonative.options;

import com.obrinex.sadmanager.utils.RxUtils;
import com.obrinex.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * The client "customization" map, handed to the page as JSON (setCustomization). It is optional:
 * the parser passes an empty map when the key is missing, so getParams() is never null. The
 * entries are copied, so later changes to the source map do not reach the page.
 */
public class NativeCustomOptions extends NativeOption {
    private static final transient String TAG = "eco-native-options-custom";

    /**
     * Never null; empty when the group is missing or every value is null.
     */
    private final Map<String, Object> params = new HashMap<>();

    public NativeCustomOptions(Map<String, Object> optionsMap) {
        super(TAG);
        RxUtils.parseMapFromMap(optionsMap)
                .filter(entry -> entry.values().iterator().next() != null)
                .subscribe(params::putAll);
        Logger.d(TAG, String.format("customization: %s", params));
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
