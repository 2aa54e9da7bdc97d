/*
 * Ad handler for internal cross-promo ads. setOptions takes the "options" submap of the incoming
 * map and stores "offer_options" and "ad_options" entries in it with the entity's banner id and
 * type; the ad options also carry the behaviour version. generateAdContent publishes item_shown
 * with analytics data and arms a one-shot close_internal listener that later publishes item_closed
 * with the same data. The cluster itself is returned unchanged. awaitForPolicy does not wait on
 * anything: it re-emits its input on the computation scheduler.
 */
package com.obrinex.internalfs;

import android.app.Activity;

import com.obrinex.adfactory.AdHandler;
import com.obrinex.adfactory.base.IBaseEntity;
import com.obrinex.adfactory.options.AdOptionsCluster;
import com.obrinex.internalfs.options.InternalAdOptions;
import com.obrinex.internalfs.options.InternalOptionsCluster;
import com.obrinex.rxbase.Rx;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.HashMap;
import java.util.Map;

public class InternalFSHandler extends AdHandler {
    private static String TAG = "eco-internal-factory-handler";

    public InternalFSHandler(BehaviorSubject<Activity> activities) {
        super(activities);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Observable<Map<String, Object>> setOptions(IBaseEntity baseEntity, Map adOptions, String behaviorVersion) {
        InternalEntity entity = ((InternalEntity) baseEntity);
        // The outer map is copied, and a missing "options" entry yields a fresh empty map, so the
        // later steps always receive a map.
        return Observable.just(new HashMap<>(adOptions))
                .map(opt -> (Map<String, Object>) (opt.get("options") == null ? new HashMap<>() : opt.get("options")))
                .map(options -> setOffer(entity, options))
                .map(options -> setAdOptions(entity, options, behaviorVersion));
    }

    @Override
    protected Observable<AdOptionsCluster> generateAdContent(AdOptionsCluster options) {
        InternalAdOptions adOptions = ((InternalOptionsCluster) options).getInternalAdOptions();
        Map<String, String> map = analyticData(adOptions);
        Rx.publish("item_shown", TAG(),
                "banner_id", adOptions.getBannerId(),
                "type", adOptions.getType(),
                "ad_kind", adOptions.getAdKind(),
                "analytic_data", map);
        // Each call adds its own listener, which ends after the first close_internal event; the
        // shown and closed events therefore pair up once per display.
        Rx.subscribeOnComputation("close_internal")
                .take(1).doOnNext(
                o -> Rx.publish("item_closed", TAG(),
                        "banner_id", adOptions.getBannerId(),
                        "type", adOptions.getType(),
                        "ad_kind", adOptions.getAdKind(),
                        "analytic_data", map))
                .subscribe();
        return Observable.just(options);
    }
    private Map<String, Object> setAdOptions(InternalEntity entity, Map<String, Object> options, String behaviorVersion) {

        Map<String, Object> data = new HashMap<>();
        data.put("banner_id", entity.getBannerId());
        data.put("type", entity.getType());
        // The value passed in as the behaviour version is stored under "smartads_behaviour".
        data.put("smartads_behaviour", behaviorVersion);
        setOptionsItemToConfig("ad_options", data, options);

        return options;
    }

    private Map<String, Object> setOffer(InternalEntity entity, Map<String, Object> options) {

        Map<String, Object> data = new HashMap<>();
        data.put("banner_id", entity.getBannerId());
        data.put("type", entity.getType());
        setOptionsItemToConfig("offer_options", data, options);
        return options;
    }
    private Map<String, String> analyticData(InternalAdOptions options){
        Map<String, String> data = new HashMap<>();
        data.put("ad_type", options.getType());
        // The network and promo id are fixed for every internal ad; only the type and behaviour
        // version vary.
        data.put("ad_net", "cross_promo");
        data.put("promo_id", "internal");
        data.put("smartads_behaviour", options.getBehaviorVersion());
        return data;
    }

    @Override
    protected <T> Observable<T> awaitForPolicy(T opt) {
        Logger.v(TAG(), "awaitForPolicy_in->" + opt);
        // Observable.just always emits its value, so defaultIfEmpty never takes effect; the only
        // change is the switch to the computation thread.
        return Observable.just(opt).observeOn(Schedulers.computation())
                .defaultIfEmpty(opt)
                .doOnNext(b -> Logger.v(TAG(), "awaitForPolicy_out->" + b));
    }

    @Override
    protected String TAG() {
        return TAG;
    }
}
