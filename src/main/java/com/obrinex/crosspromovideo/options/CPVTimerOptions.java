package com.obrinex.crosspromovideo.options;

import android.graphics.Color;

import com.obrinex.crosspromovideo.structs.Position;
import com.obrinex.sadmanager.SadManager;

import io.reactivex.Observable;

import java.util.Map;

/**
 * The optional client "timer_options": the countdown ring shown until the cross appears. Keys and
 * defaults: "duration_time" (seconds before the cross of a skippable ad, 5; negative values count
 * as 0), "position" ("top-left"; "random" picks a corner, and lets VideoActivity move the timer
 * rather than the volume button on a clash), "text_color_of_number" (white), "background_color"
 * (70% black), "width_of_timer_line" (6), "color_of_timer_line" (amber #FFC107) and "is_active"
 * (true). Colours are "#RRGGBBAA" strings.
 */
public class CPVTimerOptions extends CPVOption {
    private static final transient String TAG = "eco-cpv-options-timer";

    static final int DEFAULT_DURATION_TIME = 5;
    static final String DEFAULT_POSITION = "top-left";
    static final int DEFAULT_TEXT_COLOR_OF_NUMBER = Color.WHITE;
    /**
     * An alpha of 179 out of 255 is about 70% opaque.
     */
    static final int DEFAULT_BACKGROUND_COLOR = Color.argb(179, 0, 0, 0);
    /**
     * Line width of the ring. It is a float, unlike the int width of the progress bar.
     */
    static final float DEFAULT_WIDTH_OF_TIMER_LINE = 6f;
    static final int DEFAULT_COLOR_OF_TIMER_LINE = Color.rgb(255, 193, 7);

    private final int durationTime;
    private final Position position;
    private final boolean randomPosition;
    private final int textColorOfNumber;
    private final int backgroundColor;
    private final float widthOfTimerLine;
    private final int colorOfTimerLine;
    private final boolean active;

    public CPVTimerOptions(Object options) {
        super(TAG);
        Observable<Map<String, Object>> source = source(options);
        // Seconds. A negative configured value becomes 0, so the cross can appear at once.
        durationTime = Math.max(0, optional(source, SadManager.DURATION_TIME, CPVOption::asInt, DEFAULT_DURATION_TIME));
        String positionName = optional(source, SadManager.POSITION, CPVOption::asPositionName, DEFAULT_POSITION);
        // Must be taken from the name before toPosition runs, because the resolved Position no
        // longer tells "random" from a fixed corner.
        randomPosition = POSITION_RANDOM.equals(positionName);
        // For "random" this fixes one corner per parse. A later parse may pick another one.
        position = toPosition(positionName);
        textColorOfNumber = optional(source, SadManager.TEXT_COLOR_OF_NUMBER, CPVOption::asColor, DEFAULT_TEXT_COLOR_OF_NUMBER);
        backgroundColor = optional(source, SadManager.BACKGROUND_COLOR, CPVOption::asColor, DEFAULT_BACKGROUND_COLOR);
        widthOfTimerLine = optional(source, SadManager.WIDTH_OF_TIMER_LINE, CPVOption::asFloat, DEFAULT_WIDTH_OF_TIMER_LINE);
        colorOfTimerLine = optional(source, SadManager.COLOR_OF_TIMER_LINE, CPVOption::asColor, DEFAULT_COLOR_OF_TIMER_LINE);
        active = optional(source, SadManager.IS_ACTIVE, CPVOption::asBoolean, true);
        throwIfFailed();
    }

    /**
     * Seconds.
     */
    public int getDurationTime() {
        return durationTime;
    }

    public Position getPosition() {
        return position;
    }

    public boolean isRandomPosition() {
        return randomPosition;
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
