/*
 * Starts four subscriptions at construction, all held in one CompositeDisposable that dispose
 * ends. Banner-space events, paired with the latest flow step, drive show. Triggers or flow-step
 * changes rebuild the ready queue. Engine views are routed to the native or standard path. Engine
 * failure events become item_failed. show and the failure handling share lastShown, where show
 * records the item each kind of failure would concern. The show and ready-queue work runs on the
 * computation scheduler.
 */
package com.obrinex.sadmanager.event;

import android.util.Pair;
import android.view.View;

import com.obrinex.rxbase.Rx;
import com.obrinex.sadmanager.AdStatusHandler;
import com.obrinex.sadmanager.CallbackHandler;
import com.obrinex.sadmanager.ContentAvailableHandler;
import com.obrinex.sadmanager.InternalContentProtocol;
import com.obrinex.sadmanager.base.IContentItem;
import com.obrinex.sadmanager.exceptions.BannerSpaceEventException;
import com.obrinex.sadmanager.external.ContextAdHandler;
import com.obrinex.sadmanager.external.StandardBannerHandler;
import com.obrinex.sadmanager.smartadsbehavior.bannerSpace.BannerSpace;
import com.obrinex.sadmanager.smartadsbehavior.bannerSpace.BannerSpaceEvent;
import com.obrinex.sadmanager.smartadsbehavior.flow.Flow;
import com.obrinex.sadmanager.smartadsbehavior.flow.FlowItem;
import com.obrinex.sadmanager.smartadsbehavior.settings.content.ContentSettings;
import com.obrinex.sadmanager.smartadsbehavior.settings.global.ContentGlobalSettings;
import com.obrinex.sadmanager.support.RandomContentItem;
import com.obrinex.utils.DictionaryUtils;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;

/**
 * Turns banner-space events into shows: for a matched event it picks ready content that the flow,
 * the ad status and the internet state allow, and publishes "show" ("prepare_standard" for a
 * standard banner). It keeps the events whose content is ready, tells the listeners, and turns
 * the engines' views and failures into the events the callbacks read. One handler serves one
 * config.
 */
public class EventHandler {
    private static final String TAG = "eco-sad-event-handler";

    private final Flow flow;
    private final BannerSpace bs;
    private final ContentSettings contentSettings;
    private final ContentGlobalSettings globalSettings;
    private final ContentAvailableHandler available;
    private final CallbackHandler callbackHandler;
    private final ContextAdHandler nativeHandler;

    /**
     * Replaced as a whole by each ready-queue update. CopyOnWriteArrayList lets callers of the
     * getter iterate while the computation thread rewrites it.
     */
    private final List<Map<String, Map<String, Object>>> readyBannerSpaceQueue = new CopyOnWriteArrayList<>();
    /** The last item shown by each engine failure event that can name it. */
    private final Map<String, IContentItem> lastShown = new ConcurrentHashMap<>();
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Volatile because it can be set from the app's thread while show reads it on the computation
     * scheduler.
     */
    private volatile InternalContentProtocol internalContentListener;

    public EventHandler(Flow flow, BannerSpace bs, ContentSettings contentSettings, ContentGlobalSettings globalSettings,
                        ContentAvailableHandler available, CallbackHandler callbackHandler, ContextAdHandler nativeHandler) {
        this.flow = flow;
        this.bs = bs;
        this.contentSettings = contentSettings;
        this.globalSettings = globalSettings;
        this.available = available;
        this.callbackHandler = callbackHandler;
        this.nativeHandler = nativeHandler;

        showOnEvent();
        updateReadyQueue();
        handleViews();
        handleFailures();
    }

    /**
     * Ends all four subscriptions, and the handler cannot be restarted afterwards.
     */
    public void dispose() {
        disposables.dispose();
    }

    public List<Map<String, Map<String, Object>>> getReadyBannerSpaceQueue() {
        return readyBannerSpaceQueue;
    }

    public void setInternalContentListener(InternalContentProtocol listener) {
        internalContentListener = listener;
    }

