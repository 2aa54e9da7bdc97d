/*
 * Keeps ACS provider configurations in two reactive holders: an applied "current" set and a staged
 * "waiting" set. Both are saved as JSON strings in the "acs_preference" store. A static
 * initializer takes the first default storage config that arrives once an activity is known, swaps
 * in the cached current config merged with the cached waiting config when one exists, stages every
 * provider, and then moves them into current through applyConfig. Preference reads and writes go
 * through lastActivity, which activity create and resume callbacks keep fed, so an activity must
 * be published before the applying or saving methods run.
 */
package com.obrinex.acsconfig;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Pair;

import com.obrinex.preferences.PreferenceStorage;
import com.obrinex.rxbase.ActivityCallback;
import com.obrinex.rxbase.Rx;
import com.obrinex.utils.AssetsUtils;
import com.obrinex.utils.Logger;
import com.obrinex.utils.Strings;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CheckResult")
class StorageAdapter {
    static final String TAG = "StorageAdapter";
    /**
     * The last created or resumed activity; getUid, applyConfig and saveWaitingConfig call
     * getValue() on it, so they depend on an activity having been emitted first.
     */
    static BehaviorSubject<Activity> lastActivity = BehaviorSubject.create();
    private static final BehaviorSubject<JSONObject> appconfig = BehaviorSubject.create();
    /**
     * Emits the current config paired with the provider keys that the latest applyConfig call
     * actually moved from waiting to current.
     */
    private static BehaviorSubject<Pair<AcsConfig, List<String>>> updateAcsConfig = BehaviorSubject.create();
    /**
     * Starts with an empty AcsConfig so getValue() is never null; the same instance is changed in
     * place and then re-emitted to notify subscribers.
     */
    private static BehaviorSubject<AcsConfig> currentAcsConfig = BehaviorSubject.createDefault(new AcsConfig());
    private static BehaviorSubject<AcsConfig> waitingAcsConfig = BehaviorSubject.createDefault(new AcsConfig());

    private static final String ACS_PREFERENCE = "acs_preference";
    private static final String CURRENT_CONFIG = "current_storage_config_json";
    private static final String WAITING_CONFIG = "waiting_storage_config_json";
    private static final String VERSION = "version";

    static {
        // Forwards each app config JSON into appconfig so late subscribers get the latest one.
        Rx.subscribe("app_config_json", JSONObject.class)
                .doOnNext(appconfig::onNext)
                .subscribe();

        // withLatestFrom only combines once lastActivity has emitted, so a default config arriving
        // before any activity is dropped. Only the first activity and the first resulting config
        // are used. Every top-level key of the chosen JSON becomes a provider added to the waiting
        // config, and all keys then go through one applyConfig call; a failure anywhere in the
        // chain is only logged.
        Rx.subscribe("default_storage_config_json", JSONObject.class)
                .withLatestFrom(lastActivity.observeOn(Schedulers.computation()).take(1), (storageConfig, activity) -> {
                    // Runs before the caches are read, so after an app version change the stale
                    // cached configs are already cleared.
                    checkUpdateApp(activity);
                    String cacheStorageStringValue = getCacheStringValue(activity, CURRENT_CONFIG);
                    // No cached current config means a first run or a run just after a version
                    // change, so the bundled defaults are used unchanged and the waiting cache is
                    // not consulted.
                    if (cacheStorageStringValue.isEmpty()) {
                        return storageConfig;
                    }
                    JSONObject jsonObject = new JSONObject(cacheStorageStringValue);
                    String waitingCacheStringValue = getCacheStringValue(activity, WAITING_CONFIG);
                    if (waitingCacheStringValue.isEmpty()) {
                        return jsonObject;
                    }
                    JSONObject waitingJson = new JSONObject(waitingCacheStringValue);
                    // Cached waiting providers override cached current ones that share a key.
                    return mergeJson(jsonObject, waitingJson);
                })
                .take(1)
                .flatMap(
                        storageConfig -> Flowable.range(0, storageConfig.length())
                                .map(i -> storageConfig.names().optString(i))
                                .map(key -> Pair.create(key, storageConfig.opt(key)))
                                .toObservable()
                )
                .doOnNext(entry -> waitingAcsConfig.getValue().addAcsProvider(entry.first, new ACSProviderConfig((JSONObject) entry.second)))
                .map(entry -> entry.first)
                .toList()
                .toObservable()
                .flatMap(keys -> StorageAdapter.applyConfig(keys).toObservable())
                .subscribe(
                        keys -> Logger.d(TAG, "set default config: " + keys),
                        error -> Logger.e(TAG, error.getMessage())
                );

        // Every created or resumed activity becomes the new lastActivity.
        Observable.merge(
                ActivityCallback.onCreated,
                ActivityCallback.onResumed
        )
                .subscribe(
                        activity -> lastActivity.onNext(activity)
                );

    }

    /**
     * Compares the cached version name with the installed one and, on a mismatch, stores the new
     * name and empties both cached configs. If the package lookup fails, currentVersion stays "",
     * which matches the "" returned before any version was stored.
     */
    private static void checkUpdateApp(Activity activity) {
        String version = getCacheStringValue(activity, VERSION);
        String currentVersion = "";
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            currentVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (!(currentVersion.equals(version))) {
            Logger.d(TAG, "clear CURRENT_CONFIG and WAITING_CONFIG, because update");
            setCacheConfig(activity, currentVersion, VERSION);
            setCacheConfig(activity, "", CURRENT_CONFIG);
            setCacheConfig(activity, "", WAITING_CONFIG);
        }
    }

