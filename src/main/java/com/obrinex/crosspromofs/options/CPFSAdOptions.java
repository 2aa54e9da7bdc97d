package com.obrinex.crosspromofs.options;

import com.obrinex.sadmanager.SadManager;
import com.obrinex.sadmanager.utils.RxUtils;

import io.reactivex.Observable;

import java.util.Map;

/**
 * The "ad_options" of an offer: banner_id, type and smartads_behaviour are required Strings (they
 * go into Rx.publish, so they must not be null); the ad kind is always "offer".
 */
public class CPFSAdOptions extends CPFSOption {
    private static final transient String TAG = "eco-cpfs-options-ad";

    private final String bannerId;
    private final String type;
    private final String behaviorVersion;

    public CPFSAdOptions(Map<String, Object> optionsMap) {
        super(TAG);
        Observable<Map<String, Object>> source = RxUtils.parseMapFromMap(optionsMap);
        // Each required key has no default.
        bannerId = required(source, "banner_id", CPFSOption::asString);
        type = required(source, "type", CPFSOption::asString);
        behaviorVersion = required(source, SadManager.SMARTADS_BEHAVIOUR, CPFSOption::asString);
        // Runs once, after all three reads.
        throwIfFailed();
    }

    public String getBannerId() {
        return bannerId;
    }

    public String getType() {
        return type;
    }

    /**
     * A constant; it is not read from the map.
     */
    public String getAdKind() {
        return "offer";
    }

    public String getBehaviorVersion() {
        return behaviorVersion;
    }
}
