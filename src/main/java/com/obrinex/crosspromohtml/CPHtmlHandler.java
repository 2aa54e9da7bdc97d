/*
 * Builds the options map for a full-screen HTML cross-promo from an ad entity and its raw
 * settings, then launches the activity that shows it. setOptions fills the nested "options" map in
 * a fixed chain: offer, ad, device and orientation entries. generateAdContent passes the options
 * cluster to CPHtmlActivity through a static setter, then starts it with an Intent. Both the
 * Intent and the current activity come from the shared activity subject, so an activity must have
 * been emitted before content is shown.
 */
package com.obrinex.crosspromohtml;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.obrinex.adfactory.AdHandler;
import com.obrinex.adfactory.base.IBaseEntity;
import com.obrinex.adfactory.options.AdOptionsCluster;
import com.obrinex.crosspromohtml.options.CPHtmlOptionsCluster;
import com.obrinex.rxbase.Rx;
import com.obrinex.utils.DictionaryUtils;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class CPHtmlHandler extends AdHandler {

    private static String TAG = "eco-cp-html-handler";
    private Intent intent;

    public CPHtmlHandler(BehaviorSubject<Activity> activity) {
        // A BehaviorSubject replays its latest activity, so the Intent is built at once if one
        // exists. Each later activity rebuilds it.
        super(activity);
        this.activity.map(this::createIntent)
                .doOnNext(intent -> intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
                .doOnNext(intent -> this.intent = intent).subscribe();
    }


    @Override
    protected Observable<Map<String, Object>> setOptions(IBaseEntity entity, Map map, String behaviorVersion) {
        CPHtmlEntity csEntity = (CPHtmlEntity)entity;
        // The outer map is copied but the nested "options" map is not, so each step changes the
        // caller's map in place; a new empty map is used when "options" is absent. setAdOptions
        // must follow setOffer because it serialises the map as it stands.
        return Observable.just(new HashMap(map))
                .map(dic -> dic.get("options") == null ? new HashMap() : (HashMap) dic.get("options"))
                .map(options -> setOffer(csEntity, options))
                .map(options -> setAdOptions(csEntity, options, behaviorVersion))
                .map(options -> setDeviceOptions(options))
                .map(options -> setOrientation(csEntity, options));
    }

    private Map<String, Object> setOrientation(CPHtmlEntity csEntity, Map<String, Object> options) {
        options.put("orientation", csEntity.getOrientation());
        return options;
    }

    @Override
    protected Observable<AdOptionsCluster> generateAdContent(AdOptionsCluster optionsCluster) {
        // Options are published before the main-thread hop so the activity can read them on start.
        // doOnError only reports "fail_show_offer"; the error still reaches the subscriber.
        return Observable.just(optionsCluster)
                .doOnNext(value -> CPHtmlActivity.setCPFSOptions((CPHtmlOptionsCluster) value))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(value -> Logger.d(TAG, "main thread" + Thread.currentThread().getName()))
                .doOnNext(value -> activity.getValue().startActivity(intent))
                .doOnError(throwable -> Rx.publish("fail_show_offer", TAG))
                .map(value -> optionsCluster);
    }

    private Map<String, Object> setAdOptions(CPHtmlEntity csEntity, Map<String, Object> config,
                                             String behaviorVersion) {
        Map<String, Object> adOptions = new HashMap<>();
        adOptions.put("banner_id", csEntity.getBannerId());
        adOptions.put("type", csEntity.getType());
        adOptions.put("smartads_behaviour", behaviorVersion);
        // This snapshot holds offer_options and any incoming keys, but not ad_options,
        // device_options or orientation, which are added later. On a JSON failure the "config"
        // entry is simply left out.
        try {
            adOptions.put("config", DictionaryUtils.toJSONObject(config).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setOptionsItemToConfig("ad_options", adOptions, config);
        return config;
    }

    private Map<String, Object> setOffer(CPHtmlEntity csEntity, Map<String, Object> options) {
        Map<String, Object> offerOptions = new HashMap<>();
        offerOptions.put("banner_id", csEntity.getBannerId());
        offerOptions.put("type", csEntity.getType());
        offerOptions.put("file_url", csEntity.getHtmlFileUrl());
        setOptionsItemToConfig("offer_options", offerOptions, options);
        return options;
    }

    private Map<String, Object> setDeviceOptions(Map<String, Object> options) {
        Map<String, Object> deviceInfo = new HashMap<>();
        deviceInfo.put("locale", Locale.getDefault().getLanguage().toLowerCase());
        deviceInfo.put("region", getRegion());
        setOptionsItemToConfig("device_options", deviceInfo, options);
        return options;
    }

    private String getRegion() {
        try {
            // Any failure, such as no current activity or no telephony service, falls through to
            // the locale country. Example: ISO "US" gives "us"; an empty ISO with default country
            // "DE" gives "de".
            String networkCountry = ((TelephonyManager) activity.getValue().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso().toLowerCase();
            if (!networkCountry.isEmpty()) {
                return networkCountry;
            }
        } catch (Exception ignored) {
        }

        return Locale.getDefault().getCountry().toLowerCase();
    }

    private Intent createIntent(Activity activity) {
        return new Intent(activity, CPHtmlActivity.class);
    }

}
