/*
 * Holds the parsed option groups of one standard banner show (ad, cross and view) plus a refresh
 * interval, through plain getters and setters. The groups stay null and the interval 0 until the
 * parser sets them. Code that reads these options before parsing has finished must allow for null
 * groups.
 */
package com.obrinex.standardbannerbase.options;

import com.obrinex.adfactory.options.AdOptionsCluster;

/**
 * All the options of one standard banner show, filled by BannerBaseOptionsParser. After a
 * successful parse none of the groups is null.
 */
public class BannerOptions extends AdOptionsCluster {

    private BannerAdOptions bannerAdOptions;
    private BannerCrossOptions bannerCrossOptions;
    private BannerViewOptions bannerViewOptions;
    private int bannerRefreshInterval = 0;

    public BannerOptions() {
    }

    public BannerAdOptions getBannerAdOptions() {
        return bannerAdOptions;
    }

    /**
     * Replaces the group as given; passing null clears it.
     */
    public void setBannerAdOptions(BannerAdOptions bannerAdOptions) {
        this.bannerAdOptions = bannerAdOptions;
    }

    public BannerCrossOptions getBannerCrossOptions() {
        return bannerCrossOptions;
    }

    public void setBannerCrossOptions(BannerCrossOptions bannerCrossOptions) {
        this.bannerCrossOptions = bannerCrossOptions;
    }

    public BannerViewOptions getBannerViewOptions() {
        return bannerViewOptions;
    }

    public void setBannerViewOptions(BannerViewOptions bannerViewOptions) {
        this.bannerViewOptions = bannerViewOptions;
    }

    /**
     * Seconds between refreshes; 0 means no refresh.
     */
    public int getBannerRefreshInterval() {
        return bannerRefreshInterval;
    }

    public void setBannerRefreshInterval(int bannerRefreshInterval) {
        // Stored without a range check, so any int, including a negative one, is kept as is.
        this.bannerRefreshInterval = bannerRefreshInterval;
    }
}