    private void showOnEvent() {
        // withLatestFrom drops any event that arrives before the flow has emitted a step. show
        // runs inside onNext, so an exception from it is logged by the error consumer and ends
        // this subscription, and no later event is shown.
        disposables.add(bs.currentBannerSpaceEvent()
                .withLatestFrom(flow.currentFlow(), Pair::create)
                .observeOn(Schedulers.computation())
                .subscribe(
                        eventWithFlowItem -> show(eventWithFlowItem.first, eventWithFlowItem.second),
                        e -> Logger.e(TAG, "show", e)));
    }

    private List<IContentItem> readyContent(BannerSpaceEvent event, FlowItem flowItem, String source) {
        // Blocks the calling computation thread until the check's stream completes, and collects
        // everything it emits.
        return available.checkReadyContent(event.getBannerSpaceContent(), flowItem.getAllItems(), source)
                .toList()
                .blockingGet();
    }

    private void show(BannerSpaceEvent event, FlowItem flowItem) throws JSONException {
        List<IContentItem> items = readyContent(event, flowItem, "show");
        Logger.d(TAG, "event " + event.getEventKey() + " ready content: " + items);
        if (items.isEmpty()) {
            return;
        }
        IContentItem item = new RandomContentItem(items).getItemByOrderWeight();
        // Order matters, because putIfAbsent keeps the first value: the item's own arguments win,
        // then its id settings, then the global settings for its type. Example: arguments
        // {ad_kind: offer}, id settings {skip: 3} and type settings {skip: 5, close: true} give
        // {ad_kind: offer, skip: 3, close: true}.
        addSettings(item.arguments(), contentSettings.getIdSettings(item.id()));
        addSettings(item.arguments(), globalSettings.getTypeSettings(item.type()));
        // Taken after the merge, so it includes the filled-in defaults; the native case writes
        // into this same map.
        Map<String, Object> options = options(item);
        String adKind = (String) item.arguments().get("ad_kind");

        // An item without ad_kind makes this switch throw NullPointerException.
        switch (adKind) {
            case "standard":
                // The event key, parameters and options are stored on StandardBannerHandler before
                // canShowBanner is asked, and they stay stored even when it refuses.
                StandardBannerHandler.setEventKey(event.getEventKey());
                StandardBannerHandler.setEventParams(event.getParameters());
                StandardBannerHandler.setOptions(options);
                if (!StandardBannerHandler.canShowBanner()) {
                    return;
                }
                // Recorded before publishing, so a fail_show_banner or view_ready that follows can
                // find the item. A standard banner returns here, with no show event and no
                // flow-step change.
                lastShown.put("fail_show_banner", item);
                Rx.publish("prepare_standard", TAG, item);
                return;
            case "internal":
                // Read once into a local, so a listener cleared by another thread between the
                // check and the call cannot cause a NullPointerException. With no listener set,
                // internal content is never shown.
                InternalContentProtocol listener = internalContentListener;
                if (listener == null || !listener.shouldShowInternalContentWithID(item.id(), DictionaryUtils.toJSONObject(options))) {
                    return;
                }
                break;
            case "native":
                options.put("event_name", event.getEventKey());
                break;
            case "offer":
                lastShown.put("fail_show_offer", item);
                break;
            default:
                // Every kind not named above is recorded for video failure reporting.
                lastShown.put("fail_show_video", item);
                break;
        }
        Rx.publish("show", TAG, item);
        // Full-screen content that the flow allowed holds the flow until it is closed.
        if (!isForced(event) && !"native".equals(adKind)) {
            flow.setNextFlowItem(true);
        }
    }

    private static boolean isForced(BannerSpaceEvent event) {
        // Only a Boolean true counts; a string "true" or a missing key leaves the event unforced.
        return Boolean.TRUE.equals(event.getBannerSpaceContent().settings().get("forced"));
    }

    private static Map<String, Object> options(IContentItem item) {
        // A missing or non-map value is replaced with a new empty map stored back in the
        // arguments, so later writes reach the item.
        Object options = item.arguments().get("options");
        if (!(options instanceof Map)) {
            options = new HashMap<String, Object>();
            item.arguments().put("options", options);
        }
        return (Map<String, Object>) options;
    }

