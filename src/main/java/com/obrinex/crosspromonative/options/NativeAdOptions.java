package com.obrinex.crosspromonative.options;

import android.view.View;

import com.obrinex.sadmanager.SadManager;
import com.obrinex.sadmanager.utils.RxUtils;

import io.reactivex.Observable;

import java.util.Map;

/**
 * The "ad_options" of a native item. Required Strings (they go into Rx.publish, so they must not
 * be null): "banner_id", "type" (the item type, "native"), "smartads_behaviour" and "event_name"
 * (the banner-space event that asked for the item; EventHandler puts it into the show options).
 * Optional: "promo_id" (default: the banner id) and "view" (the page's WebView; NativeHandler sets
 * it through setView on the main thread before NativePrepare reads it). The ad kind is always
 * "native".
 */
public class NativeAdOptions extends NativeOption {
    private static final transient String TAG = "eco-native-options-ad";

    public static final String AD_KIND = "native";

    private final String bannerId;
    private final String type;
    private final String behaviorVersion;
    private final String eventName;
    private final String promoId;
    /**
     * Not final and transient: NativeHandler sets it after parsing through setView, and Java
     * serialization leaves it out.
     */
    private transient View view;

    public NativeAdOptions(Map<String, Object> optionsMap) {
        super(TAG);
        Observable<Map<String, Object>> source = RxUtils.parseMapFromMap(optionsMap);
        bannerId = required(source, "banner_id", NativeOption::asString);
        type = required(source, "type", NativeOption::asString);
        behaviorVersion = required(source, SadManager.SMARTADS_BEHAVIOUR, NativeOption::asString);
        eventName = required(source, "event_name", NativeOption::asString);
        // The default is the banner id read above, so this line must stay after banner_id is read.
        promoId = optional(source, "promo_id", NativeOption::asString, bannerId);
        // A value that is not a View fails the cast.
        view = optional(source, "view", value -> (View) value, null);
        // Kept last so every key has been read before the check.
        throwIfFailed();
    }

    /**
     * Copies fields without parsing or checking again; the source instance already passed
     * throwIfFailed.
     */
    private NativeAdOptions(NativeAdOptions other) {
        super(TAG);
        bannerId = other.bannerId;
        type = other.type;
        behaviorVersion = other.behaviorVersion;
        eventName = other.eventName;
        promoId = other.promoId;
        // The copy starts with the current view; a later setView on either object leaves the other
        // unchanged.
        view = other.view;
    }

    /**
     * The same values with a view slot of its own.
     */
    public NativeAdOptions copy() {
        return new NativeAdOptions(this);
    }

    public String getBannerId() {
        return bannerId;
    }

    public String getType() {
        return type;
    }

    public String getAdKind() {
        return AD_KIND;
    }

    public String getBehaviorVersion() {
        return behaviorVersion;
    }

    public String getEventName() {
        return eventName;
    }

    /**
     * The analytics promo id.
     */
    public String getPromoId() {
        return promoId;
    }

    /**
     * The page's WebView; null until NativeHandler has built it.
     */
    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
