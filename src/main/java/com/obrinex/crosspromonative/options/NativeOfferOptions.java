package com.obrinex.crosspromonative.options;

import com.obrinex.adfactory.AdFactory;
import com.obrinex.sadmanager.utils.RxUtils;

import java.util.Map;

/**
 * The "offer_options" of a native item: "offer_path", the URL of the local page the WebView loads
 * (file:// of the unpacked html, or file:///android_asset/...), required.
 */
public class NativeOfferOptions extends NativeOption {
    private static final transient String TAG = "eco-native-options-offer";

    private final String offerPath;

    public NativeOfferOptions(Map<String, Object> optionsMap) {
        super(TAG);
        // The only key of this group, and it is required.
        offerPath = required(RxUtils.parseMapFromMap(optionsMap), AdFactory.OPT_OFFER_PATH, NativeOption::asString);
        // Fails construction when offer_path is missing or not a String.
        throwIfFailed();
    }

    public String getOfferPath() {
        return offerPath;
    }
}
