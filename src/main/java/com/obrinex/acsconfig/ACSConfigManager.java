/*
 * Coordinates fetching, checking, storing and applying per-provider configs and reports each
 * outcome to registered listeners. The static initializer wires the subjects: the first app config
 * JSON, from the Rx bus or from init, builds one RequestProvider, and fetchConfigForProviders
 * waits for it before sending its request. A fetched config has providers carrying an "error" key
 * stripped, is saved as the waiting config through StorageAdapter, and is then reported to
 * listeners on the main thread; errors go to the failure callback instead. The current, waiting
 * and update subjects come from StorageAdapter, so their values are whatever it publishes.
 */
package com.obrinex.acsconfig;

import android.app.Activity;
import android.util.Pair;

import com.obrinex.rxbase.Rx;
import com.obrinex.rxbase.Wrapper;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class ACSConfigManager extends Wrapper {
    static final String TAG = "eco-acs-manager";
    private static List<Pair<String, String>> errorProvidersAcsConfig = new ArrayList<>();

    private static BehaviorSubject<AcsConfig> currentAcsConfig;
    private static BehaviorSubject<AcsConfig> waitingAcsConfig;
    private static BehaviorSubject<Pair<AcsConfig, List<String>>>  updateAcsConfig;

    private static final BehaviorSubject<JSONObject> response = BehaviorSubject.create();
    /**
     * Receives the app config JSON from either the Rx bus or init; only the first value that
     * arrives builds the RequestProvider.
     */
    private static final BehaviorSubject<JSONObject> appconfig = BehaviorSubject.create();

    /**
     * A HashSet, so adding the same listener twice registers it once and the order in which
     * listeners are notified is not defined.
     */
    private static final Set<ACSConfigManagerListener> aCSConfigManagerListeners = new HashSet<>();

    private static StorageAdapter storageAdapter = new StorageAdapter();
    /**
     * Replays the single RequestProvider to every later fetch, so a fetch started before the app
     * config arrives waits for it.
     */
    private static BehaviorSubject<RequestProvider> paramsForRequestToProvider = BehaviorSubject.create();

    static {
        // handleRequestParams runs first; the other three read their subjects from storageAdapter,
        // which is already built because static fields initialize in textual order before this
        // block.
        handleRequestParams();
        updateAcsConfigHandling();
        currentAcsConfigHandling();
        waitingAcsConfigHandling();
    }

    /**
     * Hands appconfig to StorageAdapter.readAppConfig; whichever value reaches appconfig first,
     * from this call or from the Rx bus, is the one used because of take(1).
     */
    static void init(Activity activity) {
        storageAdapter.readAppConfig(activity, appconfig);
    }

    /**
     * Each (config, provider keys) pair from the storage update subject goes to every listener's
     * didUpdateConfigForProviders on the main thread and is then logged once; an error ends this
     * subscription, so later updates are no longer forwarded.
     */
    private static void updateAcsConfigHandling() {
        // Получаем из хранилиза behaviourSubject
        updateAcsConfig = storageAdapter.getUpdateConfigBehavior();

        // При обновлении, вызываем метод дидвалисонер и передаём конфиг с обновлённымми провайдерами
        updateAcsConfig
                .flatMap(entry -> sendUpdateToAcsConfigManagerListener(entry.first, entry.second)
                        .map(listener -> entry.first)
                )
                .subscribe(config -> {
                            Logger.d(TAG, String.format("didUpdateConfigForProviders with providers:\t %s", config.getProvidersKeys().toString()));
                        },
                        throwable -> {
                            Logger.e(TAG, throwable.getMessage());
                        });
    }

    private static void currentAcsConfigHandling() {
        currentAcsConfig = storageAdapter.getCurrentConfigBehavior();

        // Получаем всегда актуальный конфиг
        currentAcsConfig.subscribe(acsConfig -> Logger.d(TAG, String.format("Update current config. Config consist :\t %s", acsConfig.getProvidersKeys().toString())),
                throwable -> Logger.e(TAG, throwable.getMessage()));
    }

    private static void waitingAcsConfigHandling() {
        waitingAcsConfig = storageAdapter.getWaitingConfigBehavior();
    }



    /**
     * Forwards the Rx bus topic "app_config_json" into appconfig and builds exactly one
     * RequestProvider from the first app config together with the stored uid; take(1) drops any
     * later app config.
     */
    private static void handleRequestParams() {
        Rx.subscribe("app_config_json", JSONObject.class)
                .doOnNext(appconfig::onNext)
                .subscribe();

        appconfig
                .take(1)
                .map(appConfigJSON -> new RequestProvider(appConfigJSON, StorageAdapter.getUid()))
                .doOnNext(paramsForRequestToProvider::onNext)
                .subscribe();
    }

    public static void addListener(ACSConfigManagerListener aCSConfigManagerListener) {
        ACSConfigManager.aCSConfigManagerListeners.add(aCSConfigManagerListener);
    }

    public static void removeListener(ACSConfigManagerListener aCSConfigManagerListener) {
        ACSConfigManager.aCSConfigManagerListeners.remove(aCSConfigManagerListener);
    }

    /**
     * Starts one fetch for the given providers. skip(1) drops the empty seed config, so only a
     * config that RequestProvider publishes into responseAcsConfig is checked, saved as waiting
     * and reported through didFetchConfigForProviders. Errors in that chain are copied into
     * responseError and become didFailToFetchConfigWithErrorForProviders for all providers of this
     * fetch.
     */
    public static void fetchConfigForProviders(List<ACSProvider> providers) {
        // RequestProvider reads this seed with getValue and fills it in place, so every fetch
        // starts from a fresh empty AcsConfig.
        BehaviorSubject<AcsConfig> responseAcsConfig = BehaviorSubject.createDefault(new AcsConfig());
        // A request that fails on both domains calls onError on responseAcsConfig, which ends the
        // fetch chain and reaches this subject through doOnError.
        BehaviorSubject<Throwable> responseError = BehaviorSubject.create();

        //Получаем конфиг
        responseAcsConfig
                .skip(1)
                .flatMap(acsConfig -> validateAcsConfig(acsConfig, providers))
                .flatMap(acsConfig -> storageAdapter.saveWaitingConfig(acsConfig))
                .flatMap(acsConfig -> sendFetchToAcsConfigManagerListener(providers, acsConfig))
                .doOnError(responseError::onNext)
                .subscribe(listener -> {
                            Logger.d(TAG, "success");
                        },
                        err -> Logger.d(TAG, err.getMessage()));

        responseError
                .flatMap(err -> sendFailToAcsConfigManagerListener(err.getMessage(), providers))
                .subscribe(listener -> {
                            Logger.d(TAG, "Error providers : " + providers);
                        }
                );

        //Отправляем запросы на конфиги;
        paramsForRequestToProvider
                .take(1)
                .flatMap(param -> param.requestToConfig(providers, responseAcsConfig))
                .subscribe(acsConfig -> Logger.d(TAG, "param.requestToConfig(acsProvidersNames, responseAcsConfig)"),
                        error -> Logger.e(TAG, "Error param.requestToConfig(acsProvidersNames, responseAcsConfig): " + error.getMessage()));
    }

    /**
     * Providers whose config has an "error" key are reported as failed and removed from both the
     * config and the caller's list, so providers is mutated.
     */
    private static Observable<AcsConfig> validateAcsConfig(AcsConfig acsConfig, List<ACSProvider> providers) {
        // Each erroring provider and its config, pushed from the filter below, is handled here
        // with the message built as error, colon, message, e.g. error "e" and message "m" give "e:
        // m". The returned observable emits acsConfig exactly once: after the last erroring
        // provider through takeLast(1), or unchanged through defaultIfEmpty when none erred. An
        // erroring key with no matching provider in the list is skipped.
        BehaviorSubject<Pair<ACSProvider, ACSProviderConfig>>
                responseError = BehaviorSubject.create();

        // The provider is removed at once, before the config is saved and whether or not a
        // listener is registered; the listeners are told afterwards.
        responseError
                .doOnNext(entry -> acsConfig.removeAcsProvider(entry.first.getKeyProvider()))
                .doOnNext(entry -> providers.remove(entry.first))
                .flatMap(entry -> sendFailToAcsConfigManagerListener(entry.second.contentDictionary.get("error") + ": " + entry.second.contentDictionary.get("message"), Arrays.asList(entry.first)).map(listener -> entry))
                .subscribe(entry -> Logger.d(TAG, String.format("Error provider=%s\t%s\n\tmessage = %s : %s",
                        entry.first.getKeyProvider(),
                        entry.first.getDataProvider().toString(),
                        entry.second.contentDictionary.get("error"),
                        entry.second.contentDictionary.get("message")
                )));

        // Фильтруем полученых конфиг на содержание поля "error" в контент диктонари
        return Observable.fromIterable(acsConfig.getProvidersKeys())
                .filter(key -> acsConfig.getConfigForProvidersKeys(key).contentDictionary.containsKey("error"))
                .flatMap(providerKey -> getAcsProvider(providerKey, providers).map(acsProvider -> Pair.create(acsProvider, acsConfig.getConfigForProvidersKeys(providerKey))).doOnNext(responseError::onNext))
                .takeLast(1)
                .map(entry -> acsConfig)
                .defaultIfEmpty(acsConfig);
    }

    /**
     * Emits the last provider in the list whose key equals key, or nothing when none matches.
     */
    private static Observable<ACSProvider> getAcsProvider(String key, List<ACSProvider> providers) {
        return Observable.fromIterable(providers).filter(acsProvider -> acsProvider.getKeyProvider().equals(key)).takeLast(1);
    }

    /**
     * Returns the latest value of the storage subject, or null while it has none.
     */
    public static AcsConfig currentConfig() {
        return currentAcsConfig.getValue();
    }

    public static AcsConfig waitingConfig() {
        return waitingAcsConfig.getValue();
    }

    /**
     * Delegates to StorageAdapter.applyProvidersConfig and blocks the calling thread until its
     * Single yields the applied keys, which are returned. The success step calls no listener; it
     * logs once, only when at least one listener is registered.
     */
    public static List<String> applyWaitingConfigForProviders(List<ACSProvider> providers) {
        return StorageAdapter.applyProvidersConfig(providers)
                .doOnSuccess(strings ->
                        Observable.fromIterable(aCSConfigManagerListeners)
                                .takeLast(1)
                                .subscribe(listener ->
                                        Logger.d(TAG, String.format("applyWaitingConfigForProviders.\n Config consist:\t %s\n Apply providers:\t%s", currentAcsConfig.getValue().getProvidersKeys(), strings)))
                ).blockingGet();
    }

    /**
     * Calls didFailToFetchConfigWithErrorForProviders on every listener on the main thread and
     * emits only the last listener, so downstream steps run once per notification and then
     * continue on the io scheduler; with no listeners it emits nothing.
     */
    private static Observable<ACSConfigManagerListener> sendFailToAcsConfigManagerListener(String message, List<ACSProvider> providers) {
        return Observable.just(aCSConfigManagerListeners)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(
                        listeners -> Observable.fromIterable(listeners)
                                .doOnNext(listener -> listener.didFailToFetchConfigWithErrorForProviders(message, providers))
                                .takeLast(1)
                )
                .observeOn(Schedulers.io());
    }

    /**
     * Same pattern for didFetchConfigForProviders; with no listeners nothing is emitted, so the
     * "success" log is skipped even though the waiting config is already saved.
     */
    private static Observable<ACSConfigManagerListener> sendFetchToAcsConfigManagerListener(List<ACSProvider> providers, AcsConfig acsConfig) {
        return Observable.just(aCSConfigManagerListeners)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(
                        listeners -> Observable.fromIterable(listeners)
                                .doOnNext(listener -> providers.toArray())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnNext(listener -> listener.didFetchConfigForProviders(acsConfig, providers))
                                .takeLast(1)
                )
                .observeOn(Schedulers.io());
    }

    /**
     * Same pattern for didUpdateConfigForProviders, emitting the last listener once all have been
     * called on the main thread.
     */
    private static Observable<ACSConfigManagerListener> sendUpdateToAcsConfigManagerListener(AcsConfig acsConfig, List<String> strings) {
        return Observable.just(aCSConfigManagerListeners)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(
                        listeners -> Observable.fromIterable(listeners)
                                .doOnNext(listener -> listener.didUpdateConfigForProviders(acsConfig, strings))
                                .takeLast(1)
                )
                .observeOn(Schedulers.io());
    }
}
