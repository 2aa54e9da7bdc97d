/*
 * Tracks which ad banners have loaded content and decides which banner-space items can be shown.
 * The constructor subscribes to the load stream and records each loaded banner in a shared
 * concurrent map keyed by banner id. Each entry holds the banner's type and one true flag per
 * loaded ad kind. checkReadyContent reads that map: it expands each banner-space item to ready
 * banner ids, merges flow settings into it and stamps an ad_kind from the ready kinds. It then
 * filters the items by ad status, connectivity and kind readiness. dispose ends the subscriptions
 * and empties the map.
 */
package com.obrinex.sadmanager;

import androidx.annotation.NonNull;

import com.obrinex.rxbase.Rx;
import com.obrinex.sadmanager.base.IBannerSpaceContent;
import com.obrinex.sadmanager.base.IContentItem;
import com.obrinex.utils.DictionaryUtils;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentAvailableHandler {

    private static final String TAG = "eco-sad-content-available";
    /**
     * Key is a banner id; the value holds "banner_id", "type" and one Boolean true per loaded ad
     * kind, e.g. {banner_id: b1, type: t, interstitial: true}.
     */
    private final Map<String, Map<String, Object>> readyIdSmartAdWithType = new ConcurrentHashMap<>();
    /**
     * Set to true by the first config-update error or flow emission seen in the constructor.
     */
    private final BehaviorSubject<Boolean> condition = BehaviorSubject.create();

    private final Disposable loadAdDisposable;
    private final Disposable conditionDisposable;
    private final Disposable loadStandardDisposable;

    public ContentAvailableHandler(Observable<Map<String, Object>> loaded, boolean isFirstConfig) {
        // Every loaded map must carry an "ad_kind"; non-standard loads are recorded on the thread
        // that emits them.
        loadAdDisposable =
                loaded
                        .filter(d -> !d.get("ad_kind").equals("standard"))
                        .doOnNext(s -> Logger.d(TAG, "loadAdDisposable(isFirstConfig:" + isFirstConfig + ",[" + s + "]loaded())"))
                        .doOnNext(this::addReadySmartAd)
                        .subscribe();
        // Emits at most once: whichever of a config-update error or a flow item arrives first
        // pushes true into condition, then take(1) ends the subscription.
        conditionDisposable =
                Observable.merge(
                        SadManager.getConfigManager()
                                .flatMap(l -> l.errorUpdateConfig()
                                        .doOnNext(err -> Logger.e(TAG, "loadStandardDisposable:errorUpdateConfig"))),
                        SadManager.getFlow()
                                .flatMap(f -> f.getFlowItem(3)
                                        .doOnNext(item -> Logger.e(TAG, "loadStandardDisposable:currentFlow:" + item))))
                        .doOnNext(s -> condition.onNext(true))
                        .take(1)
                        .subscribe();

        // Standard loads go through the same recording path, but the subscription is made on the
        // computation scheduler.
        loadStandardDisposable =
                loaded
                        .filter(d -> d.get("ad_kind").equals("standard"))
                        .doOnNext(s -> Logger.d(TAG, "loadStandardDisposable(isFirstConfig:" + isFirstConfig + ",[" + s + "]loaded())"))
                        .doOnNext(this::addReadySmartAd)
                        .subscribeOn(Schedulers.computation())
                        .subscribe();
    }

    public void dispose() {
        Logger.v(TAG, toString() + "dispose()");
        loadAdDisposable.dispose();
        conditionDisposable.dispose();
        loadStandardDisposable.dispose();
        // Once the map is cleared, later checkReadyContent calls find no ready banners and emit
        // nothing.
        readyIdSmartAdWithType.clear();
    }

    @NonNull
    public Map<String, Map<String, Object>> getReadyIdSmartAdWithType() {
        // Returns the live map, so callers see later loads and the clear in dispose.
        return readyIdSmartAdWithType;
    }

    private void addReadySmartAd(Map<String, Object> loadedItem) {
        Logger.v(TAG, toString() + ".addReadySmartAd(" + loadedItem + ")");

        String bannerId = (String) loadedItem.get("banner_id");
        String type = (String) loadedItem.get("type");
        String kind = (String) loadedItem.get("ad_kind");

        // Kinds accumulate per banner: loading interstitial and then rewarded for b1 leaves both
        // flags true, while type keeps the latest value.
        Map<String, Object> kinds = readyIdSmartAdWithType.get(bannerId);
        if (kinds == null) {
            kinds = new HashMap<>();
        }
        kinds.put("banner_id", bannerId);
        kinds.put("type", type);
        kinds.put(kind, true);
        readyIdSmartAdWithType.put(bannerId, kinds);
        // Published after every load so listeners can query readiness again.
        Rx.publish("ready_smart_ad_status_changed", TAG);
    }

    private boolean checkAdKindReady(Map<String, Object> kinds, Map<String, Object> arguments) {
        boolean result;
        String kind = (String) arguments.get("ad_kind");
        // standard and native only need the key to be present; other kinds also need a true value.
        // Example: ad_kind rewarded with only interstitial recorded gives false.
        result = kinds.containsKey(kind) && ((kind.equals("standard") || kind.equals("native")) || (Boolean) kinds.get(kind));

        logEvent(TAG, "checkAdKindReady(" + kind + ")->" + result);

        return result;
    }

    private Observable<IContentItem> filterItemByFlow(IContentItem bsContentItem, List<IContentItem> flowContentItems, Boolean forced) {
        // Forced items skip flow matching and get no flow settings.
        if (forced) return Observable.just(bsContentItem);

        return Observable.fromIterable(flowContentItems)
                .filter(cfi ->
                {
                    // Needs a ready-map entry for this item's id, which checkAndGetItemsFromType
                    // provides by cloning with ready ids. A flow item matches on equal id, when
                    // its type equals the banner's ready type, or whenever the banner has standard
                    // content ready.
                    boolean result = (cfi.id().equals(bsContentItem.id())
                            || cfi.type().equals(readyIdSmartAdWithType.get(bsContentItem.id()).get("type"))
                            || Boolean.TRUE.equals(readyIdSmartAdWithType.get(bsContentItem.id()).get("standard")));
                    if (!result) {
                        logEvent(TAG, "item " + bsContentItem + " blocked by Flow");
                    }
                    return result;
                })
                .map(flowItem ->
                        addSettingsFromFlow(bsContentItem, flowItem));
    }

    //Принимаем currentBse со списком айтемов от ContentManager
    //Принимаем флоу --> новые настройки на эти же айтемы (так как приходят так же, как и из конфига, где
    //для каждого айтема могут быть свои)
    //Для каждого айтема мы должны проверить, готов ли его контент
    public Observable<IContentItem> checkReadyContent(IBannerSpaceContent currentBs, @NonNull List<IContentItem> currentFlowItems, String source) {

        Map<String, Object> options = currentBs.settings();
        String TagStack = TAG + "-" + source;
        // forced defaults to false when the banner-space settings lack it.
        Boolean forced = options.containsKey("forced") ? (Boolean) options.get("forced") : false;

        return Observable.just(currentBs.listContentItems())
                .doOnNext(s -> logEvent(TagStack, "checkReadyContent(bse:{" + currentBs.listContentItems() + "},cfi{" + currentFlowItems + "}"))
                .flatMap(Observable::fromIterable)
                .concatMap(this::checkAndGetItemsFromType)
                .flatMap(cs -> filterItemByFlow(cs, currentFlowItems, forced))
                .doOnNext(c -> addKindsToOptions(readyIdSmartAdWithType.get(c.id()), c.arguments()))
                .filter(v -> {
                    boolean result = isAllowed(v.arguments());
                    if (!result) logEvent(TagStack, "blocked by isAllowed");
                    return result;
                })
                .filter(v -> {
                    boolean result = isInternetAllowed(v.arguments());
                    if (!result) logEvent(TagStack, "blocked by isInternetAllowed");
                    return result;
                })
                .filter(i -> {
                    boolean result = checkAdKindReady(readyIdSmartAdWithType.get(i.id()), i.arguments());
                    if (!result) logEvent(TagStack, "blocked by checkAdKindReady");
                    return result;
                });

    }

    private IContentItem addSettingsFromFlow(IContentItem bsContentItem, IContentItem flowItem) {

        Map<String, Object> flowArguments = flowItem.arguments();
        Map<String, Object> commonArg = new HashMap<>();

        //id и type только в конфиге, но это переданный из источника id
        flowArguments.remove("id");
        // Dropping id and type keeps the flow from adding them to the banner-space arguments.
        flowArguments.remove("type");
        try {
            // On a JSON error commonArg stays empty and the item keeps its own arguments
            // unchanged.
            commonArg = unionArguments(flowArguments, bsContentItem.arguments());
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(TAG, "error union flow and bs arguments " + e.getMessage());
        }
        bsContentItem.arguments().putAll(commonArg);

        return bsContentItem;
    }

    /**
     * Banner-space values win on conflicts: flow keys are added only when missing, and an
     * "options" key present on both sides is merged one level deep. Example: flow {a:1,
     * options:{x:1, y:2}} and bs {a:5, options:{x:9}} give {a:5, options:{x:9, y:2}}.
     */
    private Map<String, Object> unionArguments(Map<String, Object> flowArguments, Map<String, Object> bsArguments) throws JSONException {
        JSONObject jsonFlowArguments = DictionaryUtils.toJSONObject(flowArguments);
        JSONObject jsonBsArguments = DictionaryUtils.toJSONObject(bsArguments);

        Iterator<String> keysFlowArguments = jsonFlowArguments.keys();
        while (keysFlowArguments.hasNext()) {
            String key = keysFlowArguments.next();
            if (!jsonBsArguments.has(key)) {
                jsonBsArguments.put(key, jsonFlowArguments.get(key));
            } else if ("options".equals(key)) {
                // getJSONObject throws JSONException if either side's options is not an object,
                // which addSettingsFromFlow catches.
                JSONObject options = unionOptions(jsonFlowArguments.getJSONObject("options"), jsonBsArguments.getJSONObject("options"));
                jsonBsArguments.put("options", options);
            }
        }

        return DictionaryUtils.toMap(jsonBsArguments);
    }

    /**
     * Adds the flow option keys that the banner-space options lack, then mutates and returns the
     * banner-space object.
     */
    private JSONObject unionOptions(JSONObject jsonFlowOptions, JSONObject jsonBsOptions) throws JSONException {
        Iterator<String> keysFlowOptions = jsonFlowOptions.keys();
        while (keysFlowOptions.hasNext()) {
            String flowKey = keysFlowOptions.next();
            if (!jsonBsOptions.has(flowKey)) {
                jsonBsOptions.put(flowKey, jsonFlowOptions.get(flowKey));
            }
        }
        return jsonBsOptions;
    }

    private Observable<IContentItem> checkAndGetItemsFromType(IContentItem bsCI) {
        // A known id yields one clone whose type is overwritten with the ready type.
        if (readyIdSmartAdWithType.containsKey(bsCI.id())) {
            return Observable.just(bsCI.cloneWithNewId(bsCI.id()))
                    .doOnNext(s -> s.setType((String) readyIdSmartAdWithType.get(s.id()).get("type")));
        }

        // Otherwise the item fans out to one clone per ready banner of the same type, renamed to
        // that banner's id, and emits nothing if none match. Example: type interstitial with ready
        // b1 interstitial and b2 banner gives one clone with id b1.
        return Observable.fromIterable(readyIdSmartAdWithType.entrySet())
                .filter(map -> map.getValue().get("type").equals(bsCI.type()))
                .map(m -> bsCI.cloneWithNewId(m.getKey()));

    }

    private void addKindsToOptions(Map<String, Object> kinds, Map<String, Object> arguments) {
        Map<String, Object> options;
        // The rewarded flag is read from the nested options map when present, otherwise from the
        // arguments themselves.
        if (arguments.isEmpty() || arguments.get("options") == null) {
            options = arguments;
        } else {
            options = (Map<String, Object>) arguments.get("options");
        }


        // Only Boolean values count, so the banner_id and type entries are skipped. The first
        // recognised kind ends the loop through the break after the switch. native and unknown
        // keys continue, so a later kind overrides native. With several kinds, the winner depends
        // on HashMap iteration order.
        for (Map.Entry<String, Object> k : kinds.entrySet()) {
            if (k.getValue() instanceof Boolean) {
                switch (k.getKey()) {
                    case "offer":
                        arguments.put("ad_kind", "offer");
                        break;
                    case "internal":
                        arguments.put("ad_kind", "internal");
                        break;
                    case "native":
                        // native does not stop the search for another kind
                        arguments.put("ad_kind", "native");
                        continue;
                    case "interstitial":
                    case "rewarded":
                        // interstitial and rewarded both become rewarded only when
                        // options.rewarded is true.
                        if (options.containsKey("rewarded") && (Boolean) options.get("rewarded")) {
                            arguments.put("ad_kind", "rewarded");
                        } else {
                            arguments.put("ad_kind", "interstitial");
                        }
                        break;
                    case "standard":
                        arguments.put("ad_kind", "standard");
                        break;
                    case "launch_screen":
                        arguments.put("ad_kind", "launch_screen");
                        break;
                    default:
                        continue;
                }
                break;
            }
        }
    }

    private boolean isAllowed(Map<String, Object> arguments) {
        String kind = (String) arguments.get("ad_kind");

        // Nothing is allowed while no ad status has been published yet.
        if (AdStatusHandler.getAdStatus().hasValue()) {
            switch (AdStatusHandler.getAdStatus().getValue()) {
                case AllElemets:
                    return true;
                case RewardsAndOffers:
                    return kind.equals("rewarded") || kind.equals("offer") || kind.equals("launch_screen");
                case RewardsOnly:
                    return kind.equals("rewarded");
                case OffersOnly:
                    return kind.equals("offer") || kind.equals("launch_screen");
                default:
                    return false;
            }
        }

        return false;
    }

    private boolean isInternetAllowed(Map<String, Object> arguments) {
        String kind = (String) arguments.get("ad_kind");
        boolean internet = AdStatusHandler.getInternetState().getState();

        // offer, launch_screen, internal and native pass while offline; other kinds need the
        // current internet state to be true.
        return kind.equals("offer") || kind.equals("launch_screen") || kind.equals("internal") || kind.equals("native") || internet;
    }

    public boolean isAdKindContentReady(String kind) {
        // True if any banner has a true flag for the kind.
        for (Map<String, Object> m : readyIdSmartAdWithType.values()) {
            if (m.containsKey(kind) && Boolean.TRUE.equals(m.get(kind))) {
                return true;
            }
        }
        return false;
    }

    private void logEvent(String tag, String event) {
        // Only tags containing "show" are logged, so calls made with the plain TAG log nothing,
        // and checkReadyContent logs only when its source contains "show".
        if (tag.contains("show")) {
            Logger.v(tag, event);
        }
    }


    @NonNull
    @Override
    public String toString() {
        // Used as the log prefix that tells handler instances apart.
        return getClass().getSimpleName() + "@" + hashCode();
    }
}
