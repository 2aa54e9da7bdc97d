/*
 * Holds the settings of one cross-promo video show as a plain mutable bean. Nine option groups
 * start null and are stored only through their setters. Orientation, background colour and
 * auto-close delay start with defaults. No setter checks or copies its argument, so each getter
 * returns exactly what was last set, and the SDK name is a fixed constant shared by every
 * instance.
 */
package com.obrinex.crosspromovideo.options;

import android.graphics.Color;

import com.obrinex.adfactory.options.AdOptionsCluster;

/**
 * All the options of one video show, filled by CPVOptionsParser. After a successful parse none of
 * the groups is null and the orientation is at least "undefined".
 */
public class CPVOptionsCluster extends AdOptionsCluster {

    /**
     * Static and final, so every cluster reports the same name through getSdkName.
     */
    private static final String SDK_NAME = "cross_promo";

    /**
     * The option groups have no default, so a group read before its setter has run comes back
     * null.
     */
    private CPVAdOptions cpvAdOptions;
    private CPVCrossOptions cpvCrossOptions;
    private CPVFirstStaticViewOptions cpvFirstStaticViewOptions;
    private CPVSecondStaticViewOptions cpvSecondStaticViewOptions;
    private CPVTimerOptions cpvTimerOptions;
    private CPVProgressOptions cpvProgressOptions;
    private CPVVideoOptions cpvVideoOptions;
    private CPVVolumeOptions cpvVolumeOptions;
    private CPVTouchOptions cpvTouchOptions;
    /**
     * Starts as a string rather than null, so comparing it with "portrait" or "landscape" simply
     * fails and leaves the screen unlocked.
     */
    private String orientation = "undefined";
    /**
     * Color.BLACK is opaque, with alpha 255, so the video sits on solid black unless a colour is
     * set.
     */
    private int backgroundColor = Color.BLACK;
    /**
     * Zero keeps the timed close off; setting 15 would close the activity after 15 seconds.
     */
    private int durationTimeToClose = 0;

    /**
     * Leaves every field at its initializer; the instance is filled through the setters
     * afterwards.
     */
    public CPVOptionsCluster() {
    }

    /**
     * The Rx sender and analytics "ad_net" of the video events.
     */
    public String getSdkName() {
        return SDK_NAME;
    }

    public CPVAdOptions getCpvAdOptions() {
        return cpvAdOptions;
    }

    public void setCpvAdOptions(CPVAdOptions cpvAdOptions) {
        this.cpvAdOptions = cpvAdOptions;
    }

    public CPVCrossOptions getCpvCrossOptions() {
        return cpvCrossOptions;
    }

    public void setCpvCrossOptions(CPVCrossOptions cpvCrossOptions) {
        this.cpvCrossOptions = cpvCrossOptions;
    }

    public CPVFirstStaticViewOptions getCpvFirstStaticViewOptions() {
        return cpvFirstStaticViewOptions;
    }

    public void setCpvFirstStaticViewOptions(CPVFirstStaticViewOptions cpvFirstStaticViewOptions) {
        this.cpvFirstStaticViewOptions = cpvFirstStaticViewOptions;
    }

    public CPVSecondStaticViewOptions getCpvSecondStaticViewOptions() {
        return cpvSecondStaticViewOptions;
    }

    public void setCpvSecondStaticViewOptions(CPVSecondStaticViewOptions cpvSecondStaticViewOptions) {
        this.cpvSecondStaticViewOptions = cpvSecondStaticViewOptions;
    }

    public CPVTimerOptions getCpvTimerOptions() {
        return cpvTimerOptions;
    }

    public void setCpvTimerOptions(CPVTimerOptions cpvTimerOptions) {
        this.cpvTimerOptions = cpvTimerOptions;
    }

    public CPVProgressOptions getCpvProgressOptions() {
        return cpvProgressOptions;
    }

    public void setCpvProgressOptions(CPVProgressOptions cpvProgressOptions) {
        this.cpvProgressOptions = cpvProgressOptions;
    }

    public CPVVideoOptions getCpvVideoOptions() {
        return cpvVideoOptions;
    }

    public void setCpvVideoOptions(CPVVideoOptions cpvVideoOptions) {
        this.cpvVideoOptions = cpvVideoOptions;
    }

    public CPVVolumeOptions getCpvVolumeOptions() {
        return cpvVolumeOptions;
    }

    public void setCpvVolumeOptions(CPVVolumeOptions cpvVolumeOptions) {
        this.cpvVolumeOptions = cpvVolumeOptions;
    }

    public CPVTouchOptions getCpvTouchOptions() {
        return cpvTouchOptions;
    }

    public void setCpvTouchOptions(CPVTouchOptions cpvTouchOptions) {
        this.cpvTouchOptions = cpvTouchOptions;
    }

    /**
     * "portrait", "landscape", or anything else (including "undefined") for no lock.
     */
    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        // Stored as given, without checking it against the known values.
        this.orientation = orientation;
    }

    /**
     * The colour behind the video (ARGB int).
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        // Any int is kept, with alpha in the high byte, so 0x80000000 is half-transparent black.
        this.backgroundColor = backgroundColor;
    }

    /**
     * Seconds after which the activity closes by itself; 0 or less never closes it.
     */
    public int getDurationTimeToClose() {
        return durationTimeToClose;
    }

    public void setDurationTimeToClose(int durationTimeToClose) {
        // Not clamped: a negative value is stored as is and, like 0, never closes the activity.
        this.durationTimeToClose = durationTimeToClose;
    }
}
