/*
 * Holds the latest parsed ad config and its pipeline objects behind IUpdateConfig. Every config
 * change from acsconfig, and the current config at construction, runs through the synchronized
 * update. update applies the two provider configs only when both are present and at least one is a
 * different object from the pair applied last. The first run of update also starts the single
 * fetch. Subscribers read the snapshot through the getters of this manager, which is what success
 * emits.
 */
package com.obrinex.sadmanager.config;

import com.obrinex.acsconfig.ACSConfigManager;
import com.obrinex.acsconfig.ACSConfigManagerListener;
import com.obrinex.acsconfig.ACSProvider;
import com.obrinex.acsconfig.ACSProviderConfig;
import com.obrinex.acsconfig.AcsConfig;
import com.obrinex.rxbase.Wrapper;
import com.obrinex.sadmanager.ContentAvailableHandler;
import com.obrinex.sadmanager.SadManager;
import com.obrinex.sadmanager.loading.SmartAdLoader;
import com.obrinex.sadmanager.smartads.SmartAds;
import com.obrinex.sadmanager.smartadsbehavior.SmartAdsBehavior;
import com.obrinex.sadmanager.smartadsbehavior.bannerSpace.BannerSpace;
import com.obrinex.sadmanager.smartadsbehavior.flow.DelayItem;
import com.obrinex.sadmanager.smartadsbehavior.flow.Flow;
import com.obrinex.sadmanager.smartadsbehavior.settings.content.ContentSettings;
import com.obrinex.sadmanager.smartadsbehavior.settings.global.ContentGlobalSettings;
import com.obrinex.utils.DictionaryUtils;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad pipeline's config, kept by acsconfig under the providers "smartads" and
 * "smartads_behaviour". Each config that acsconfig applies (the bundled or cached one at start,
 * then the fetched one) is parsed into one snapshot and emitted on successUpdateConfig; after the
 * start config, the config is fetched once and applied. A failed fetch or a config that cannot be
 * parsed goes out on errorUpdateConfig.
 */
public class ConfigManager implements IUpdateConfig, ACSConfigManagerListener {
    private static final String TAG = "eco-sad-config-manager";

    /**
     * Both providers go into one list. That list object is what fetchConfigForProviders receives,
     * and what didFetchConfigForProviders compares by identity.
     */
    private final List<ACSProvider> providers = new ArrayList<>();
    /**
     * A BehaviorSubject replays its last value, so a late subscriber still gets the applied
     * config. It always emits this manager, whose getters return whatever was applied most
     * recently.
     */
    private final BehaviorSubject<IUpdateConfig> success = BehaviorSubject.create();
    /**
     * Not replayed: only subscribers present at the moment of a failure see its message.
     */
    private final PublishSubject<String> error = PublishSubject.create();

    private ACSProviderConfig appliedSmartAds;
    private ACSProviderConfig appliedBehaviour;
    private boolean fetched;

    private SmartAdsBehavior smartAdsBehavior;
    private SmartAds smartAds;
    private ContentAvailableHandler availableHandler;
    private SmartAdLoader loader;

    /**
     * @param appConfigJson the bundled app_config.json; the request itself is built by acsconfig
     */
    public ConfigManager(JSONObject appConfigJson) {
        providers.add(new ACSProvider(SadManager.SMARTADS, new JSONObject()));
        providers.add(new ACSProvider(SadManager.SMARTADS_BEHAVIOUR, new JSONObject()));
        ACSConfigManager.addListener(this);
        // The start config may have been applied before this listener was added.
        if (!ACSConfigManager.currentConfig().getProvidersKeys().isEmpty()) {
            update(ACSConfigManager.currentConfig());
        }
    }

    @Override
    public Observable<IUpdateConfig> successUpdateConfig() {
        return success;
    }

    public Observable<String> errorUpdateConfig() {
        return error;
    }

    private synchronized void update(AcsConfig config) {
        ACSProviderConfig smartAdsConfig = config.getConfigForProvidersKeys(SadManager.SMARTADS);
        ACSProviderConfig behaviourConfig = config.getConfigForProvidersKeys(SadManager.SMARTADS_BEHAVIOUR);
        // Example: if a fetched config brings a new smartads object but the same
        // smartads_behaviour object, isNew is true and both are parsed again. If either provider
        // is absent, nothing is applied.
        boolean isNew = smartAdsConfig != null && behaviourConfig != null
                && (smartAdsConfig != appliedSmartAds || behaviourConfig != appliedBehaviour);
        if (isNew) {
            apply(smartAdsConfig, behaviourConfig);
        }
        // The fetch starts after the first update, whether or not that update applied anything, so
        // the start config is in place before a fetched one can replace it.
        if (!fetched) {
            fetched = true;
            ACSConfigManager.fetchConfigForProviders(providers);
        }
    }

