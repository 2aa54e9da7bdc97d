/*
 * Holds one parsed behaviour configuration: a version string together with the flow, the banner
 * space, the per-content settings and the global content settings, each set once in the
 * constructor and exposed through getters.
 */
package com.obrinex.sadmanager.smartadsbehavior;

import com.obrinex.sadmanager.smartadsbehavior.bannerSpace.BannerSpace;
import com.obrinex.sadmanager.smartadsbehavior.flow.Flow;
import com.obrinex.sadmanager.smartadsbehavior.settings.content.ContentSettings;
import com.obrinex.sadmanager.smartadsbehavior.settings.global.ContentGlobalSettings;

public class SmartAdsBehavior implements ISmartAdsBehavior {

    private static String TAG = "eco-smartads-behavior";
    private final String version;

    private Flow flow;
    private BannerSpace bannerSpace;
    private ContentSettings contentSettings;
    private ContentGlobalSettings contentGlobalSettings;

    /**
     * The arguments are stored as given with no null checks, so each getter returns whatever
     * reference the caller passed, null included.
     */
    public SmartAdsBehavior
            (String version, Flow flow, BannerSpace bannerSpace, ContentSettings contentSettings, ContentGlobalSettings contentGlobalSettings) {
        this.version = version;
        this.flow = flow;
        this.bannerSpace = bannerSpace;
        this.contentSettings = contentSettings;
        this.contentGlobalSettings = contentGlobalSettings;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public Flow getFlow() {
        return this.flow;
    }

    @Override
    public BannerSpace getBannerSpace() {
        return this.bannerSpace;
    }

    @Override
    public ContentSettings getContentSettings() {
        return this.contentSettings;
    }

    /**
     * Returns the contentGlobalSettings field; the getter name orders its words differently from
     * the field.
     */
    @Override
    public ContentGlobalSettings getGlobalContentSettings() {
        return this.contentGlobalSettings;
    }

}
