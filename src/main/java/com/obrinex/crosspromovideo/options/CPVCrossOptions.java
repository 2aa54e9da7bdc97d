package com.obrinex.crosspromovideo.options;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.obrinex.crosspromovideo.R;
import com.obrinex.crosspromovideo.structs.Position;
import com.obrinex.sadmanager.SadManager;

import io.reactivex.Observable;

import java.util.Map;

/**
 * The optional client "cross_options": the close cross shown when the timer ends. Keys and
 * defaults: "image" (a Bitmap, or a file path decoded with BitmapFactory; default and fallback: the
 * adfactory close_btn drawable, or null without an Activity), "background_color" ("#RRGGBBAA",
 * default half-transparent black), "position" ("top-right"; "random" picks a corner, and lets
 * VideoActivity move the cross rather than the volume button on a clash) and "is_active" (true).
 */
public class CPVCrossOptions extends CPVOption {
    private static final transient String TAG = "eco-cpv-options-cross";

    static final String DEFAULT_POSITION = "top-right";
    /**
     * Alpha 128 of 255 is about 50% opaque black.
     */
    static final int DEFAULT_BACKGROUND_COLOR = Color.argb(128, 0, 0, 0);

    private final Position position;
    private final boolean randomPosition;
    private final Bitmap imageCross;
    private final int backgroundColor;
    private final boolean active;

    public CPVCrossOptions(Object options, Activity activity) {
        super(TAG);
        Observable<Map<String, Object>> source = source(options);
        // Built once and used both as the default and as the fallback when the given image does
        // not load; null without an Activity.
        Bitmap defaultImage = defaultImage(activity, R.drawable.close_btn, TAG);
        imageCross = optional(source, SadManager.IMAGE, value -> asImage(value, defaultImage, TAG), defaultImage);
        backgroundColor = optional(source, SadManager.BACKGROUND_COLOR, CPVOption::asColor, DEFAULT_BACKGROUND_COLOR);
        String positionName = optional(source, SadManager.POSITION, CPVOption::asPositionName, DEFAULT_POSITION);
        // Checked on the raw name, before toPosition turns it into a Position.
        randomPosition = POSITION_RANDOM.equals(positionName);
        position = toPosition(positionName);
        // Turns the cross off on its own; the other option groups keep their own is_active.
        active = optional(source, SadManager.IS_ACTIVE, CPVOption::asBoolean, true);
        throwIfFailed();
    }

    public Position getPosition() {
        return position;
    }

    public boolean isRandomPosition() {
        return randomPosition;
    }

    public Bitmap getImageCross() {
        return imageCross;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public boolean isActive() {
        return active;
    }
}
