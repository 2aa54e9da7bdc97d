package com.obrinex.crosspromovideo.options;

import com.obrinex.sadmanager.SadManager;

import io.reactivex.Observable;

import java.util.Map;

/**
 * The "ad_options" of a video show (FSVideoHandler): banner_id, type and smartads_behaviour are
 * required Strings (they go into Rx.publish, so they must not be null); "rewarded" (default false)
 * and "skippable" (default: true for an interstitial, false for a rewarded video) are optional
 * Booleans. The ad kind is derived: "rewarded" when rewarded is true, else "interstitial".
 */
public class CPVAdOptions extends CPVOption {
    private static final transient String TAG = "eco-cpv-options-ad";

    static final String BANNER_ID = "banner_id";
    static final String TYPE = "type";
    static final String REWARDED = "rewarded";
    static final String SKIPPABLE = "skippable";

    private final String bannerId;
    private final String adType;
    private final String behaviorVersion;
    private final boolean rewarded;
    private final boolean skippable;

    public CPVAdOptions(Object options) {
        super(TAG);
        Observable<Map<String, Object>> source = source(options);
        // These three end up in Rx.publish, so they are required and not defaulted.
        bannerId = required(source, BANNER_ID, CPVOption::asString);
        adType = required(source, TYPE, CPVOption::asString);
        behaviorVersion = required(source, SadManager.SMARTADS_BEHAVIOUR, CPVOption::asString);
        rewarded = optional(source, REWARDED, CPVOption::asBoolean, false);
        // The default depends on rewarded, so this line must stay after it: rewarded true with no
        // "skippable" gives false.
        skippable = optional(source, SKIPPABLE, CPVOption::asBoolean, !rewarded);
        throwIfFailed();
    }

    public String getBannerId() {
        return bannerId;
    }

    /**
     * The "type" of the banner, e.g. "fs_video".
     */
    public String getAdType() {
        return adType;
    }

    public String getAdKind() {
        // Derived, not read: no "ad_kind" key is used.
        return rewarded ? "rewarded" : "interstitial";
    }

    public String getBehaviorVersion() {
        return behaviorVersion;
    }

    /**
     * Skippable: the cross may appear after the timer duration; otherwise only at the video end.
     */
    public boolean isSkippable() {
        return skippable;
    }
}
