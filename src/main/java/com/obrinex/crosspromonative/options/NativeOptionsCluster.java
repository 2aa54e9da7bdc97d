package com.obrinex.crosspromonative.options;

import com.obrinex.adfactory.options.AdOptionsCluster;

/**
 * All the options of one native item, filled by NativeOptionsParser. After a successful parse none
 * of the groups is null (the optional groups hold their defaults). AdFactory hands one cluster per
 * banner to every show of it, so NativeHandler works on a copy() per prepared view.
 */
public class NativeOptionsCluster extends AdOptionsCluster {

    /**
     * The same "cross_promo" for every native cluster.
     */
    private static final String SDK_NAME = "cross_promo";

    /**
     * All groups stay null until NativeOptionsParser calls the setters.
     */
    private NativeAdOptions nativeAdOptions;
    private NativeOfferOptions nativeOfferOptions;
    private NativeCrossOptions nativeCrossOptions;
    private NativeTimerOptions timerOptions;
    private NativeProgressOptions progressOptions;
    private NativePurchaseOptions purchaseOptions;
    private NativePurchaseExtras purchaseExtras;
    private NativePreferenceExtras preferenceExtras;
    private NativeDeviceOptions deviceOptions;
    private NativeCustomOptions nativeCustomOptions;

    /**
     * Empty on purpose; NativeOptionsParser fills the groups through the setters.
     */
    public NativeOptionsCluster() {
    }

    /**
     * A new cluster holding the same groups. The ad options are rebuilt so each copy has its own
     * view; the other groups are immutable or live streams and are shared.
     */
    public NativeOptionsCluster copy() {
        NativeOptionsCluster copy = new NativeOptionsCluster();
        // The null check keeps copy() usable on a cluster whose ad group was never set.
        copy.nativeAdOptions = nativeAdOptions == null ? null : nativeAdOptions.copy();
        // Shared references: the copy and the original hold the same objects from here on.
        copy.nativeOfferOptions = nativeOfferOptions;
        copy.nativeCrossOptions = nativeCrossOptions;
        copy.timerOptions = timerOptions;
        copy.progressOptions = progressOptions;
        copy.purchaseOptions = purchaseOptions;
        copy.purchaseExtras = purchaseExtras;
        copy.preferenceExtras = preferenceExtras;
        copy.deviceOptions = deviceOptions;
        // NativeCustomOptions hands out its HashMap itself, so a change made through one copy's
        // getParams() is seen by every copy.
        copy.nativeCustomOptions = nativeCustomOptions;
        return copy;
    }

    /**
     * The analytics "ad_net" of the native events.
     */
    public String getSdkName() {
        return SDK_NAME;
    }

    public NativeAdOptions getNativeAdOptions() {
        return nativeAdOptions;
    }

    /**
     * Accepts null; the getters then return null.
     */
    public void setNativeAdOptions(NativeAdOptions nativeAdOptions) {
        this.nativeAdOptions = nativeAdOptions;
    }

    public NativeOfferOptions getNativeOfferOptions() {
        return nativeOfferOptions;
    }

    public void setNativeOfferOptions(NativeOfferOptions nativeOfferOptions) {
        this.nativeOfferOptions = nativeOfferOptions;
    }

    public NativeCrossOptions getNativeCrossOptions() {
        return nativeCrossOptions;
    }

    public void setNativeCrossOptions(NativeCrossOptions nativeCrossOptions) {
        this.nativeCrossOptions = nativeCrossOptions;
    }

    public NativeTimerOptions getTimerOptions() {
        return timerOptions;
    }

    public void setTimerOptions(NativeTimerOptions timerOptions) {
        this.timerOptions = timerOptions;
    }

    public NativeProgressOptions getProgressOptions() {
        return progressOptions;
    }

    public void setProgressOptions(NativeProgressOptions progressOptions) {
        this.progressOptions = progressOptions;
    }

    public NativePurchaseOptions getPurchaseOptions() {
        return purchaseOptions;
    }

    public void setPurchaseOptions(NativePurchaseOptions purchaseOptions) {
        this.purchaseOptions = purchaseOptions;
    }

    public NativePurchaseExtras getPurchaseExtras() {
        return purchaseExtras;
    }

    public void setPurchaseExtras(NativePurchaseExtras purchaseExtras) {
        this.purchaseExtras = purchaseExtras;
    }

    public NativePreferenceExtras getPreferenceExtras() {
        return preferenceExtras;
    }

    public void setPreferenceExtras(NativePreferenceExtras preferenceExtras) {
        this.preferenceExtras = preferenceExtras;
    }

    public NativeDeviceOptions getDeviceOptions() {
        return deviceOptions;
    }

    public void setDeviceOptions(NativeDeviceOptions deviceOptions) {
        this.deviceOptions = deviceOptions;
    }

    public NativeCustomOptions getNativeCustomOptions() {
        return nativeCustomOptions;
    }

    public void setNativeCustomOptions(NativeCustomOptions nativeCustomOptions) {
        this.nativeCustomOptions = nativeCustomOptions;
    }
}
