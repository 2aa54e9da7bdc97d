/*
 * Parses a banner_space payload into BannerSpaceEvent entries, each pairing an event key and match
 * parameters with a content block. The constructor first disposes the previous instance's
 * analytics subscription, then parses, then listens for analytic events, then publishes the
 * preload queue. Incoming analytic events whose name matches an entry are narrowed to one entry by
 * parameter comparison and emitted on currentBannerSpaceEvent. getAllItems replays the latest
 * queue of content ids and types, so late subscribers still receive it.
 */
package com.obrinex.sadmanager.smartadsbehavior.bannerSpace;

import com.obrinex.rxbase.Rx;
import com.obrinex.rxbase.exceptions.EcoParametersParsingException;
import com.obrinex.rxbase.exceptions.UnexpectedEcoException;
import com.obrinex.sadmanager.base.IContentItem;
import com.obrinex.utils.DictionaryUtils;
import com.obrinex.utils.Logger;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerSpace implements IBannerSpace {

    private static final String TAG = "eco-sad-behavior-banner-space";
    /**
     * Static, so only the most recently constructed BannerSpace keeps listening to analytic
     * events; building a new one cancels the old one's listener.
     */
    private static Disposable disposableSubscribeAnalyticsEvent;

    private final List<BannerSpaceEvent> bannerSpaceEventList;
    /**
     * A PublishSubject delivers matched events only to subscribers present when the event arrives,
     * while the BehaviorSubject below replays the last queue to late subscribers.
     */
    private final PublishSubject<BannerSpaceEvent> bseEvent = PublishSubject.create();
    private final BehaviorSubject<List<String>> bseQueue = BehaviorSubject.create();

    @Override
    public List<BannerSpaceEvent> getBannerSpaceEventList() {
        return bannerSpaceEventList;
    }

    @Override
    public  Observable<BannerSpaceEvent> currentBannerSpaceEvent(){
        return this.bseEvent;
    }

    @Override
    public Observable<List<String>> getAllItems() {
        return bseQueue;
    }

    @Override
    public List<BannerSpaceEvent> getForcedItems() {
        return null;
    }

    /**
     * The order matters: the old listener is disposed before the new one is created so the new one
     * is not cancelled, and bannerSpaceEventList is assigned before subscribing because the filter
     * and matcher read it.
     */
    public BannerSpace(Map<String, Object> payloadMap) {
        if (!payloadMap.containsKey("items")) {
            throw new EcoParametersParsingException("items", "banner_space");
        } else {
            List<Object> items = (List<Object>) payloadMap.get("items");
            clearBannerSpace();
            this.bannerSpaceEventList = bseHandler(items);
            createSubscriberAnalyticsEvent();
            setQueueBannerSpaceItems(bannerSpaceEventList);
        }
    }

    private void clearBannerSpace(){
        if(disposableSubscribeAnalyticsEvent!=null)
            disposableSubscribeAnalyticsEvent.dispose();
    }

    /**
     * Non-map items are skipped, and a missing "events" or "content" key throws. Each event built
     * from one item gets that item's content map, so several event keys can lead to the same
     * content.
     */
    private List<BannerSpaceEvent> bseHandler(List<Object> bannerSpaceItems) {
        List<BannerSpaceEvent> eventList = new ArrayList<>();
        for (Object bannerSpaceItem : bannerSpaceItems) {
            if (bannerSpaceItem instanceof Map) {
                Map<String, Object> item = (Map<String, Object>) bannerSpaceItem;
                if (!item.containsKey("events")) {
                    throw new EcoParametersParsingException("events", "banner_space");
                } else if (!item.containsKey("content")) {
                    throw new EcoParametersParsingException("content", "banner_space");
                } else {
                    List<Object> events = (List<Object>) item.get("events");
                    List<BannerSpaceEvent> bseEvents = createBannerSpaceEvents(events);
                    for (BannerSpaceEvent bannerSpaceEvent : bseEvents) {
                        bannerSpaceEvent.setBannerSpaceContent((Map<String, Object>) item.get("content"));
                    }
                    eventList.addAll(bseEvents);
                }
            }
        }
        return eventList;
    }

    private List<BannerSpaceEvent> createBannerSpaceEvents(List<Object> events) {
        List<BannerSpaceEvent> eventList = new ArrayList<>();
        for (Object eventObject : events) {
            if (eventObject instanceof Map) {
                Map<String, Object> event = (Map<String, Object>) eventObject;
                eventList.add(getBannerSpaceEvent(event));
            }
        }
        return eventList;
    }

    /**
     * Missing or non-map parameters become an empty map, which makes the entry a parameterless
     * fallback in getPreparedBanner.
     */
    private BannerSpaceEvent getBannerSpaceEvent(Map<String, Object> event) {
        String eventKey = (String) event.get("key");
        BannerSpaceEvent bannerSpaceEvent = new BannerSpaceEvent(eventKey);
        Map<String, Object> parameters = new HashMap<>();
        if (event.containsKey("parameters") && event.get("parameters") instanceof Map) {
            parameters = (Map<String, Object>) event.get("parameters");
        }
        bannerSpaceEvent.setParameters(parameters);
        Logger.v(TAG, "make event " + bannerSpaceEvent.getEventKey());
        return bannerSpaceEvent;
    }

    private void createSubscriberAnalyticsEvent() {
        // Merges four analytic channels, drops events whose name matches no entry, and pushes each
        // matched entry onto bseEvent. An error ends the subscription and is rethrown wrapped in
        // UnexpectedEcoException.
        disposableSubscribeAnalyticsEvent = Observable.merge(
                Rx.subscribe("analytic_system_event"),
                Rx.subscribe("analytic_log_event"),
                Rx.subscribe("analytic_ad_event"),
                Rx.subscribe("analytic_custom_event"))
                .filter(event -> isListContainsKey(getEventName(event)))
                // An event that no parameter set fits (a null match) is dropped.
                .flatMapMaybe(event -> Maybe.fromCallable(() -> getPreparedBanner(event)))
                .doOnNext(bseEvent -> Logger.v(TAG,"bseEvent->{"+ bseEvent +"}"))
                .doOnNext(bseEvent::onNext)
                .subscribeOn(Schedulers.computation())
                .doOnSubscribe(a -> Logger.d(TAG, "disposableSubscribeAnalyticsEvent subscribed"))
                .subscribe(
                        c -> {
                        },
                        error -> {
                            throw new UnexpectedEcoException(error);
                        }
                );
    }

    /**
     * The queue starts with "launch_screen" and the content types of the launch event, then adds
     * ids of content from forced entries. For example, a launch item using the default event, plus
     * a forced item with id "x", gives ["launch_screen", <types of launch_screen_offer content>,
     * "x"]. distinct applies only to the forced part, so a value from the launch part can appear
     * again.
     */
    private void setQueueBannerSpaceItems(List<BannerSpaceEvent> bannerSpaceEventList) {
        Logger.d(TAG, "setQueueBannerSpaceItems");

        List<String> bseQueue = new ArrayList<>();

        String launchScreenEventIfExist = addLaunchScreen(bannerSpaceEventList, bseQueue);

        if (launchScreenEventIfExist != null) {
            addLaunchScreenEvents(bannerSpaceEventList, bseQueue, launchScreenEventIfExist);
        }

        Observable.fromIterable(bannerSpaceEventList)
                .filter(this::isContentHighPriority)
                .flatMap(event -> Observable.fromIterable(event.getBannerSpaceContent().listContentItems()))
                .map(conItem -> conItem.id().isEmpty()
                        ? conItem.type()
                        : conItem.id()
                )
                .distinct()
                .toList()
                .map(bseQueue::addAll)
                .doOnSuccess(b -> this.bseQueue.onNext(bseQueue))
                .subscribe(
                        b -> Logger.d(TAG, "set queue bse " + b.toString()),
                        e-> Logger.e(TAG,"setQueueBannerSpaceItems error: "+e.getMessage(),e)
                );
    }

    /**
     * Only the first entry whose key equals the launch event contributes, and it adds content
     * types rather than ids.
     */
    private void addLaunchScreenEvents(List<BannerSpaceEvent> bannerSpaceEventList, List<String> bseQueue, String launchEvent) {
        for (BannerSpaceEvent event : bannerSpaceEventList) {
            if (event.getEventKey().equals(launchEvent)) {
                for (IContentItem item : event.getBannerSpaceContent().listContentItems()) {
                    bseQueue.add(item.type());
                }
                break;
            }
        }
    }

    /**
     * Finds the first launch_screen content item across all entries, adds it to the queue, and
     * returns options.event if present, else "launch_screen_offer". It returns null when no entry
     * has such an item.
     */
    private String addLaunchScreen(List<BannerSpaceEvent> bannerSpaceEventList, List<String> bseQueue) {
        for (BannerSpaceEvent event : bannerSpaceEventList) {
            List<IContentItem> items = event.getBannerSpaceContent().listContentItems();
            for (IContentItem item : items) {
                if (item.type().equals("launch_screen")) {
                    bseQueue.add(item.type());
                    if (item.arguments().containsKey("options") &&
                            ((Map<String, Object>) item.arguments().get("options")).containsKey("event")) {
                        return (String) ((Map<String, Object>) item.arguments().get("options")).get("event");
                    }
                    return "launch_screen_offer";
                }
            }
        }
        return null;
    }

    /**
     * A missing "forced" setting counts as not forced; when present, its value is cast to boolean.
     */
    private boolean isContentHighPriority(BannerSpaceEvent event) {
        return event.getBannerSpaceContent().settings().containsKey("forced") &&
                (boolean) event.getBannerSpaceContent().settings().get("forced");
    }

    /**
     * Among entries sharing the event name, the first with non-empty parameters that agree with
     * the event wins. Otherwise the last parameterless entry seen is used, and if neither exists
     * the result is null. For example, event {screen: main} against A {screen: settings}, B {} and
     * C {screen: main}: A fails, B becomes fallback, C matches and is returned.
     */
    private BannerSpaceEvent getPreparedBanner(Map<String, Object> event) throws JSONException {
        Map<String, Object> eventDictionary = mergeParams(event);
        BannerSpaceEvent matchedEntry = null;
        BannerSpaceEvent fallback = null;
        Logger.d(TAG, "bannerSpaceEventList:" + bannerSpaceEventList.toString());
        for (BannerSpaceEvent itemBanner : bannerSpaceEventList) {
            if (itemBanner.getEventKey().equals(event.get("event_name"))) { //if event ==  bannerSpaceEvent
                Map<String, Object> bannerSpaceEventParams = itemBanner.getParameters();//get event params for comparsion
                if (strictCompliance(bannerSpaceEventParams, eventDictionary) &&
                        !softCompliance(bannerSpaceEventParams)) {
                    matchedEntry = itemBanner;
                }

                // stop at the first match found so far, otherwise fall back to a parameterless event
                if (matchedEntry != null) {
                    break;
                } else if (softCompliance(bannerSpaceEventParams)) {
                    fallback = itemBanner;
                }

            }
        }
        return matchedEntry != null ? matchedEntry : fallback;
    }

    /**
     * Copies the event's "map" first and then the SessionManager object from "sessions_json", so
     * session values override same-named keys from the map.
     */
    private Map<String, Object> mergeParams(Map<String, Object> event) throws JSONException {
        Map<String, Object> eventDictionary = new HashMap<>();
        if (event.get("map") != null | event.get("map") instanceof Map) {
            eventDictionary.putAll((Map<String, Object>) event.get("map"));
        }
        if (event.get("sessions_json") != null | event.get("sessions_json") instanceof JSONObject) {
            eventDictionary.putAll(DictionaryUtils.toMap(((JSONObject) event.get("sessions_json")).optJSONObject("SessionManager")));
        }
        return eventDictionary;
    }

    /**
     * Only keys present in both maps are compared, so a parameter the event lacks is ignored, and
     * an empty parameter map always passes.
     */
    private boolean strictCompliance(Map<String, Object> bannerSpaceEventParams, Map<String, Object> event) {
        for (Map.Entry<String, Object> bannerParam : bannerSpaceEventParams.entrySet()) {
            if (event.containsKey(bannerParam.getKey())) {
                if (!event.get(bannerParam.getKey()).equals(bannerParam.getValue())) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean softCompliance(Map<String, Object> bannerSpaceEventParam) {
        return bannerSpaceEventParam.size() == 0;
    }

    private String getEventName(Map<String, Object> event) {
        return (String) event.get("event_name");
    }

    /**
     * Linear scan over all entries for each incoming analytic event, matching on event key only.
     */
    private boolean isListContainsKey(String eventKey) {
        for (BannerSpaceEvent event : bannerSpaceEventList) {
            if (event.getEventKey().equals(eventKey)) {
                return true;
            }
        }
        return false;
    }

}
