package com.obrinex.sadmanager.config;

import com.obrinex.sadmanager.ContentAvailableHandler;
import com.obrinex.sadmanager.loading.SmartAdLoader;
import com.obrinex.sadmanager.smartads.SmartAds;
import com.obrinex.sadmanager.smartadsbehavior.SmartAdsBehavior;

import io.reactivex.Observable;

/**
 * One applied config, parsed into the objects the ad pipeline runs on.
 */
public interface IUpdateConfig {

    /**
     * Emits the holder each time a config is applied. The getters then return that config's
     * objects.
     */
    Observable<IUpdateConfig> successUpdateConfig();

    SmartAdsBehavior getSmartAdsBehavior();

    SmartAds getSmartAds();

    ContentAvailableHandler getAvailableHandler();

    SmartAdLoader getLoader();
}
