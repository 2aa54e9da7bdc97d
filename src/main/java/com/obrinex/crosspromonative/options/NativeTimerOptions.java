/*
 * Reads a native item's timer group into final fields, one key at a time from a single stream of
 * the group's entries, each key with its own conversion and fallback default. Only the duration is
 * clamped at zero; the other values are stored as converted. throwIfFailed comes after all the
 * reads, so the group is either fully assigned or the constructor throws.
 */
package com.obrinex.crosspromonative.options;

import android.graphics.Color;

import com.obrinex.sadmanager.SadManager;
import com.obrinex.sadmanager.utils.RxUtils;

import io.reactivex.Observable;

import java.util.Map;

/**
 * The optional client "timer_options": the countdown ring shown before the cross, and the
 * countdown itself. Keys and defaults: "duration_time" (seconds, 5; negative values count as 0),
 * "position" ("top-right"; the progress bar takes its vertical part),
 * "indent_from_edge_of_timer_line" (px, 0), "text_color_of_number" (white), "background_color"
 * (70% black), "width_of_timer_line" (6 px), "color_of_timer_line" (amber #FFC107) and
 * "is_active" (true). Colours are "#RRGGBBAA" strings.
 */
public class NativeTimerOptions extends NativeOption {
    private static final transient String TAG = "eco-native-options-timer";

    static final int DEFAULT_DURATION_TIME = 5;
    static final String DEFAULT_POSITION = "top-right";
    static final int DEFAULT_INDENT_FROM_EDGE_OF_TIMER_LINE = 0;
    static final int DEFAULT_TEXT_COLOR_OF_NUMBER = Color.WHITE;
    /**
     * An alpha of 179 out of 255 gives about 0.70 opacity.
     */
    static final int DEFAULT_BACKGROUND_COLOR = Color.argb(179, 0, 0, 0);
    /**
     * A float read with asFloat, unlike the integer pixel and colour fields.
     */
    static final float DEFAULT_WIDTH_OF_TIMER_LINE = 6f;
    static final int DEFAULT_COLOR_OF_TIMER_LINE = Color.rgb(255, 193, 7);

    private final int durationTime;
    private final String position;
    private final int indentFromEdgeOfTimerLine;
    private final int textColorOfNumber;
    private final int backgroundColor;
    private final float widthOfTimerLine;
    private final int colorOfTimerLine;
    private final boolean active;

    public NativeTimerOptions(Map<String, Object> optionsMap) {
        super(TAG);
        Observable<Map<String, Object>> source = RxUtils.parseMapFromMap(optionsMap);
        // Clamped after conversion: a value of -3 becomes 0, while 12 stays 12.
        durationTime = Math.max(0, optional(source, SadManager.DURATION_TIME, NativeOption::asInt, DEFAULT_DURATION_TIME));
        // asPosition trims and lowercases the text, so " Top-Right " is stored as "top-right";
        // blank text makes asPosition throw instead of yielding the default.
        position = optional(source, SadManager.POSITION, NativeOption::asPosition, DEFAULT_POSITION);
        // Not clamped, unlike the duration: a negative indent passes through unchanged.
        indentFromEdgeOfTimerLine = optional(source, SadManager.INDENT_FROM_EDGE_OF_TIMER_LINE, NativeOption::asInt,
                DEFAULT_INDENT_FROM_EDGE_OF_TIMER_LINE);
        textColorOfNumber = optional(source, SadManager.TEXT_COLOR_OF_NUMBER, NativeOption::asColor, DEFAULT_TEXT_COLOR_OF_NUMBER);
        backgroundColor = optional(source, SadManager.BACKGROUND_COLOR, NativeOption::asColor, DEFAULT_BACKGROUND_COLOR);
        widthOfTimerLine = optional(source, SadManager.WIDTH_OF_TIMER_LINE, NativeOption::asFloat, DEFAULT_WIDTH_OF_TIMER_LINE);
        colorOfTimerLine = optional(source, SadManager.COLOR_OF_TIMER_LINE, NativeOption::asColor, DEFAULT_COLOR_OF_TIMER_LINE);
        // asBoolean takes a Boolean, a number (0 is false, 2 is true) or "true"/"false" in any
        // case; any other text throws.
        active = optional(source, SadManager.IS_ACTIVE, NativeOption::asBoolean, true);
        // Kept after the last read so that every key is read before this check.
        throwIfFailed();
    }

    /**
     * Seconds.
     */
    public int getDurationTime() {
        return durationTime;
    }

    /**
     * Never null, e.g. "top-right".
     */
    public String getPosition() {
        return position;
    }

    /**
     * Pixels.
     */
    public int getIndentFromEdgeOfTimerLine() {
        return indentFromEdgeOfTimerLine;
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