    /**
     * Settings fill only what the item leaves unset; "options" are filled key by key.
     */
    private static void addSettings(Map<String, Object> arguments, Map<String, Object> settings) {
        for (Map.Entry<String, Object> setting : settings.entrySet()) {
            String key = setting.getKey();
            // The item keeps its own id and type, whatever the settings say.
            if (key.equals("id") || key.equals("type")) {
                continue;
            }
            // Key-by-key merging happens only when both sides are maps. If the arguments have no
            // options entry, the settings value is stored as is. A non-map options value already
            // in the arguments is kept.
            if (key.equals("options") && arguments.get(key) instanceof Map && setting.getValue() instanceof Map) {
                Map<String, Object> options = (Map<String, Object>) arguments.get(key);
                for (Map.Entry<String, Object> option : ((Map<String, Object>) setting.getValue()).entrySet()) {
                    options.putIfAbsent(option.getKey(), option.getValue());
                }
            } else {
                arguments.putIfAbsent(key, setting.getValue());
            }
        }
    }

    /**
     * Whenever loading, the flow step, the ad status or the internet state changes, or a part asks
     * with "ready_smart_ad_status_changed", the events whose content could be shown now are listed
     * again and go to the listeners.
     */
    private void updateReadyQueue() {
        disposables.add(Observable.combineLatest(
                Observable.<Object>mergeArray(
                        Observable.just(TAG),
                        Rx.subscribe("ready_smart_ad_status_changed"),
                        AdStatusHandler.getAdStatus(),
                        Rx.subscribe("internet_status_on"),
                        Rx.subscribe("internet_status_off")),
                flow.currentFlow(),
                (trigger, flowItem) -> flowItem)
                .observeOn(Schedulers.computation())
                .map(this::readyEvents)
                .subscribe(ready -> {
                    readyBannerSpaceQueue.clear();
                    readyBannerSpaceQueue.addAll(ready);
                    // Listeners get a copy, so the next clear does not change the list they were
                    // given.
                    callbackHandler.contentIsReadyCallback().onNext(new ArrayList<>(ready));
                }, e -> Logger.e(TAG, "ready queue", e)));
    }

    private List<Map<String, Map<String, Object>>> readyEvents(FlowItem flowItem) {
        List<Map<String, Map<String, Object>>> ready = new ArrayList<>();
        for (BannerSpaceEvent event : bs.getBannerSpaceEventList()) {
            // Each event is checked on its own, so one failing check drops only that event and
            // does not end the subscription.
            try {
                if (!readyContent(event, flowItem, "ready").isEmpty()) {
                    // Example: event key level_end with parameters {level: 3} adds the
                    // single-entry map {level_end: {level: 3}}.
                    ready.add(Collections.singletonMap(event.getEventKey(), event.getParameters()));
                }
            } catch (RuntimeException e) {
                Logger.e(TAG, "ready check of " + event.getEventKey(), e);
            }
        }
        return ready;
    }

    /**
     * A native view joins the native-ready queue under its event name; a standard banner view is
     * handed to the listeners with the banner it shows.
     */
    private void handleViews() {
        disposables.add(Rx.subscribe("view_ready")
                .subscribe(view -> {
                    // Any view whose type is not "native" is handled as a standard banner.
                    if ("native".equals(view.get("type"))) {
                        nativeHandler.getNativeReadyDevInterface()
                                .onNext(Pair.create((String) view.get("event_name"), (View) view.get("content_view")));
                    } else {
                        // Pairs the view with the last standard item that show prepared, or with
                        // an empty map if none has been prepared yet.
                        IContentItem banner = lastShown.get("fail_show_banner");
                        Rx.publish("standard_ready_to_show", TAG,
                                "view", view.get(Rx.VALUE),
                                "options", banner != null ? banner.map() : new HashMap<String, Object>());
                    }
                }, e -> Logger.e(TAG, "view_ready", e)));
    }

    private void handleFailures() {
        // One subscription per failure event, and each uses the item that show last recorded under
        // that name.
        for (String failure : new String[]{"fail_show_offer", "fail_show_video", "fail_show_banner"}) {
            disposables.add(Rx.subscribe(failure)
                    .filter(event -> lastShown.containsKey(failure))
                    .map(event -> lastShown.get(failure))
                    .subscribe(item -> Rx.publish("item_failed", TAG,
                            "banner_id", item.id(),
                            "type", item.type(),
                            "ad_kind", item.arguments().get("ad_kind"),
                            "throwable", new BannerSpaceEventException(item.id())),
                            e -> Logger.e(TAG, failure, e)));
        }
    }
}
