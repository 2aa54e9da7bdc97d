package com.obrinex.standardbannerbase.options;

import android.view.View;

import com.obrinex.sadmanager.SadManager;
import com.obrinex.sadmanager.utils.RxUtils;

import io.reactivex.Observable;

import java.util.Map;

/**
 * The "ad_options" of a standard banner, as BannerHandler builds them.
 * Required: "banner_id", "type", "smartads_behaviour", "sdk" (Strings; they go into Rx.publish and
 * the analytics map), "view" (a View carrying RelativeLayout params), "width" and "height" (pixels,
 * any Number) and "click_handler" (an Observable of clicks).
 * Optional: "isStandard" (true: 320x50, otherwise 728x90), "isAutoRefresh" (false) and "promo_id"
 * (""). The ad kind is always "standard", the value CallbackHandler forwards cross clicks for.
 */
public class BannerAdOptions extends BannerOption {
    private static final transient String TAG = "eco-sbb-options-ad";

    static final String AD_KIND = "standard";

    private final String bannerId;
    private final String type;
    private final String behaviorVersion;
    /**
     * Transient, so serialization skips the view and the click stream.
     */
    private final transient View view;
    private final int width;
    private final int height;
    private final boolean standard;
    private final boolean autoRefresh;
    private final String promoId;
    private final String sdk;
    private final transient Observable<Object> clickHandler;

    public BannerAdOptions(Map<String, Object> optionsMap) {
        super(TAG);
        Observable<Map<String, Object>> source = RxUtils.parseMapFromMap(optionsMap);
        bannerId = required(source, "banner_id", BannerOption::asString);
        type = required(source, "type", BannerOption::asString);
        behaviorVersion = required(source, SadManager.SMARTADS_BEHAVIOUR, BannerOption::asString);
        view = required(source, "view", value -> (View) value);
        width = required(source, "width", BannerOption::asInt);
        height = required(source, "height", BannerOption::asInt);
        standard = optional(source, "isStandard", BannerOption::asBoolean, true);
        autoRefresh = optional(source, "isAutoRefresh", BannerOption::asBoolean, false);
        promoId = optional(source, "promo_id", BannerOption::asString, "");
        sdk = required(source, "sdk", BannerOption::asString);
        // The element type is not checked; only a value that is not an Observable fails the cast.
        clickHandler = required(source, "click_handler", BannerAdOptions::asClickHandler);
        // Every field is read before this, so it stays the last step.
        throwIfFailed();
    }

    @SuppressWarnings("unchecked")
    private static Observable<Object> asClickHandler(Object value) {
        return (Observable<Object>) value;
    }

    public String getBannerId() {
        return bannerId;
    }

    public String getType() {
        return type;
    }

    /**
     * Always "standard"; an "ad_kind" entry in the map is never read.
     */
    public String getAdKind() {
        return AD_KIND;
    }

    public String getBehaviorVersion() {
        return behaviorVersion;
    }

    public View getView() {
        return view;
    }

    /**
     * Banner width in pixels.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Banner height in pixels.
     */
    public int getHeight() {
        return height;
    }

    public boolean isStandard() {
        return standard;
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    /**
     * The promo id for analytics (named like the other engines' getter).
     */
    public String getPromoId() {
        return promoId;
    }

    public String getSdk() {
        return sdk;
    }

    public Observable<Object> getClickHandler() {
        return clickHandler;
    }
}
