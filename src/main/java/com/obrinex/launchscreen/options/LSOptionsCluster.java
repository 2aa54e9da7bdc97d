/*
 * Plain holder of one launch screen's settings: its maximum duration, its offer options, its mode
 * and its event. Each setting is written through a setter and read back through the matching
 * getter, and the setters do not check the values.
 */
package com.obrinex.launchscreen.options;

import com.obrinex.adfactory.options.AdOptionsCluster;

/**
 * The options of one launch screen; LSOptionsParser sets the defaults.
 */
public class LSOptionsCluster extends AdOptionsCluster {

    /**
     * Zero until set, as for any int field; the unit is not fixed here.
     */
    private int maxDurationTime;
    private LSOfferOptions offerOptions;
    private String mode;
    private String event;

    public int getMaxDurationTime() {
        return maxDurationTime;
    }

    public void setMaxDurationTime(int maxDurationTime) {
        this.maxDurationTime = maxDurationTime;
    }

    public LSOfferOptions getOfferOptions() {
        return offerOptions;
    }

    public void setOfferOptions(LSOfferOptions offerOptions) {
        this.offerOptions = offerOptions;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }
}
