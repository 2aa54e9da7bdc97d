/*
 * Groups the four parts of one smart-ads behaviour: the flow of steps, the banner space, the
 * per-id content settings and the per-type global settings.
 */
package com.obrinex.sadmanager.smartadsbehavior;

import com.obrinex.sadmanager.smartadsbehavior.bannerSpace.BannerSpace;
import com.obrinex.sadmanager.smartadsbehavior.flow.Flow;
import com.obrinex.sadmanager.smartadsbehavior.settings.content.ContentSettings;
import com.obrinex.sadmanager.smartadsbehavior.settings.global.ContentGlobalSettings;

public interface ISmartAdsBehavior {

    Flow getFlow();

    BannerSpace getBannerSpace();

    ContentSettings getContentSettings();

    ContentGlobalSettings getGlobalContentSettings();
}
