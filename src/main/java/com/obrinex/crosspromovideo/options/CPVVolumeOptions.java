package com.obrinex.crosspromovideo.options;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.obrinex.crosspromovideo.CPVManager;
import com.obrinex.crosspromovideo.structs.Position;
import com.obrinex.sadmanager.SadManager;

import io.reactivex.Observable;

import java.util.Map;

/**
 * The optional client "volume_options": the mute toggle. Keys and defaults: "position"
 * ("bottom-right"; "random" picks a corner), "is_active" (true), "background_color"
 * ("#RRGGBBAA", half-transparent black), "image_volume_on" and "image_volume_off" (a Bitmap, or a
 * file path decoded with BitmapFactory; default and fallback: the framework's sound icons, or
 * null without an Activity).
 */
public class CPVVolumeOptions extends CPVOption {
    private static final transient String TAG = "eco-cpv-options-volume";

    static final String DEFAULT_POSITION = "bottom-right";
    /**
     * An alpha of 128 out of 255 is half-transparent black.
     */
    static final int DEFAULT_BACKGROUND_COLOR = Color.argb(128, 0, 0, 0);

    private final Position position;
    private final boolean active;
    private final int backgroundColor;
    private final Bitmap volumeOnImage;
    private final Bitmap volumeOffImage;

    public CPVVolumeOptions(Object options, Activity activity) {
        super(TAG);
        Observable<Map<String, Object>> source = source(options);
        // On a clash VideoActivity moves the volume button, unless the cross or timer has a random
        // position; "random" here only picks the starting corner.
        position = toPosition(optional(source, SadManager.POSITION, CPVOption::asPositionName, DEFAULT_POSITION));
        active = optional(source, SadManager.IS_ACTIVE, CPVOption::asBoolean, true);
        backgroundColor = optional(source, SadManager.BACKGROUND_COLOR, CPVOption::asColor, DEFAULT_BACKGROUND_COLOR);
        // Decoded before the image keys are read because they also serve as the fallback for a
        // path that cannot be decoded. Without an Activity both are null, so such a path becomes a
        // parsing error.
        Bitmap onImage = defaultImage(activity, android.R.drawable.ic_lock_silent_mode_off, TAG);
        Bitmap offImage = defaultImage(activity, android.R.drawable.ic_lock_silent_mode, TAG);
        // The on and off images are read separately, so either may be configured alone.
        volumeOnImage = optional(source, CPVManager.IMAGE_VOLUME_ON, value -> asImage(value, onImage, TAG), onImage);
        volumeOffImage = optional(source, CPVManager.IMAGE_VOLUME_OFF, value -> asImage(value, offImage, TAG), offImage);
        throwIfFailed();
    }

    public Position getPosition() {
        return position;
    }

    public boolean isActive() {
        return active;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public Bitmap getVolumeOnImage() {
        return volumeOnImage;
    }

    public Bitmap getVolumeOffImage() {
        return volumeOffImage;
    }
}
