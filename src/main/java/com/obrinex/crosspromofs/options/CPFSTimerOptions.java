/*
 * Reads the optional countdown-ring settings from an options map and uses a default constant for
 * each missing key. The position string is read once and split by the shared helpers into a
 * vertical and a horizontal RelativeLayout rule. The duration is clamped to zero or more, and
 * throwIfFailed runs after every key has been read.
 */
package com.obrinex.crosspromofs.options;

import android.graphics.Color;

import com.obrinex.sadmanager.SadManager;
import com.obrinex.sadmanager.utils.RxUtils;

import io.reactivex.Observable;

import java.util.Map;

/**
 * The optional client "timer_options": the countdown ring shown before the cross. Keys and
 * defaults: "duration_time" (seconds, 5; negative values count as 0), "position" ("top-right"),
 * "text_color_of_number" (white), "background_color" (70% black), "width_of_timer_line" (6 px),
 * "color_of_timer_line" (amber #FFC107) and "is_active" (true). Colours are "#RRGGBBAA" strings.
 */
public class CPFSTimerOptions extends CPFSOption {
    private static final transient String TAG = "eco-cpfs-options-timer";

    static final int DEFAULT_DURATION_TIME = 5;
    static final String DEFAULT_POSITION = "top-right";
    static final int DEFAULT_TEXT_COLOR_OF_NUMBER = Color.WHITE;
    /**
     * An alpha of 179 out of 255 is about 70% opaque black.
     */
    static final int DEFAULT_BACKGROUND_COLOR = Color.argb(179, 0, 0, 0);
    static final float DEFAULT_WIDTH_OF_TIMER_LINE = 6f;
    static final int DEFAULT_COLOR_OF_TIMER_LINE = Color.rgb(255, 193, 7);

    private final int durationTime;
    /**
     * These two fields hold RelativeLayout rule constants, not pixel offsets.
     */
    private final int verticalPosition;
    private final int horizontalPosition;
    private final int textColorOfNumber;
    private final int backgroundColor;
    private final float widthOfTimerLine;
    private final int colorOfTimerLine;
    private final boolean active;

    public CPFSTimerOptions(Map<String, Object> optionsMap) {
        super(TAG);
        Observable<Map<String, Object>> source = RxUtils.parseMapFromMap(optionsMap);
        // The clamp applies after the default is chosen: a configured -3 becomes 0, and a missing
        // key gives 5.
        durationTime = Math.max(0, optional(source, SadManager.DURATION_TIME, CPFSOption::asInt, DEFAULT_DURATION_TIME));
        // "bottom-left" gives ALIGN_PARENT_BOTTOM and ALIGN_PARENT_LEFT; "center" matches neither
        // prefix nor suffix, so it centres on both axes.
        String position = optional(source, SadManager.POSITION, CPFSOption::asString, DEFAULT_POSITION);
        verticalPosition = verticalPosition(position);
        horizontalPosition = horizontalPosition(position);
        textColorOfNumber = optional(source, SadManager.TEXT_COLOR_OF_NUMBER, CPFSOption::asColor, DEFAULT_TEXT_COLOR_OF_NUMBER);
        backgroundColor = optional(source, SadManager.BACKGROUND_COLOR, CPFSOption::asColor, DEFAULT_BACKGROUND_COLOR);
        // Read as a float, and unlike the duration it is not clamped, so a negative width is kept
        // as given.
        widthOfTimerLine = optional(source, SadManager.WIDTH_OF_TIMER_LINE, CPFSOption::asFloat, DEFAULT_WIDTH_OF_TIMER_LINE);
        colorOfTimerLine = optional(source, SadManager.COLOR_OF_TIMER_LINE, CPFSOption::asColor, DEFAULT_COLOR_OF_TIMER_LINE);
        // Defaults to true when absent; a non-Boolean value fails in asBoolean's cast.
        active = optional(source, SadManager.IS_ACTIVE, CPFSOption::asBoolean, true);
        throwIfFailed();
    }

    /**
     * Seconds.
     */
    public int getDurationTime() {
        return durationTime;
    }

    public int getVerticalPosition() {
        return verticalPosition;
    }

    public int getHorizontalPosition() {
        return horizontalPosition;
    }

    public int getTextColorOfNumber() {
        return textColorOfNumber;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public float getWidthOfTimerLine() {
        return widthOfTimerLine;
    }

    public int getColorOfTimerLine() {
        return colorOfTimerLine;
    }

    public boolean isActive() {
        return active;
    }
}
