package com.obrinex.crosspromovideo.options;

import com.obrinex.crosspromovideo.CPVManager;

/**
 * The "touch_options" of a video show: "market_url" (the store page opened on a tap) is required.
 */
public class CPVTouchOptions extends CPVOption {
    private static final transient String TAG = "eco-cpv-options-touch";

    private final String marketUrl;

    public CPVTouchOptions(Object options) {
        super(TAG);
        // A null, non-Map or empty group has no "market_url", so the constructor throws.
        marketUrl = required(source(options), CPVManager.MARKET_URL, CPVOption::asString);
        throwIfFailed();
    }

    public String getMarketUrl() {
        return marketUrl;
    }
}
