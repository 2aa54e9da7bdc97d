/*
 * Turns the app config JSON into request settings and sends one provider config request to a
 * configured domain. The constructor publishes build_params and acs into subjects whose
 * subscribers fill buildType, the main and reserve request URLs and options. requestToConfig posts
 * one body covering every provider to the main URL and moves to the reserve URL on any error. Each
 * top-level key of the response becomes an ACSProviderConfig added to the caller's AcsConfig,
 * which is then published.
 */
package com.obrinex.acsconfig;

import android.util.Pair;

import com.obrinex.acsconfig.exception.ACSConfigRequestException;
import com.obrinex.rxbase.exceptions.EcoParametersParsingException;
import com.obrinex.utils.Logger;
import com.ssd.rest.HttpException;
import com.ssd.rest.HttpRequester;
import com.ssd.rest.Response;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class RequestProvider {
    private static final String RESERVE_ACS_DOMAIN = "reserve_acs_domain";
    private static final String MAIN_ACS_DOMAIN = "main_acs_domain";
    private static final String TAG = "eco-acs-request";
    /**
     * Each subject gets at most one value from parseAppConfig; the subscribers attached after it
     * in the constructor still receive it, because a BehaviorSubject replays its latest value.
     */
    private BehaviorSubject<JSONObject> buildParams = BehaviorSubject.create();
    private BehaviorSubject<JSONObject> acs = BehaviorSubject.create();
    private BehaviorSubject<JSONArray> options = BehaviorSubject.create();

    private String innerId = "";
    /**
     * Stays "test" unless build_params supplies build_type; getMode turns it into the request's
     * mode.
     */
    private String buildType = "test";
    private String uid = "";

    /**
     * Full request URLs: the domain value with "/api/v1/get-config" appended, e.g. domain "d"
     * gives "d/api/v1/get-config".
     */
    private BehaviorSubject<String> mainAcsDomain = BehaviorSubject.create();
    private BehaviorSubject<String> reserveAcsDomain = BehaviorSubject.create();

    RequestProvider(JSONObject appConfig, String uid) {
        this.uid = uid;
        parseAppConfig(appConfig);
        appConfigBuildParams();
        appConfigAcs();
    }

    /**
     * The reserve URL is published before the main one. A missing domain key makes getValidKey
     * throw; the error is logged and the error handler throws a RuntimeException with its message.
     * options falls back to an empty array when the key is absent.
     */
    private void appConfigAcs() {
        acs
                .doOnNext(acsJson -> reserveAcsDomain.onNext(getValidKey(acsJson, RESERVE_ACS_DOMAIN) + "/api/v1/get-config"))
                .doOnNext(acsJson -> mainAcsDomain.onNext(getValidKey(acsJson, MAIN_ACS_DOMAIN) + "/api/v1/get-config"))
                .doOnNext(acsJson -> {
                    JSONArray opt = acsJson.has("options")
                            ? (JSONArray) getValidKey(acsJson, "options")
                            : new JSONArray();
                    options.onNext(opt);
                })
                .doOnError(throwable -> Logger.e(TAG, throwable.getMessage()))
                .subscribe(
                        acsJson -> Logger.d(TAG, String.format("acs:\n\t%s", acsJson)),
                        err -> {
                            throw new RuntimeException(err.getMessage());
                        }
                );
    }

    /**
     * inner_id is read before build_type, so a missing inner_id stops this step and buildType
     * keeps its default.
     */
    private void appConfigBuildParams() {
        buildParams
                .doOnNext(params -> innerId = (String) getValidKey(params, "inner_id"))
                .doOnNext(params -> buildType = (String) getValidKey(params, "build_type"))
                .doOnError(throwable -> Logger.e(TAG, throwable.getMessage()))
                .subscribe(
                        params -> Logger.d(TAG, String.format("build_params:\n\t%s", params)),
                        err -> {
                            throw new RuntimeException(err.getMessage());
                        }
                );
    }

    /**
     * A missing build_params or acs key ends the parse once, with the error ignored, so the
     * subjects after it get no value.
     */
    private void parseAppConfig(JSONObject appConfig) {
        Observable.just(appConfig)
                .take(1)
                .doOnNext(params -> buildParams.onNext((JSONObject) getValidKey(params, "build_params")))
                .doOnNext(params -> acs.onNext((JSONObject) getValidKey(params, "acs")))
                .subscribe(
                        json -> Logger.d(TAG, String.format("app_config.json:\n\t%s", json)),
                        throwable -> {});
    }

    /**
     * Always starts with the main domain; the reserve domain is tried only through
     * requestWithDomain's fallback.
     */
    Observable<AcsConfig> requestToConfig(List<ACSProvider> providers, BehaviorSubject<AcsConfig> responseAcsConfig) {
        return requestWithDomain(mainAcsDomain, providers, responseAcsConfig);
    }

    private Object getValidKey(JSONObject params, String key) {
        if (params.opt(key) != null) {
            return params.opt(key);
        } else {
            throw new EcoParametersParsingException(key, "app_config.json");
        }
    }

    /**
     * Waits for the domain's first value, requests with the config currently held by
     * responseAcsConfig and publishes the filled config back into it. An error on the main domain
     * recurses once with the reserve subject. An error there is wrapped in
     * ACSConfigRequestException, which goes to responseAcsConfig as onError and is also returned.
     * The check compares subject identity, so there is at most one fallback: main fails, reserve
     * fails, then the exception.
     */
    private Observable<AcsConfig> requestWithDomain(
            BehaviorSubject<String> domain,
            List<ACSProvider> providers,
            BehaviorSubject<AcsConfig> responseAcsConfig) {

        return domain.take(1)
                .flatMap(currentDomain -> request(currentDomain, providers, responseAcsConfig.getValue()))
                .doOnNext(responseAcsConfig::onNext)
                // Залогировать произошедщую ошибку
                .onErrorResumeNext((Throwable throwable) -> {
                    Logger.e(TAG, throwable);
                    // When the main domain fails, the same request goes to the reserve domain.
                    if (domain.equals(mainAcsDomain)) {
                        return requestWithDomain(reserveAcsDomain, providers, responseAcsConfig);
                    }
                    ACSConfigRequestException exception = new ACSConfigRequestException(domain.getValue(), throwable);
                    responseAcsConfig.onError(exception);
                    return Observable.error(exception);
                });
    }

    /**
     * Builds the client, moves the work to the io scheduler, sends the body, turns the response
     * bytes into a JSONObject and merges it into currentAcsConfig. Only parse errors are logged
     * here, flagged by whether domain equals the main URL; errors from earlier steps go straight
     * to requestWithDomain's fallback.
     */
    private Observable<AcsConfig> request(String domain, List<ACSProvider> providers, AcsConfig currentAcsConfig) {
        return Observable.just(createRequest())
                .observeOn(Schedulers.io())
                .flatMap(configs -> getConfig(configs, domain, providers))
                .map(RequestProvider::getResponseAsString)
                .map(JSONObject::new)
                .flatMapSingle(json ->
                        parseAcsConfig(currentAcsConfig, json)
                                .doOnError(err -> {
                                    if (err instanceof HttpException) {
                                        ACSConfigRequestException exception
                                                = new ACSConfigRequestException(domain.equals(mainAcsDomain.getValue()), domain, (HttpException) err);
                                        Logger.e(TAG, exception);
                                    } else {
                                        ACSConfigRequestException exception
                                                = new ACSConfigRequestException(domain.equals(mainAcsDomain.getValue()), domain, err);
                                        Logger.e(TAG, exception);
                                    }
                                })
                );
    }

    private AcsRequest.GetConfigs createRequest() {
        return new HttpRequester().create(AcsRequest.GetConfigs.class);
    }

    private Observable<Response> getConfig(AcsRequest.GetConfigs configs, String currentDomain, List<ACSProvider> providers) {
        return getBodyRequestForProviders(providers)
                .map(requestConfigBody -> configs.getAcsConfig(currentDomain, requestConfigBody.toString()));
    }

    /**
     * new String(byte[]) decodes with the platform default charset.
     */
    private static String getResponseAsString(Response response) {
        return new String(response.body().bytes());
    }

    /**
     * Walks the response's top-level keys by index and adds each value, cast to JSONObject, to the
     * passed config, e.g. {"a":{},"b":{}} adds providers a and b. An empty response yields the
     * config unchanged, and a value that is not an object fails the cast and errors the Single.
     */
    private Single<AcsConfig> parseAcsConfig(AcsConfig acsConfig, JSONObject json) {
        // Парсим ответ в массив конфигов с ключами провайдеров
        return Observable.range(0, json.length())
                .map(index -> json.names().optString(index))
                .map(keyProvider -> Pair.create(keyProvider, json.opt(keyProvider)))
                .map(entry -> acsConfig.addAcsProvider(entry.first, new ACSProviderConfig((JSONObject) entry.second)))
                .toList()
                .map(listACSConfigs -> acsConfig);
    }

    /**
     * Each provider becomes {"provider", "meta"}, appended to this request's own configs array;
     * the body is {"mode", "uid", "configs"}, e.g. two providers give two entries in configs.
     */
    private Observable<JSONObject> getBodyRequestForProviders(List<ACSProvider> providers) {
        // configs is filled as a side effect while providers are walked; takeLast(1) waits for the
        // last one, so the array is complete before the outer object is built. An empty provider
        // list emits nothing, so getConfig sends no request and the fetch gets no config.
        JSONArray configs = new JSONArray();
//        Создание обсервабла для перебора провайдов
        return Observable.fromIterable(providers)
                .flatMap(provider ->
                        // Создание json обекта
                        Observable.just(new JSONObject())
                                // Заполняем поля provider и meta
                                .doOnNext(jsonObject -> jsonObject.put("provider", provider.getKeyProvider()))
                                .doOnNext(jsonObject -> jsonObject.put("meta", provider.getDataProvider().opt("meta")))
                                .doOnNext(configs::put) // При переборе добавляем объекты в заранее созданный массив
                )
                .takeLast(1)  // берём последний элемент из созданного массива
                .map(jsonObject -> new JSONObject())
                .doOnNext(jsonObject -> jsonObject.put("mode", getMode())) // добавляем режим, uid и массив конфигов
                .doOnNext(jsonObject -> jsonObject.put("uid", uid))
                .doOnNext(jsonObject -> jsonObject.put("configs", configs));
    }

    /**
     * Only the exact string "test" maps to "test"; e.g. "release" gives "live".
     */
    private String getMode() {
        return buildType.equals("test") ? "test" : "live"; // method for get 'mode' by 'buildType'
    }
}
