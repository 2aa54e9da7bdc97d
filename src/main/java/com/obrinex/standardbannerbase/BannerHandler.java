/*
 * Banner ad handler: setOptions fills the request's options map with banner and device settings,
 * generateAdContent prepares the banner view on the main thread through the SubstrateGenerator
 * singleton, and awaitForPolicy forwards a value on the computation scheduler. The inherited
 * activity subject supplies the current Activity both when the view option is built and when the
 * view is prepared. Each prepared generator is noted in a static weak map whose size is logged.
 */
package com.obrinex.standardbannerbase;

import android.app.Activity;

import com.obrinex.adfactory.AdHandler;
import com.obrinex.adfactory.base.IBaseEntity;
import com.obrinex.adfactory.options.AdOptionsCluster;
import com.obrinex.rxbase.Rx;
import com.obrinex.standardbannerbase.base.BannerBaseEntity;
import com.obrinex.standardbannerbase.options.BannerOptions;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public class BannerHandler extends AdHandler {
    private static final String TAG = "eco-standard-base-factory-handler";
    /**
     * Keys are held weakly, so an entry disappears once its key is reachable only from this map;
     * only the map's size is read here.
     */
    static final WeakHashMap<Object, String> references = new WeakHashMap<>();
    private boolean isFirstStart = true;

    private final int bannerWidthPixel;
    private final int bannerHeightPixel;
    private final boolean isStandard;

    BannerHandler(final BehaviorSubject<Activity> activity,
                  final int width,
                  final int height,
                  final boolean isStandard) {
        super(activity);

        this.bannerWidthPixel = width;
        this.bannerHeightPixel = height;
        this.isStandard = isStandard;
    }

    /**
     * Collects the banner fields plus this handler's fixed width, height and standard flag into a
     * new map, and hands it to setOptionsItemToConfig under ad_options together with rootMap,
     * which is then returned for the next step.
     */
    private Map<String, Object> setAdOptions(final BannerBaseEntity bannerEntity,
                                             final Map<String, Object> rootMap,
                                             final String behaviour) {

        final Map<String, Object> map = new HashMap<>();
        map.put("banner_id", bannerEntity.getBannerId());
        map.put("type", bannerEntity.getType());
        map.put("smartads_behaviour", behaviour);
        map.put("view", bannerEntity.getView(this.activity.getValue()));
        map.put("height", this.bannerHeightPixel);
        map.put("width", this.bannerWidthPixel);
        map.put("isStandard", this.isStandard);
        map.put("isAutoRefresh", bannerEntity.isAutoRefresh());
        map.put("promo_id", bannerEntity.getPromoId());
        map.put("sdk", bannerEntity.getSdkName());
        map.put("click_handler", bannerEntity.getClickHandler());

        setOptionsItemToConfig("ad_options", map, rootMap);
        return rootMap;
    }

    private Map<String, Object> setDeviceOptions(final Map<String, Object> map) {
        final Map<String, Object> deviceMap = new HashMap<>();
        // The two-letter ISO language code, for example "en" or "es".
        deviceMap.put("locale", Locale.getDefault().getLanguage().toLowerCase());

        setOptionsItemToConfig("device_options", deviceMap, map);
        return map;
    }

    @Override
    protected Observable<Map<String, Object>> setOptions(final IBaseEntity entity, final Map map, final String behaviour) {
        // The cast runs before the stream is built, so an entity of another type throws
        // ClassCastException directly to the caller.
        final BannerBaseEntity bannerEntity = (BannerBaseEntity) entity;

        // The top-level map is copied, but the copy is shallow, so the nested options map that the
        // later steps fill is the caller's own object; if that key is missing, the first map step
        // returns null, which RxJava turns into an error emission.
        return Observable.just(new HashMap(map))
                .map(rootMap -> (HashMap<String, Object>)rootMap.get("options"))
                .map(rootMap -> this.setAdOptions(bannerEntity, rootMap, behaviour))
                .map(rootMap -> this.setDeviceOptions(rootMap));
    }

    @Override
    protected Observable<AdOptionsCluster> generateAdContent(final AdOptionsCluster options) {
        // Casting and prepareView run on the main thread with the current Activity. A cluster that
        // is not a BannerOptions fails the cast and reaches doOnError, which publishes
        // fail_show_banner and logs before the error continues downstream. On success the stream
        // emits the same options object it received.
        return Observable.just(options)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(c -> {
                    final BannerOptions bannerOptions = (BannerOptions) c;
                    SubstrateGenerator.getInstance().prepareView(this.activity.getValue(), bannerOptions);
                })
                .map(c -> SubstrateGenerator.getInstance())
                .doOnError(err -> {
                    Rx.publish("fail_show_banner", TAG);
                    Logger.e(TAG, "standard banner error", err);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(c -> Logger.d(TAG, "current thread:" + Thread.currentThread().getName()))
                .doOnNext(c -> {
                    final WeakReference<SubstrateGenerator> ref = new WeakReference<>(c);
                    references.put(ref, "hello");
                })
                .doOnNext(c -> {
                    Logger.d(TAG, "references:" + references.size());
                })
                .map(c -> options);
    }

    @Override
    protected <T> Observable<T> awaitForPolicy(final T upstream) {
        // Emits the upstream value unchanged, delivered on the computation scheduler, and logs it
        // both on entry and on arrival.
        Logger.v(TAG(), "awaitForPolicy_in->" + upstream);
        return Observable.just(upstream)
                .observeOn(Schedulers.computation())
                .defaultIfEmpty(upstream)
                .doOnNext(event -> Logger.v(TAG(), "awaitForPolicy_out->" + event));
    }

    @Override
    protected String TAG() {
        return TAG;
    }
}
