/*
 * Holds the parsed option groups of one cross-promo offer show in mutable fields, each with a
 * getter and setter pair, which the parser sets one group at a time. Only the orientation has a
 * starting value, so every group getter returns null until its setter has been called.
 */
package com.obrinex.crosspromofs.options;

import com.obrinex.adfactory.options.AdOptionsCluster;

/**
 * All the options of one offer show, filled by CPFSOptionsParser. After a successful parse none of
 * the groups is null and the orientation is at least "undefined".
 */
public class CPFSOptionsCluster extends AdOptionsCluster {

    /**
     * getSdkName returns this same constant for every instance, whatever the cluster holds.
     */
    private static final String SDK_NAME = "cross_promo";

    /**
     * Required group carrying the banner id, type and behaviour version; it stays null until the
     * parser sets it.
     */
    private CPFSAdOptions cpfsAdOptions;
    /**
     * Optional close-cross group. Its image can be null when no Activity was available to decode
     * the default drawable.
     */
    private CPFSCrossOptions cpfsCrossOptions;
    private CPFSTimerOptions cpfsTimerOptions;
    private CPFSProgressOptions cpfsProgressOptions;
    private CPFSOfferOptions cpfsOfferOptions;
    private CPFSPurchaseOptions cpfsPurchaseOptions;
    private CPFSDeviceOptions cpfsDeviceOptions;
    private CPFSPurchaseExtras cpfsPurchaseExtras;
    private CPFSPreferenceExtras cpfsPreferenceExtras;
    /**
     * Always holds an object after parsing, because a missing customization key is parsed from an
     * empty map.
     */
    private CPFSCustomOptions cpfsCustomOptions;
    /**
     * Starts as "undefined" so a cluster whose orientation is never set reads as no lock instead
     * of null.
     */
    private String orientation = "undefined";

    /**
     * Nothing is set here; every group is attached later through the setters.
     */
    public CPFSOptionsCluster() {
    }

    /**
     * The Rx sender and analytics "ad_net" of the offer events.
     */
    public String getSdkName() {
        return SDK_NAME;
    }

    public CPFSAdOptions getCpfsAdOptions() {
        return cpfsAdOptions;
    }

    public void setCpfsAdOptions(CPFSAdOptions cpfsAdOptions) {
        this.cpfsAdOptions = cpfsAdOptions;
    }

    public CPFSCrossOptions getCpfsCrossOptions() {
        return cpfsCrossOptions;
    }

    public void setCpfsCrossOptions(CPFSCrossOptions cpfsCrossOptions) {
        this.cpfsCrossOptions = cpfsCrossOptions;
    }

    public CPFSTimerOptions getCpfsTimerOptions() {
        return cpfsTimerOptions;
    }

    public void setCpfsTimerOptions(CPFSTimerOptions cpfsTimerOptions) {
        this.cpfsTimerOptions = cpfsTimerOptions;
    }

    public CPFSProgressOptions getCpfsProgressOptions() {
        return cpfsProgressOptions;
    }

    public void setCpfsProgressOptions(CPFSProgressOptions cpfsProgressOptions) {
        this.cpfsProgressOptions = cpfsProgressOptions;
    }

    public CPFSOfferOptions getCpfsOfferOptions() {
        return cpfsOfferOptions;
    }

    public void setCpfsOfferOptions(CPFSOfferOptions cpfsOfferOptions) {
        this.cpfsOfferOptions = cpfsOfferOptions;
    }

    public CPFSPurchaseOptions getCpfsPurchaseOptions() {
        return cpfsPurchaseOptions;
    }

    public void setCpfsPurchaseOptions(CPFSPurchaseOptions cpfsPurchaseOptions) {
        this.cpfsPurchaseOptions = cpfsPurchaseOptions;
    }

    public CPFSDeviceOptions getCpfsDeviceOptions() {
        return cpfsDeviceOptions;
    }

    public void setCpfsDeviceOptions(CPFSDeviceOptions cpfsDeviceOptions) {
        this.cpfsDeviceOptions = cpfsDeviceOptions;
    }

    public CPFSPurchaseExtras getCpfsPurchaseExtras() {
        return cpfsPurchaseExtras;
    }

    public void setCpfsPurchaseExtras(CPFSPurchaseExtras cpfsPurchaseExtras) {
        this.cpfsPurchaseExtras = cpfsPurchaseExtras;
    }

    public CPFSPreferenceExtras getCpfsPreferenceExtras() {
        return cpfsPreferenceExtras;
    }

    public void setCpfsPreferenceExtras(CPFSPreferenceExtras cpfsPreferenceExtras) {
        this.cpfsPreferenceExtras = cpfsPreferenceExtras;
    }

    public CPFSCustomOptions getCpfsCustomOptions() {
        return cpfsCustomOptions;
    }

    public void setCpfsCustomOptions(CPFSCustomOptions cpfsCustomOptions) {
        this.cpfsCustomOptions = cpfsCustomOptions;
    }

    /**
     * "portrait", "landscape", or anything else (including "undefined") for no lock.
     */
    public String getOrientation() {
        return orientation;
    }

    /**
     * The value is not checked: any String, null included, is stored as given and replaces the
     * "undefined" default.
     */
    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }
}
