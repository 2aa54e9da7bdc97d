package com.obrinex.crosspromovideo.options;

import com.obrinex.crosspromovideo.CPVManager;

import io.reactivex.Observable;

import java.util.Map;

/**
 * The "video_options" of a video show: "player_item" (the local path of the video file) is
 * required; "is_volume_on" (Boolean, default true) sets the initial sound state.
 */
public class CPVVideoOptions extends CPVOption {
    private static final transient String TAG = "eco-cpv-options-video";

    private final String videoPath;
    private final boolean volumeOn;

    public CPVVideoOptions(Object options) {
        super(TAG);
        Observable<Map<String, Object>> source = source(options);
        // Required: a missing or non-String value makes the constructor throw, whatever
        // "is_volume_on" holds.
        videoPath = required(source, CPVManager.PLAYER_ITEM, CPVOption::asString);
        // A missing value starts with the sound on. Any non-Boolean value is a parsing error.
        volumeOn = optional(source, CPVManager.IS_VOLUME_ON, CPVOption::asBoolean, true);
        throwIfFailed();
    }

    public String getVideoPath() {
        return videoPath;
    }

    public boolean isVolumeOn() {
        return volumeOn;
    }
}
