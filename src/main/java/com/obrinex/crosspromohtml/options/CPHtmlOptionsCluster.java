/*
 * Mutable holder for the three parsed HTML item groups and the orientation, filled through the
 * setters. Unlike CPFSOptionsCluster, it gives orientation no initial value, so it stays null
 * until set.
 */
package com.obrinex.crosspromohtml.options;

import com.obrinex.adfactory.options.AdOptionsCluster;

public class CPHtmlOptionsCluster extends AdOptionsCluster {

    private CPHtmlAdOptions cpHtmlAdOptions;
    private CPHtmlOfferOptions cpHtmlOfferOptions;
    private CPHtmlDeviceOptions cpHtmlDeviceOptions;
    private String orientation;

    public CPHtmlAdOptions getCPHtmlAdOptions() {
        return cpHtmlAdOptions;
    }

    public void setCPHtmlAdOptions(CPHtmlAdOptions cpHtmlAdOptions) {
        this.cpHtmlAdOptions = cpHtmlAdOptions;
    }

    public CPHtmlOfferOptions getCPHtmlOfferOptions() {
        return cpHtmlOfferOptions;
    }

    public void setCPHtmlOfferOptions(CPHtmlOfferOptions cpHtmlOfferOptions) {
        this.cpHtmlOfferOptions = cpHtmlOfferOptions;
    }

    public CPHtmlDeviceOptions getCPHtmlDeviceOptions() {
        return cpHtmlDeviceOptions;
    }

    public void setCPHtmlDeviceOptions(CPHtmlDeviceOptions cpHtmlDeviceOptions) {
        this.cpHtmlDeviceOptions = cpHtmlDeviceOptions;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    /**
     * Returns a fixed constant, the same one CPFSOptionsCluster uses.
     */
    public String getSdkName() {
        return "cross_promo";
    }
}
