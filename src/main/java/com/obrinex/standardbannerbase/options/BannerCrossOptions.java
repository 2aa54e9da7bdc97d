package com.obrinex.standardbannerbase.options;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obrinex.adfactory.R;
import com.obrinex.sadmanager.SadManager;
import com.obrinex.sadmanager.utils.RxUtils;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;

import java.util.Map;

/**
 * The optional "cross_options" of a standard banner, in the shape StandardBannerHandler builds.
 * Keys and defaults: "position" ("top-right"; ViewUtils reads "bottom…" as bottom, anything else as
 * top, "…right" as right, anything else as left), "is_active" (true; a Boolean, or the Integer
 * 0/1 StandardBannerHandler stores, where 1 means active as in BannerPresenter) and
 * "default_close_button_position" (true, as BannerPresenter reads a missing one; a Boolean).
 * The cross image is the adfactory close_btn
 * drawable, or null without an Activity.
 */
public class BannerCrossOptions extends BannerOption {
    /**
     * Tag for the option reader's log lines and for its parsing errors.
     */
    private static final transient String TAG = "eco-sbb-options-cross";

    static final String DEFAULT_CLOSE_BUTTON_POSITION = "default_close_button_position";
    static final String DEFAULT_POSITION = "top-right";

    private final transient Bitmap imageCross;
    private final String position;
    private final boolean active;
    private final boolean defaultCloseButtonPosition;

    public BannerCrossOptions(Map<String, Object> optionsMap, Activity activity) {
        super(TAG);
        Observable<Map<String, Object>> source = RxUtils.parseMapFromMap(optionsMap);
        // Decoded on every construction, even when the cross ends up inactive. Null without an
        // Activity.
        imageCross = defaultImage(activity);
        position = optional(source, SadManager.POSITION, BannerOption::asString, DEFAULT_POSITION);
        // Accepts a Boolean or a Number, so the Integer 0/1 that StandardBannerHandler stores
        // reads correctly.
        active = optional(source, SadManager.IS_ACTIVE, BannerCrossOptions::asActive, true);
        defaultCloseButtonPosition = optional(source, DEFAULT_CLOSE_BUTTON_POSITION, BannerOption::asBoolean, true);
        // Called last, after all three keys have been read.
        throwIfFailed();
    }

    private static Bitmap defaultImage(Activity activity) {
        if (activity == null) {
            Logger.w(TAG, "no activity: the cross has no image");
            return null;
        }
        return BitmapFactory.decodeResource(activity.getResources(), R.drawable.close_btn);
    }

    /**
     * A Boolean as it is; a Number is active when it equals 1 (the convention of
     * StandardBannerHandler and BannerPresenter). Anything else is a parsing error.
     */
    private static boolean asActive(Object value) {
        if (value instanceof Number) {
            // intValue truncates, so 1.5 counts as active and 0.9 or 2 do not.
            return ((Number) value).intValue() == 1;
        }
        // A value of any other type fails this cast.
        return (Boolean) value;
    }

    public Bitmap getImageCross() {
        return imageCross;
    }

    public String getPosition() {
        return position;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isDefaultCloseButtonPosition() {
        return defaultCloseButtonPosition;
    }
}
