package com.obrinex.crosspromonative.options;

import android.graphics.Color;

import com.obrinex.sadmanager.SadManager;
import com.obrinex.sadmanager.utils.RxUtils;

import io.reactivex.Observable;

import java.util.Map;

/**
 * The optional client "progress_options": the horizontal progress bar of the countdown. Keys and
 * defaults: "color" ("#RRGGBBAA", amber #FFC107), "width_of_progress_line" (the bar height in px,
 * 10; negative values count as 0) and "is_active" (true).
 */
public class NativeProgressOptions extends NativeOption {
    private static final transient String TAG = "eco-native-options-progress";

    /**
     * These keys are local to the bar; the shared keys come from SadManager.
     */
    static final String COLOR = "color";
    static final String WIDTH_OF_PROGRESS_LINE = "width_of_progress_line";
    /**
     * Fully opaque amber, packed as 0xFFFFC107.
     */
    static final int DEFAULT_COLOR = Color.rgb(255, 193, 7);
    /**
     * Raw pixels, not dp, so the bar looks thinner on denser screens.
     */
    static final int DEFAULT_WIDTH_OF_PROGRESS_LINE = 10;

    private final int color;
    private final int widthOfProgressLine;
    private final boolean active;

    public NativeProgressOptions(Map<String, Object> optionsMap) {
        super(TAG);
        Observable<Map<String, Object>> source = RxUtils.parseMapFromMap(optionsMap);
        color = optional(source, COLOR, NativeOption::asColor, DEFAULT_COLOR);
        // Negative values would read as MATCH_PARENT / WRAP_CONTENT in LayoutParams.
        widthOfProgressLine = Math.max(0, optional(source, WIDTH_OF_PROGRESS_LINE, NativeOption::asInt, DEFAULT_WIDTH_OF_PROGRESS_LINE));
        // Turns the bar off on its own; the timer has its own is_active.
        active = optional(source, SadManager.IS_ACTIVE, NativeOption::asBoolean, true);
        throwIfFailed();
    }

    public int getColor() {
        return color;
    }

    /**
     * Pixels (the bar's height).
     */
    public int getWidthOfProgressLine() {
        return widthOfProgressLine;
    }

    public boolean isActive() {
        return active;
    }
}
