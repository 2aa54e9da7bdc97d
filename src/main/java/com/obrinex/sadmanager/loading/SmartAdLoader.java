/*
 * Turns parsed smart-ad items into load requests and tracks which priority items have finished
 * loading. makeLoadingQueue builds a queue of ids and types from a flow, the standard banners and
 * a banner space. Types in that queue are expanded to their banner ids, and each item's map is
 * pushed onto the shared load subject. Engine-specific loaders pick up their requests through
 * load(type, engine) and report back through notifyLoaded or notifyError. priorityLoad and
 * priorityError read those reports against the ids registered by makePriorityLoadingQueue. All
 * subjects and the unloaded list are static, so every instance and every caller shares them.
 */
package com.obrinex.sadmanager.loading;

import com.obrinex.sadmanager.smartads.SmartAds;
import com.obrinex.sadmanager.smartadsbehavior.bannerSpace.BannerSpace;
import com.obrinex.sadmanager.smartadsbehavior.flow.Flow;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.observables.GroupedObservable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Отвечает за загрузку всего, что указано в SmartAdsItem
 * {@link com.obrinex.sadmanager.smartads.SmartAds}
 */
public class SmartAdLoader {

    /**
     * Static fields are initialised before any instance exists, so STATIC_TAG is already set here;
     * the hash code lets log lines from separate loaders be told apart.
     */
    private final String TAG = STATIC_TAG + "[" + hashCode() + "]";
    private final SmartAds smartAds;

    private static final String STATIC_TAG = "eco-smartads-queue";

    /**
     * BehaviorSubject replays only its latest value, so a loader that subscribes after several
     * initLoad calls receives just the most recent request, plus all later ones.
     */
    private static final BehaviorSubject<Map<String, Object>> load = BehaviorSubject.create();
    private static final BehaviorSubject<Map<String, Object>> loaded = BehaviorSubject.create();
    private static final BehaviorSubject<String> loadedFail = BehaviorSubject.create();

    /**
     * Holds the ids of priority items that have not yet been reported as loaded.
     * makePriorityLoadingQueue adds to it and priorityLoaded removes from it on the io scheduler,
     * so it has to be a synchronized list.
     */
    private static final List<String> unloadedItem = Collections.synchronizedList(new ArrayList<>());

    /**
     * Emits true only at the moment a loaded report removes an id and leaves the list empty;
     * loaded reports for ids outside the list emit nothing.
     */
    public static Observable<Boolean> priorityLoad() {
        Logger.v(STATIC_TAG, "unloadedItem -> " + unloadedItem);
        return SmartAdLoader
                .priorityLoaded(unloadedItem)
                .map(o -> unloadedItem.isEmpty())
                .doOnNext(v -> Logger.v(STATIC_TAG, "unloadedItem.isEmpty() -> "+v))
                .filter(b -> b);
    }

    public static void notifyLoaded(Map<String, Object> bannerInfo) {
        loaded.onNext(bannerInfo);
    }

    public static void notifyLoaded(String bannerId, String bannerType, String bannerKind) {
        Logger.v(STATIC_TAG, String.format("notifyLoaded(%s,%s,%s)", bannerId, bannerType, bannerKind));
        Map<String, Object> bannerInfo = new HashMap<String, Object>() {{
            put("banner_id", bannerId);
            put("type", bannerType);
            put("ad_kind", bannerKind);
        }};
        loaded.onNext(bannerInfo);
    }

    public static void notifyError(String bannerId) {
        Logger.v(STATIC_TAG, String.format("notifyError(%s)", bannerId));
        loadedFail.onNext(bannerId);
    }

    /**
     * SmartAds rejects items without "type" or "engine" keys, so these lookups find a key on every
     * item published by initLoad.
     */
    public static Observable<Map<String, Object>> load(String bannerType, String bannerEngine) {
        return load
                .filter(bannerItem -> bannerItem.get("type").equals(bannerType))
                .filter(bannerItem -> bannerItem.get("engine").equals(bannerEngine));
    }

    public static Observable<Map<String, Object>> loaded() {
        // Loaded reports are delivered on the io scheduler, so operators chained after this call
        // run off the thread that called notifyLoaded.
        return loaded.observeOn(Schedulers.io());
    }

    /**
     * Each matching id is removed as it is seen, so a second report for the same id passes the
     * filter no more.
     */
    private static Observable<Map<String, Object>> priorityLoaded(List<String> priorityIdList) {
        return SmartAdLoader
                .loaded()
                .doOnNext(a -> Logger.d(STATIC_TAG, "loadedHandle(" + a.get("banner_id") + ")"))
                .filter(bannerItem -> priorityIdList.contains(bannerItem.get("banner_id")))
                .doOnNext(bannerItem -> priorityIdList.remove(bannerItem.get("banner_id")));
    }

    /**
     * Failed ids are not removed from unloadedItem, so once any priority item fails, priorityLoad
     * cannot reach an empty list through that id.
     */
    public static Observable<String> priorityError() {
        return loadedFail
                .filter(unloadedItem::contains);
    }

