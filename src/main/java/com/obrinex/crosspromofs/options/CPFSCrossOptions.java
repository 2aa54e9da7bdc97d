package com.obrinex.crosspromofs.options;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.obrinex.adfactory.R;
import com.obrinex.sadmanager.SadManager;
import com.obrinex.sadmanager.utils.RxUtils;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;

import java.util.Map;

/**
 * The optional client "cross_options": the close cross shown when the countdown ends.
 * Keys and defaults: "image" (a Bitmap, or a file path decoded with BitmapFactory; default and
 * fallback: the adfactory close_btn drawable, or null without an Activity), "background_color"
 * ("#RRGGBBAA", default half-transparent black), "position" ("top-right"), "is_active" (true) and
 * "is_text_close" (false).
 */
public class CPFSCrossOptions extends CPFSOption {
    private static final transient String TAG = "eco-cpfs-options-cross";

    static final String IS_TEXT_CLOSE = "is_text_close";
    static final String DEFAULT_POSITION = "top-right";
    /**
     * An alpha of 128 out of 255 gives about 50% black.
     */
    static final int DEFAULT_BACKGROUND_COLOR = Color.argb(128, 0, 0, 0);

    private final Bitmap imageCross;
    private final int backgroundColor;
    private final int verticalPosition;
    private final int horizontalPosition;
    private final boolean active;
    private final boolean textClose;

    public CPFSCrossOptions(Map<String, Object> optionsMap, Activity activity) {
        super(TAG);
        Observable<Map<String, Object>> source = RxUtils.parseMapFromMap(optionsMap);
        // Decoded once and used both as the missing-key default and as the fallback for a path
        // that cannot be decoded.
        Bitmap defaultImage = defaultImage(activity);
        imageCross = optional(source, SadManager.IMAGE, value -> asImage(value, defaultImage), defaultImage);
        backgroundColor = optional(source, SadManager.BACKGROUND_COLOR, CPFSOption::asColor, DEFAULT_BACKGROUND_COLOR);
        String position = optional(source, SadManager.POSITION, CPFSOption::asString, DEFAULT_POSITION);
        // Both parts come from one string. For example, "top-right" gives ALIGN_PARENT_TOP and
        // ALIGN_PARENT_RIGHT.
        verticalPosition = verticalPosition(position);
        horizontalPosition = horizontalPosition(position);
        active = optional(source, SadManager.IS_ACTIVE, CPFSOption::asBoolean, true);
        textClose = optional(source, IS_TEXT_CLOSE, CPFSOption::asBoolean, false);
        throwIfFailed();
    }

    /**
     * Without an Activity the default is null, so a missing image gives a null cross, and an
     * undecodable path throws instead of falling back.
     */
    private static Bitmap defaultImage(Activity activity) {
        if (activity == null) {
            Logger.w(TAG, "no activity: the cross has no default image");
            return null;
        }
        return BitmapFactory.decodeResource(activity.getResources(), R.drawable.close_btn);
    }

    /**
     * A path that cannot be decoded falls back to the default image; a value that is neither a
     * Bitmap nor a String is a parsing error.
     */
    private static Bitmap asImage(Object value, Bitmap defaultImage) {
        if (value instanceof Bitmap) {
            return (Bitmap) value;
        }
        // A value of any other type throws ClassCastException here.
        String path = (String) value;
        Bitmap decoded = BitmapFactory.decodeFile(path.startsWith("file://") ? path.substring("file://".length()) : path);
        if (decoded == null) {
            Logger.w(TAG, String.format("cannot decode cross image %s, the default is used", path));
            if (defaultImage == null) {
                // With no default to fall back on, the bad path becomes a construction failure.
                throw new IllegalArgumentException("cannot decode cross image " + path);
            }
            return defaultImage;
        }
        return decoded;
    }

    public Bitmap getImageCross() {
        return imageCross;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getVerticalPosition() {
        return verticalPosition;
    }

    public int getHorizontalPosition() {
        return horizontalPosition;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isTextClose() {
        return textClose;
    }
}
