package com.obrinex.crosspromonative.options;

import android.graphics.Color;

import com.obrinex.sadmanager.SadManager;
import com.obrinex.sadmanager.utils.RxUtils;

import io.reactivex.Observable;

import java.util.Map;

/**
 * The optional client "cross_options": the close cross shown when the countdown ends (its image
 * is the close_btn drawable on the round background). Keys and defaults: "background_color"
 * ("#RRGGBBAA", default half-transparent black), "position" ("top-right") and "is_active" (true).
 */
public class NativeCrossOptions extends NativeOption {
    private static final transient String TAG = "eco-native-options-cross";

    static final String DEFAULT_POSITION = "top-right";
    /**
     * Alpha 128 of 255 is about 50% opaque black, packed as 0x80000000.
     */
    static final int DEFAULT_BACKGROUND_COLOR = Color.argb(128, 0, 0, 0);

    private final int backgroundColor;
    private final String position;
    private final boolean active;

    public NativeCrossOptions(Map<String, Object> optionsMap) {
        super(TAG);
        Observable<Map<String, Object>> source = RxUtils.parseMapFromMap(optionsMap);
        // A number is taken as a packed ARGB value; a string goes through the "#RRGGBBAA"
        // conversion.
        backgroundColor = optional(source, SadManager.BACKGROUND_COLOR, NativeOption::asColor, DEFAULT_BACKGROUND_COLOR);
        // Trimmed and lowercased, so " Top-Right " is stored as "top-right".
        position = optional(source, SadManager.POSITION, NativeOption::asPosition, DEFAULT_POSITION);
        active = optional(source, SadManager.IS_ACTIVE, NativeOption::asBoolean, true);
        throwIfFailed();
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Never null, e.g. "top-right".
     */
    public String getPosition() {
        return position;
    }

    public boolean isActive() {
        return active;
    }
}