    /**
     * Shallow merge in which keys from second replace those from first wholesale, without
     * recursing into nested objects; for example, first {a:1,b:2} and second {b:3} give {a:1,b:3}.
     */
    private static JSONObject mergeJson(JSONObject first, JSONObject second) throws JSONException {
        JSONObject joined = new JSONObject();
        Iterator<String> firstKeys = first.keys();
        Iterator<String> secondKeys = second.keys();
        while (firstKeys.hasNext()) {
            String key = firstKeys.next();
            joined.put(key, first.get(key));
        }
        while (secondKeys.hasNext()) {
            String key = secondKeys.next();
            joined.put(key, second.get(key));
        }
        return joined;
    }

    /**
     * Missing keys come back as "", so callers test isEmpty() rather than null.
     */
    public static String getCacheStringValue(Activity activity, String key) {
        String value = PreferenceStorage.getString(activity.getApplicationContext(), ACS_PREFERENCE, key, "");
        Logger.d(TAG, "get_" + key + ":" + value);
        return value;
    }

    public static void setCacheConfig(Activity activity, String value, String key) {
        PreferenceStorage.putString(activity.getApplicationContext(), ACS_PREFERENCE, key, value);
        Logger.d(TAG, "save_" + key + ":" + value);
    }

    /**
     * Creates a random UUID on first use and stores it under "data_preference", so later calls
     * return the same id.
     */
    static String getUid() {
        String uid = PreferenceStorage.getString(lastActivity.getValue(), "data_preference", "uid_key");
        if (Strings.isStringEmptyOrNull(uid)) {
            uid = UUID.randomUUID().toString();
            PreferenceStorage.putString(lastActivity.getValue(), "data_preference", "uid_key", uid);
        }
        return uid;
    }

    BehaviorSubject<AcsConfig> getCurrentConfigBehavior() {
        return currentAcsConfig;
    }

    BehaviorSubject<Pair<AcsConfig, List<String>>> getUpdateConfigBehavior() {
        return updateAcsConfig;
    }

    BehaviorSubject<AcsConfig> getWaitingConfigBehavior() {
        return waitingAcsConfig;
    }

    JSONArray getProviders() {
        return null;
    }

    /**
     * Reduces the providers to their keys and applies them the same way as applyConfig.
     */
    static Single<List<String>> applyProvidersConfig(List<ACSProvider> providerList) {
        return Observable.fromIterable(providerList)
                .map(ACSProvider::getKeyProvider)
                .toList()
                .flatMap(keys -> applyConfig(keys));
    }

    /**
     * For each key present in the waiting config, the provider is added to current and removed
     * from waiting only if addAcsProvider returns true. The add must come first because it reads
     * the provider's settings from waiting. Afterwards current is re-emitted, the moved keys are
     * published through updateAcsConfig, and both configs are persisted. An empty or unmatched key
     * list still re-emits and persists, with an empty list.
     */
    static Single<List<String>> applyConfig(List<String> providers) {
        Logger.d(TAG, "applyConfig" + providers);
        return Observable.fromIterable(providers)
                .filter(provider -> waitingAcsConfig.getValue().getProvidersKeys().contains(provider))
                .filter(provider -> currentAcsConfig.getValue().addAcsProvider(provider, waitingAcsConfig.getValue().getConfigForProvidersKeys(provider)))
                .doOnNext(provider -> waitingAcsConfig.getValue().removeAcsProvider(provider))
                .toList()
                .doOnSuccess(strings -> currentAcsConfig.onNext(currentAcsConfig.getValue()))
                .doOnSuccess(strings -> updateAcsConfig.onNext(Pair.create(currentAcsConfig.getValue(), strings)))
                .doOnSuccess(strings -> setCacheConfig(lastActivity.getValue(), getStringConfig(currentAcsConfig.getValue()), CURRENT_CONFIG))
                .doOnSuccess(strings -> setCacheConfig(lastActivity.getValue(), getStringConfig(waitingAcsConfig.getValue()), WAITING_CONFIG));
    }

    /**
     * Serialises a config into {providerKey: {setting: value}}, which is the shape the static
     * initializer parses back. A failed put is printed and skipped, so that entry is missing from
     * the output.
     */
    private static String getStringConfig(AcsConfig acsConfig) {
        JSONObject config = new JSONObject();
        for (String k : acsConfig.getProvidersKeys()) {
            JSONObject providerJson = new JSONObject();
            for (Map.Entry<String, Object> entry : acsConfig.getConfigForProvidersKeys(k).contentDictionary.entrySet()) {
                try {
                    providerJson.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                config.put(k, providerJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return config.toString();
    }

    /**
     * Merges the given config into the waiting set and persists waiting, without applying anything
     * to current; nothing runs until the returned Observable is subscribed.
     */
    Observable<AcsConfig> saveWaitingConfig(AcsConfig acsConfig) {
        return Observable.just(acsConfig)
                .map(this::validateConfig)
                .doOnNext(c -> waitingAcsConfig.getValue().joinAcsConfig(c))
                .doOnNext(c -> setCacheConfig(lastActivity.getValue(), getStringConfig(waitingAcsConfig.getValue()), WAITING_CONFIG));
    }

    private AcsConfig validateConfig(AcsConfig acsConfig) {
        return acsConfig;
    }

    /**
     * Reads the bundled "app_config.json" asset on the io scheduler, parses it and pushes the
     * result into the supplied subject.
     */
    void readAppConfig(Activity activity, BehaviorSubject<JSONObject> appConfigJson) {
        Observable.fromCallable(() -> AssetsUtils.getAllFileData(activity, "app_config.json"))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .concatMap(fileData -> Observable.fromCallable(() -> new JSONObject(fileData)))
                .doOnNext(
                        jsonObject -> appConfigJson.onNext(jsonObject)
                )
                .subscribe();
    }

}
