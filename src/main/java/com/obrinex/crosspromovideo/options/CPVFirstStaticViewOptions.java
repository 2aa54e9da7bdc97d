package com.obrinex.crosspromovideo.options;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obrinex.crosspromovideo.CPVManager;
import com.obrinex.sadmanager.SadManager;

import io.reactivex.Observable;

import java.util.Map;

/**
 * The "first_static_view": the panel (icon, title, get-app button) shown while the video plays,
 * until the second panel replaces it. FSVideoHandler puts "icon" (a Bitmap, or null when it did not
 * load) and "text_of_Title" into it. Keys and defaults: "background_color" (60% black),
 * "is_active" (true), "background_color_of_get_app_btn" (amber #FFC107),
 * "text_color_of_get_app_btn" (black), "text_of_get_app_btn" ("Install"), "icon" (a Bitmap or a
 * file path; default null, which shows no icon), "text_color_of_title" (white), "text_of_Title"
 * ("") and "duration_time" (seconds before the second panel, 5; negative values count as 0).
 * Colours are "#RRGGBBAA" strings.
 */
public class CPVFirstStaticViewOptions extends CPVOption {
    private static final transient String TAG = "eco-cpv-options-first-static-view";

    /**
     * Alpha 153 of 255 is about 60% opaque black.
     */
    static final int DEFAULT_BACKGROUND_COLOR = Color.argb(153, 0, 0, 0);
    /**
     * Fully opaque amber, packed as 0xFFFFC107.
     */
    static final int DEFAULT_BACKGROUND_COLOR_OF_GET_APP_BTN = Color.rgb(255, 193, 7);
    static final int DEFAULT_TEXT_COLOR_OF_GET_APP_BTN = Color.BLACK;
    static final String DEFAULT_TEXT_OF_GET_APP_BTN = "Install";
    static final int DEFAULT_TEXT_COLOR_OF_TITLE = Color.WHITE;
    /**
     * An empty title shows a blank line rather than failing.
     */
    static final String DEFAULT_TEXT_OF_TITLE = "";
    static final int DEFAULT_DURATION_TIME = 5;

    private final int backgroundColor;
    private final boolean active;
    private final int backgroundColorOfGetAppBtn;
    private final int textColorOfGetAppBtn;
    private final String textOfGetAppBtn;
    private final Bitmap icon;
    private final int textColorOfTitle;
    private final String textOfTitle;
    private final int durationTime;

    /**
     * Takes no Activity, unlike CPVCrossOptions, so no image default can be loaded here.
     */
    public CPVFirstStaticViewOptions(Object options) {
        super(TAG);
        Observable<Map<String, Object>> source = source(options);
        backgroundColor = optional(source, SadManager.BACKGROUND_COLOR, CPVOption::asColor, DEFAULT_BACKGROUND_COLOR);
        active = optional(source, SadManager.IS_ACTIVE, CPVOption::asBoolean, true);
        // These panel keys come from CPVManager; the shared ones come from SadManager.
        backgroundColorOfGetAppBtn = optional(source, CPVManager.BACKGROUND_COLOR_OF_GET_APP_BTN, CPVOption::asColor, DEFAULT_BACKGROUND_COLOR_OF_GET_APP_BTN);
        textColorOfGetAppBtn = optional(source, CPVManager.TEXT_COLOR_OF_GET_APP_BTN, CPVOption::asColor, DEFAULT_TEXT_COLOR_OF_GET_APP_BTN);
        textOfGetAppBtn = optional(source, CPVManager.TEXT_OF_GET_APP_BTN, CPVOption::asString, DEFAULT_TEXT_OF_GET_APP_BTN);
        // No Activity here, so no default image: ImageView.setImageBitmap(null) shows nothing.
        icon = optional(source, CPVManager.ICON, value -> asImage(value, null, TAG), null);
        textColorOfTitle = optional(source, CPVManager.TEXT_COLOR_OF_TITLE, CPVOption::asColor, DEFAULT_TEXT_COLOR_OF_TITLE);
        // FSVideoHandler puts the title into the map; without it the title stays "".
        textOfTitle = optional(source, CPVManager.TEXT_OF_TITLE, CPVOption::asString, DEFAULT_TEXT_OF_TITLE);
        // Clamped: -2 becomes 0, so the second panel replaces this one at once.
        durationTime = Math.max(0, optional(source, SadManager.DURATION_TIME, CPVOption::asInt, DEFAULT_DURATION_TIME));
        throwIfFailed();
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public boolean isActive() {
        return active;
    }

    public int getBackgroundColorOfGetAppBtn() {
        return backgroundColorOfGetAppBtn;
    }

    public int getTextColorOfGetAppBtn() {
        return textColorOfGetAppBtn;
    }

    public String getTextOfGetAppBtn() {
        return textOfGetAppBtn;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public int getTextColorOfTitle() {
        return textColorOfTitle;
    }

    public String getTextOfTitle() {
        return textOfTitle;
    }

    /**
     * Seconds.
     */
    public int getDurationTime() {
        return durationTime;
    }
}
