/*
 * Turns a loaded FSEntity and the client's options into the settings map for the offer screen,
 * then starts that screen. setOptions runs a fixed chain of steps, each adding one named group to
 * the same map: offer location, ad identity, purchase state and extras, preference extras, device
 * locale and region, and orientation. generateAdContent hands the parsed cluster to OfferActivity
 * through a static setter before starting it on the main thread, so the activity's options are set
 * first. The purchase and preference managers are the getInstance objects that CPFSManager passes
 * in.
 */
package com.obrinex.crosspromofs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.obrinex.adfactory.AdHandler;
import com.obrinex.adfactory.LegacyPurchaseManager;
import com.obrinex.adfactory.NewPurchaseManager;
import com.obrinex.adfactory.PreferenceStorageManager;
import com.obrinex.adfactory.base.IBaseEntity;
import com.obrinex.adfactory.options.AdOptionsCluster;
import com.obrinex.crosspromofs.options.CPFSOptionsCluster;
import com.obrinex.rxbase.Rx;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FSOfferHandler extends AdHandler {
    private final static String TAG = "eco-cpfs-handler";
    NewPurchaseManager newPurchaseManager;
    LegacyPurchaseManager legacyPurchaseManager;
    PreferenceStorageManager preferenceStorageManager;

    public FSOfferHandler(BehaviorSubject<Activity> activity, LegacyPurchaseManager legacyPurchaseManager, NewPurchaseManager newPurchaseManager, PreferenceStorageManager preferenceStorageManager) {
        super(activity);
        this.newPurchaseManager = newPurchaseManager;
        this.legacyPurchaseManager = legacyPurchaseManager;
        this.preferenceStorageManager = preferenceStorageManager;
    }

    @Override
    protected Observable<Map<String, Object>> setOptions(IBaseEntity entity, Map clientOptions,
                                                         String smartAdsBehaviour) {
        // The cast expects entities built by CPFSManager.getEntity; any other type throws
        // ClassCastException.
        FSEntity fsEntity = (FSEntity) entity;
        // Only the outer map is copied, so an existing "options" map is the caller's own object,
        // and setOrientation puts into it directly. With no "options" key, a new empty map is used
        // instead. Every step returns that same map.
        return Observable.just(new HashMap(clientOptions))
                .map(map -> map.get("options") == null ? new HashMap<String, Object>() : (Map<String, Object>) map.get("options"))
                .map(map -> setOffer(fsEntity, map))
                .map(map -> setAdOptions(fsEntity, map, smartAdsBehaviour))
                .map(map -> setPurchase(map))
                .map(map -> setPurchaseExtras(map))
                .map(map -> setPreferenceExtras(map))
                .map(map -> setDeviceOptions(map))
                .map(map -> setOrientation(fsEntity, map));
    }

    private Map<String, Object> setOrientation(FSEntity entity, Map<String, Object> options) {
        options.put("orientation", entity.getOrientation());
        return options;
    }

    @Override
    protected Observable<AdOptionsCluster> generateAdContent(AdOptionsCluster options) {
        // The cluster is stored before the intent is built and started. Only failures before the
        // observeOn switch publish fail_show_offer; an error from startActivity on the main thread
        // does not. On success the stream emits the original options.
        return Observable.just(options)
                .doOnNext((option) -> OfferActivity.setCPFSOptions((CPFSOptionsCluster) option))
                .map((option) -> createIntent((CPFSOptionsCluster) options))
                .doOnError(throwable -> Rx.publish("fail_show_offer", TAG))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(intent -> Logger.d(TAG, "main thread" + Thread.currentThread().getName()))
                .doOnNext(intent -> activity.getValue().startActivity(intent))
                        .map(intent -> options);
    }

    private Map<String, Object> setAdOptions(FSEntity entity,
                                             Map<String, Object> options, String behaviour) {
        // Records the banner id, the type and the smart-ads behaviour string given to setOptions.
        Map<String, Object> adOptions = new HashMap<>();
        adOptions.put("banner_id", entity.getBannerId());
        adOptions.put("type", entity.getType());
        adOptions.put("smartads_behaviour", behaviour);
        setOptionsItemToConfig("ad_options", adOptions, options);
        return options;
    }

    private Map<String, Object> setOffer(FSEntity entity,
                                         Map<String, Object> options) {
        Map<String, Object> offersOption = new HashMap<>();
        offersOption.put("banner_id", entity.getBannerId());
        offersOption.put("type", entity.getType());
        offersOption.put("offer_path", entity.getHtmlFilePath());
        setOptionsItemToConfig("offer_options", offersOption, options);
        return options;
    }

    protected Map<String, Object> setPurchase(Map<String, Object> options) {
        Map<String, Object> purchaseOption = new HashMap<>();
        // The in-app and subscription lists come from the legacy manager only.
        purchaseOption.put("inapps", legacyPurchaseManager.getInapps());
        purchaseOption.put("subscriptions", legacyPurchaseManager.getSubscriptions());
        setOptionsItemToConfig("purchase_options", purchaseOption, options);
        return options;
    }

    protected Map<String, Object> setDeviceOptions(Map<String, Object> options) {
        Map<String, Object> deviceOption = new HashMap<>();
        // Only the language is used, such as "en", not the full locale tag.
        deviceOption.put("locale", Locale.getDefault().getLanguage().toLowerCase());
        deviceOption.put("region", getRegion());
        setOptionsItemToConfig("device_options", deviceOption, options);
        return options;
    }

    private String getRegion() {
        try {
            // Prefers the network country code, so "US" becomes "us". An empty code, a missing
            // service or any exception falls back to the default locale's country, also in
            // lowercase.
            final TelephonyManager tm = (TelephonyManager)
                    activity.getValue().getSystemService(Context.TELEPHONY_SERVICE);
            String region = tm.getNetworkCountryIso().toLowerCase();
            if (!region.isEmpty()) {
                return region;
            }
        } catch (Exception e) {
        }
        return Locale.getDefault().getCountry().toLowerCase();
    }

    protected Map<String, Object> setPurchaseExtras(Map<String, Object> options) {
        // Puts the legacy manager's update, purchase, restore and failure values next to the new
        // manager's purchase, restore and status values in one group.
        Map<String, Object> extras = new HashMap<>();
        extras.put("inAppDidUpdate", legacyPurchaseManager.getDidUpdateInApps());
        extras.put("subscriptionsDidUpdate", legacyPurchaseManager.getDidUpdateSubscriptions());
        extras.put("inAppPurchaseDidComplete", legacyPurchaseManager.getInAppPurchaseDidComplete());
        extras.put("inAppRestoreDidComplete", legacyPurchaseManager.getInAppRestoreDidComplete());
        extras.put("subscriptionPurchaseDidComplete", legacyPurchaseManager.getSubscriptionPurchaseDidComplete());
        extras.put("subscriptionRestoreDidComplete", legacyPurchaseManager.getSubscriptionRestoreDidComplete());
        extras.put("restoreFailedWithError", legacyPurchaseManager.getRestoreDidFailWithError());
        extras.put("didFailToUpdateInAppsAndSubscriptionsWithError",
                legacyPurchaseManager.getDidFailToUpdateInAppsAndSubscriptionsWithError());
        extras.put("restore_product", newPurchaseManager.getRestore());
        extras.put("purchase_product", newPurchaseManager.getPurchase());
        extras.put("update_purchase_status", newPurchaseManager.getUpdatePurchaseStatus());
        extras.put("update_purchase_product", newPurchaseManager.getUpdatePurchaseProduct());
        extras.put("update_status_did_complete", newPurchaseManager.getUpdateStatusDidComplete());
        extras.put("restore_did_complete", newPurchaseManager.getRestoreDidCompete());
        extras.put("purchase_did_complete", newPurchaseManager.getPurchaseDidComplete());
        setOptionsItemToConfig("purchase_extra_options", extras, options);
        return options;
    }

    protected Map<String, Object> setPreferenceExtras(Map<String, Object> options) {
        Map<String, Object> extras = new HashMap<>();
        extras.put("onCurrentPreferences", preferenceStorageManager.getOnCurrentPreferences());
        extras.put("onPreferenceChange", preferenceStorageManager.getOnPreferenceChange());
        setOptionsItemToConfig("preference_extra_options", extras, options);
        return options;
    }

    private Intent createIntent(CPFSOptionsCluster options) {
        return new Intent(activity.getValue(), OfferActivity.class);
    }
}
