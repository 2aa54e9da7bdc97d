package com.obrinex.crosspromovideo.options;

import android.graphics.Color;

import com.obrinex.sadmanager.SadManager;

import io.reactivex.Observable;

import java.util.Map;

/**
 * The optional client "progress_options": the horizontal bar that spans the whole video. Keys and
 * defaults: "color" ("#RRGGBBAA", amber #FFC107), "width_of_progress_line" (the bar height in px,
 * 10; negative values count as 0) and "is_active" (true).
 */
public class CPVProgressOptions extends CPVOption {
    private static final transient String TAG = "eco-cpv-options-progress";

    static final String COLOR = "color";
    static final String WIDTH_OF_PROGRESS_LINE = "width_of_progress_line";
    /**
     * Opaque amber (0xFFFFC107), the same colour as the default timer line and get-app button.
     */
    static final int DEFAULT_COLOR = Color.rgb(255, 193, 7);
    /**
     * Pixels. A configured negative value becomes 0, which hides the bar without breaking the
     * layout.
     */
    static final int DEFAULT_WIDTH_OF_PROGRESS_LINE = 10;

    private final int color;
    private final int widthOfProgressLine;
    private final boolean active;

    public CPVProgressOptions(Object options) {
        super(TAG);
        Observable<Map<String, Object>> source = source(options);
        color = optional(source, COLOR, CPVOption::asColor, DEFAULT_COLOR);
        // Negative values would read as MATCH_PARENT / WRAP_CONTENT in LayoutParams.
        widthOfProgressLine = Math.max(0, optional(source, WIDTH_OF_PROGRESS_LINE, CPVOption::asInt, DEFAULT_WIDTH_OF_PROGRESS_LINE));
        // With false the bar is not shown, whatever its colour and width.
        active = optional(source, SadManager.IS_ACTIVE, CPVOption::asBoolean, true);
        throwIfFailed();
    }

    public int getColor() {
        return color;
    }

    /**
     * Pixels.
     */
    public int getWidthOfProgressLine() {
        return widthOfProgressLine;
    }

    public boolean isActive() {
        return active;
    }
}