    public SmartAdLoader(SmartAds smartAds) {
        Logger.v(TAG, toString() + "(" + smartAds + ")");
        this.smartAds = smartAds;
    }

    /**
     * zipWith pairs the first flow queue with the first banner-space queue, and take(1) stops
     * after that pair, so later queue updates do not reload anything. The combined order is flow
     * items, then standard banner ids, then banner-space items.
     */
    public void makeLoadingQueue(Flow flow, BannerSpace bannerSpace) {
        final Map<String, Map<String, Object>> smartAdItems = smartAds.getSmartAdItems();
        final Map<String, String> idWithType = smartAds.getIdWithType();
        final List<String> standardBannersId = smartAds.getStandardBannersId();

        flow.getFlowQueue()
                .map(flowItems -> addStandardItem(flowItems, standardBannersId))
                .zipWith(bannerSpace.getAllItems(),
                        (flowQueueItems, bannerSpaceQueueItems) -> {
                            flowQueueItems.addAll(bannerSpaceQueueItems);
                            return flowQueueItems;
                        })
                .observeOn(Schedulers.io())
                .take(1)
                .doOnNext(strings -> loadSmartAdsItems(strings, idWithType, smartAdItems))
                .subscribe();
    }

    /**
     * Appends to the flow's own list in place rather than to a copy.
     */
    private List<String> addStandardItem(List<String> flowItems, List<String> standardBannersId) {
        flowItems.addAll(standardBannersId);
        return flowItems;
    }

    /**
     * An item is selected when its id or its type is in priorityList; for example ["interstitial"]
     * selects every item of that type. The else-if keeps an item that matches both ways from being
     * added and published twice.
     */
    public void makePriorityLoadingQueue(List<String> priorityList) {
        for (Map.Entry<String, Map<String, Object>> smartAdsItem : smartAds.getSmartAdItems().entrySet()) {
            if (priorityList.contains(smartAdsItem.getKey())) {
                unloadedItem.add(smartAdsItem.getKey());
                initLoad(smartAdsItem.getValue(), true);
            } else if (priorityList.contains(smartAdsItem.getValue().get("type"))) {
                unloadedItem.add(smartAdsItem.getKey());
                initLoad(smartAdsItem.getValue(), true);
            }
        }
    }

    /**
     * The first distinct drops repeated entries; the second drops ids reached twice. For example,
     * the queue ["a", "banner"], where "a" has type "banner", expands to a, a, and only one "a"
     * gets loaded.
     */
    private void loadSmartAdsItems(List<String> queue, Map<String, String> idWithType,
                                   Map<String, Map<String, Object>> smartAdsItems) {
        Logger.v(TAG, "queue" + queue);
        Observable.fromIterable(queue)
                .distinct()
                .flatMap(bannerId -> getItems(bannerId, idWithType))
                .distinct()
                .flatMap(bannerId -> loadSmartAdsItem(bannerId, smartAdsItems))
                .subscribe(
                        o -> {
                        },
                        e -> Logger.e(TAG, e.getMessage())
                );
    }

    /**
     * getItems only yields keys of idWithType, which SmartAds fills together with smartAdItems, so
     * the lookup finds an item for each id it receives.
     */
    private Observable<Map<String, Object>> loadSmartAdsItem(String bannerId,
                                                             Map<String, Map<String, Object>> smartAdsItems) {
        return Observable.just(smartAdsItems.get(bannerId))
                .doOnNext(bannerDataItems -> initLoad(bannerDataItems, false));
    }

    /**
     * A value that is a known banner id passes through unchanged; any other value is treated as a
     * type and expanded to every id of that type, and an unknown value yields nothing.
     */
    private Observable<String> getItems(String baseId, Map<String, String> idWithType) {
        return Observable.just(baseId)
                .concatMap(value -> {
                    if (idWithType.containsKey(value)) {
                        return Observable.just(value);
                    } else {
                        return getIdByType(value, idWithType);
                    }
                });
    }

    /**
     * groupBy keys each entry by its id when the type matches and by "" otherwise. Each distinct
     * key forms one group, so mapping groups to keys gives each matching id once, and the filter
     * drops the single "" key.
     */
    private Observable<String> getIdByType(final String value, Map<String, String> idWithTypes) {
        return Observable.fromIterable(idWithTypes.entrySet())
                .groupBy(idWithType -> {
                    if (idWithType.getValue().equals(value)) {
                        return idWithType.getKey();
                    } else return "";
                })
                .map(GroupedObservable::getKey)
                .filter(key -> !key.isEmpty());
    }

    /**
     * The priority flag only changes the log line; both paths publish the same item map on the
     * load subject.
     */
    private void initLoad(Map<String, Object> data, boolean isHighPriority) {
        String bannerId = (String) data.get("banner_id");
        String bannerType = (String) data.get("type");
        String bannerEngine = (String) data.get("engine");
        String priority = isHighPriority ? "priority" : "non_priority";
        Logger.d(TAG, "initLoad[ " + bannerId + " : " + priority + ":" + bannerType + "," + bannerEngine);
        load.onNext(data);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + hashCode();
    }
}