    private void apply(ACSProviderConfig smartAdsConfig, ACSProviderConfig behaviourConfig) {
        // Read before the fields are overwritten. It is true only on the first call of apply, even
        // when a failed first parse leaves nothing built.
        boolean isFirstConfig = appliedSmartAds == null;
        // Recorded before parsing, so a pair that fails to parse counts as applied and is not
        // tried again until acsconfig hands over different objects.
        appliedSmartAds = smartAdsConfig;
        appliedBehaviour = behaviourConfig;
        try {
            Map<String, Object> items = DictionaryUtils.toMap(new JSONObject(smartAdsConfig.contentDictionary));
            Map<String, Object> behaviour = DictionaryUtils.toMap(new JSONObject(behaviourConfig.contentDictionary));
            // A static default shared by all flows, and it stays set even if a later step of this
            // apply fails. A behaviour config with no flow object throws here, into the catch.
            DelayItem.setDefaultTimeInterval(((JSONObject) behaviourConfig.contentDictionary.get(SadManager.FLOW)).optJSONObject("time_interval"));

            SmartAdsBehavior newBehavior = new SmartAdsBehavior(
                    String.valueOf(behaviour.get("version")),
                    new Flow(section(behaviour, SadManager.FLOW)),
                    new BannerSpace(section(behaviour, SadManager.BANNER_SPACE)),
                    new ContentSettings(section(behaviour, SadManager.CONTENT_SETTINGS)),
                    new ContentGlobalSettings(section(behaviour, SadManager.CONTENT_GLOBAL_SETTINGS)));
            // From here the fields change one at a time. An exception in a later constructor
            // therefore leaves the earlier fields from this config and the later ones from the
            // previous config.
            smartAds = new SmartAds((List<Object>) items.get(SadManager.SMARTADS));
            smartAdsBehavior = newBehavior;
            availableHandler = new ContentAvailableHandler(SmartAdLoader.loaded(), isFirstConfig);
            loader = new SmartAdLoader(smartAds);
        } catch (JSONException | RuntimeException e) {
            Wrapper.ecoErrorSend("sadmanager", e);
            error.onNext(String.valueOf(e.getMessage()));
            return;
        }
        Logger.d(TAG, "config applied, smartads_behaviour " + smartAdsBehavior.getVersion());
        // Emitted only after every field is set, so a subscriber that reads the getters on this
        // thread sees the whole new snapshot.
        success.onNext(this);
    }

    private static Map<String, Object> section(Map<String, Object> behaviour, String key) {
        Object section = behaviour.get(key);
        // A missing or non-map section throws, and apply reports it on the error stream.
        if (!(section instanceof Map)) {
            throw new IllegalArgumentException("smartads_behaviour has no '" + key + "'");
        }
        return (Map<String, Object>) section;
    }

    private boolean isMine(List<ACSProvider> acsProviders) {
        for (ACSProvider provider : acsProviders) {
            // Matched with contains, which uses ACSProvider equality, unlike the identity check
            // for a successful fetch. A failed fetch of any list that holds either provider is
            // reported.
            if (providers.contains(provider)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void didFetchConfigForProviders(AcsConfig acsConfig, List<ACSProvider> acsProviders) {
        // Only the fetch started with this exact list object is applied, and the apply runs off
        // the caller's thread on an io scheduler.
        if (acsProviders == providers) {
            Observable.fromCallable(() -> ACSConfigManager.applyWaitingConfigForProviders(acsProviders))
                    .subscribeOn(Schedulers.io())
                    .subscribe(applied -> Logger.d(TAG, "fetched config applied: " + applied),
                            e -> Logger.e(TAG, "apply fetched config", e));
        }
    }

    @Override
    public void didFailToFetchConfigWithErrorForProviders(String message, List<ACSProvider> acsProviders) {
        if (isMine(acsProviders)) {
            error.onNext(message);
        }
    }

    @Override
    public void didUpdateConfigForProviders(AcsConfig currentConfig, List<String> appliedProviders) {
        update(currentConfig);
    }

    @Override
    public SmartAdsBehavior getSmartAdsBehavior() {
        return smartAdsBehavior;
    }

    @Override
    public SmartAds getSmartAds() {
        return smartAds;
    }

    @Override
    public ContentAvailableHandler getAvailableHandler() {
        return availableHandler;
    }

    @Override
    public SmartAdLoader getLoader() {
        return loader;
    }
}
