package com.obrinex.standardbannerbase.options;

import com.obrinex.sadmanager.SadManager;
import com.obrinex.sadmanager.utils.RxUtils;

import io.reactivex.Observable;

import java.util.Map;

/**
 * The optional "view_options" of a standard banner: "position", a "vertical-horizontal" String as
 * StandardBannerHandler builds it (default "bottom-center"). ViewUtils reads "bottom…"/"top…" as
 * bottom/top (anything else centres vertically) and "…right"/"…left" as right/left (anything else
 * centres horizontally).
 */
public class BannerViewOptions extends BannerOption {
    private static final transient String TAG = "eco-sbb-options-view";

    static final String DEFAULT_POSITION = "bottom-center";

    private final String position;

    public BannerViewOptions(Map<String, Object> optionsMap) {
        super(TAG);
        Observable<Map<String, Object>> source = RxUtils.parseMapFromMap(optionsMap);
        // Any String is kept. A value that ViewUtils does not recognise centres the banner on that
        // axis rather than being a parsing error.
        position = optional(source, SadManager.POSITION, BannerOption::asString, DEFAULT_POSITION);
        throwIfFailed();
    }

    public String getPosition() {
        return position;
    }
}
