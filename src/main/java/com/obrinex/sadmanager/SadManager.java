/*
 * Static entry point for the ad manager: the first "app_config_json" payload on the Rx bus becomes
 * a ConfigManager, and each successful config update is split into a flow, a banner space, content
 * and global settings, an availability handler and a loader. Each of these is held in a
 * BehaviorSubject. The static initializer wires these streams so that a new config disposes the
 * previous flow, availability handler and event handler, builds fresh ones, starts the new flow
 * and prepares the loading queue. Public methods read the latest held values synchronously, show
 * content only when the ad status allows it, and forward listeners and dismiss or close requests
 * to the handlers or the Rx bus.
 */
package com.obrinex.sadmanager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.obrinex.rxbase.Rx;
import com.obrinex.rxbase.Wrapper;
import com.obrinex.sadmanager.config.ConfigManager;
import com.obrinex.sadmanager.config.IUpdateConfig;
import com.obrinex.sadmanager.event.EventHandler;
import com.obrinex.sadmanager.external.ContextAdHandler;
import com.obrinex.sadmanager.external.GDPR;
import com.obrinex.sadmanager.external.StandardBannerHandler;
import com.obrinex.sadmanager.loading.SmartAdLoader;
import com.obrinex.sadmanager.smartads.SmartAds;
import com.obrinex.sadmanager.smartadsbehavior.SmartAdsBehavior;
import com.obrinex.sadmanager.smartadsbehavior.bannerSpace.BannerSpace;
import com.obrinex.sadmanager.smartadsbehavior.flow.Flow;
import com.obrinex.sadmanager.smartadsbehavior.settings.content.ContentSettings;
import com.obrinex.sadmanager.smartadsbehavior.settings.global.ContentGlobalSettings;
import com.obrinex.sadmanager.support.SAdManagerStatus;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.Map;

import org.json.JSONObject;

public class SadManager extends Wrapper {

    //================================================================================
    // region: Fields
    //================================================================================
    public static final String SMARTADS_BEHAVIOUR = "smartads_behaviour";
    public static final String FLOW = "flow";
    public static final String SMARTADS = "smartads";
    public static final String BANNER_SPACE = "banner_space";
    public static final String CONTENT_SETTINGS = "content_settings";
    public static final String CONTENT_GLOBAL_SETTINGS = "content_global_settings";
    public static final String CROSS_CLICKED = "cross_clicked";
    public static final String COLOR_OF_TIMER_LINE = "color_of_timer_line";
    public static final String INDENT_FROM_EDGE_OF_TIMER_LINE = "indent_from_edge_of_timer_line";
    public static final String WIDTH_OF_TIMER_LINE = "width_of_timer_line";
    public static final String BACKGROUND_COLOR = "background_color";
    public static final String RELOAD_STANDARD = "reload_standard";
    public static final String TEXT_COLOR_OF_NUMBER = "text_color_of_number";
    public static final String VIEW_READY = "view_ready";
    public static final String BANNER_SPACE_READY = "banner_space_ready";
    public static final String STANDARD_READY_TO_SHOW = "standard_ready_to_show";
    public static final String READY_SMART_AD_STATUS_CHANGED = "ready_smart_ad_status_changed";
    public static final String NEED_CLOSE = "need_close";
    public static final String CURRENT_FLOW_ITEMS = "current_flow_items";
    public static final String FIXED_ITEM = "fixed_item";
    public static final String IS_ACTIVE = "is_active";
    public static final String DURATION_TIME = "duration_time";
    public static final String POSITION = "position";
    public static final String IMAGE = "image";

    public static final String INTERNAL_FIELD = "internal";
    private static final String TAG = "eco-sad-manager";
    public static final String DEBUG_TAG = "eco-debug-tag";

    /**
     * The BehaviorSubjects keep the latest object built from the most recent config and replay it
     * to late subscribers, so the public methods can read it synchronously through hasValue and
     * getValue.
     */
    private static final BehaviorSubject<ContentAvailableHandler> available = BehaviorSubject.create();
    private static final BehaviorSubject<Flow> flow = BehaviorSubject.create();
    private static final BehaviorSubject<BannerSpace> bs = BehaviorSubject.create();
    private static final BehaviorSubject<ConfigManager> configManager = BehaviorSubject.create();
    private static final BehaviorSubject<ContentSettings> contentSettings = BehaviorSubject.create();
    private static final BehaviorSubject<ContentGlobalSettings> globalSettings = BehaviorSubject.create();
    private static final BehaviorSubject<SmartAdLoader> queue = BehaviorSubject.create();
    private static BehaviorSubject<EventHandler> eventHandler = BehaviorSubject.create();
    private static BehaviorSubject<InternalContentProtocol> internalProtocol = BehaviorSubject.create();
    /**
     * One callback handler is shared by the listener methods, the native handler and every
     * EventHandler built later, so listeners added at any time live in the object those handlers
     * were given.
     */
    private static final CallbackHandler callbackHandler = new CallbackHandler();
    private static final ContextAdHandler nativeHandler = new ContextAdHandler(callbackHandler);

    /**
     * Assigned once in the static initializer from the stream of successful config updates.
     */
    private static final Observable<SmartAdsBehavior> smartAdsBehavior;
    private static final Observable<SmartAds> smartAds;

    //================================================================================
    // endregion: Fields
    //================================================================================



    //================================================================================
    // region: Properties
    //================================================================================
    public static Observable<SmartAds> getSmartAds() {
        // Callers get a stream, not a value; a subscriber that arrives before any config has
        // loaded waits until one has.
        return smartAds;
    }

    public static Observable<SmartAdsBehavior> getSmartAdsBehavior() {
        return smartAdsBehavior;
    }

    /**
     * These protected getters expose the subjects as Observables; since they are BehaviorSubjects,
     * a new subscriber gets the latest value at once.
     */
    protected static Observable<Flow> getFlow() {
        return flow;
    }

    protected static Observable<BannerSpace> getBs() {
        return bs;
    }

    protected static Observable<ConfigManager> getConfigManager() {
        return configManager;
    }

    protected static Observable<ContentSettings> getContentSettings() {
        return contentSettings;
    }

    protected static Observable<ContentGlobalSettings> getGlobalSettings() {
        return globalSettings;
    }

    /**
     * Unlike the getters above, this returns the subject itself, so a caller can push a loader
     * into it, which also feeds the queue-preparation zip.
     */
    public static BehaviorSubject<SmartAdLoader> getQueue() {
        return queue;
    }
    //================================================================================
    // endregion: Properties
    //================================================================================


    //================================================================================
    // region: Static initialization
    //================================================================================
    static {
        // Only the first config JSON published on the bus is used; take(1) ends the subscription
        // after it.
        Rx.subscribe("app_config_json", JSONObject.class)
                .take(1)
                .doOnNext(json -> configManager.onNext(new ConfigManager(json))).subscribe();
        // Update errors are only logged and never reach any of the streams below.
        configManager
                .flatMap(ConfigManager::errorUpdateConfig)
                .doOnNext(s -> Logger.e(TAG, "error_update_config: " + s)).subscribe();

        // success is a plain flatMap, not shared, so each chain built on it below subscribes to
        // configManager separately and calls successUpdateConfig on its own.
        Observable<IUpdateConfig> success =
        configManager
                .flatMap(ConfigManager::successUpdateConfig);

        // Both public streams derive from success, so they emit once per successful update and
        // nothing before the first config arrives.
        smartAdsBehavior = success.map(IUpdateConfig::getSmartAdsBehavior);
        smartAds = success.map(IUpdateConfig::getSmartAds);

        //region: Available Handler
        success.map(IUpdateConfig::getAvailableHandler)
                .doOnNext(av -> {
                    // The previous availability handler is disposed before its replacement is
                    // published, because the two doOnNext steps run in order: dispose first, then
                    // onNext.
                    if(available.hasValue()) {
                        available.getValue().dispose();
                    }
                })
                .doOnNext(available::onNext).subscribe();
        //endregion


        //region: Flow
        smartAdsBehavior
                .map(SmartAdsBehavior::getFlow)
                .doOnNext(f -> {
                    // A replaced flow is disposed before the new one is pushed; the subscriber on
                    // flow then calls startFlow on each new value, so every config update starts
                    // its fresh flow.
                    if(flow.hasValue()) {
                        flow.getValue().dispose();
                    }
                })
                .doOnNext(flow::onNext)
                .subscribe(v -> Logger.v(TAG, "flow ready"), e -> Logger.e(TAG, e));
        //endregion

        //region: BannerSpace
        smartAdsBehavior
                .map(SmartAdsBehavior::getBannerSpace)
                .doOnNext(bs::onNext)
                .subscribe(v -> Logger.v(TAG, "bs ready"), e -> Logger.e(TAG, e));
        //endregion

        //region: ContentSettings
        smartAdsBehavior
                .map(SmartAdsBehavior::getContentSettings)
                .doOnNext(contentSettings::onNext)
                .subscribe(v -> Logger.v(TAG, CONTENT_SETTINGS + " ready"), e -> Logger.e(TAG, e));
        //endregion

        //region: GlobalContentSettings
        smartAdsBehavior
                .map(SmartAdsBehavior::getGlobalContentSettings)
                .doOnNext(globalSettings::onNext)
                .subscribe(v -> Logger.v(TAG, CONTENT_SETTINGS + " ready"), e -> Logger.e(TAG, e));
        //endregion

        //region: Start Flow
        flow
                .doOnNext(Flow::startFlow)
                .subscribe(
                        v -> Logger.v(TAG, "flow started"),
                        e -> Logger.e(TAG, e)
                );
        //endregion

        //region: Event Handler
        Observable
                .zip(flow, bs, contentSettings, globalSettings, available, (f, b, c, g, a) -> {
                    // zip pairs the n-th value of each of the five subjects, so a new EventHandler
                    // appears only after all of them have emitted for the same config round. For
                    // example, the first config gives one flow, banner space, content settings,
                    // global settings and availability handler, which produce the first
                    // EventHandler. The old handler is disposed and its ready queue is emptied so
                    // stale entries stop matching in isContentReadyForEventWithName.
                    if(eventHandler.hasValue()) {
                        eventHandler.getValue().dispose();
                        eventHandler.getValue().getReadyBannerSpaceQueue().clear();
                    }

                    // Publishing into eventHandler also fires the combineLatest below, which hands
                    // the current internal content listener to the new handler.
                    eventHandler.onNext(new EventHandler(f, b, c, g, a, callbackHandler, nativeHandler));
                    return f;
                })
                .subscribe(v -> Logger.v(TAG, "eventHandler ready"),
                        e -> Logger.e(TAG, e));
        //endregion

        //region: Queue Prepare
        success
                .map(IUpdateConfig::getLoader)
                .doOnNext(queue::onNext)
                .subscribe();

        // For each config round, the loader receives that round's flow and banner space and builds
        // its loading queue; the lambda parameter bs here is the emitted BannerSpace, not the
        // static subject.
        Observable
                .zip(flow, bs, queue, (f, bs, q) -> {
                    q.makeLoadingQueue(f, bs);
                    return q;
                })
                .subscribe();
        //endregion

        GDPR.init();
        // These initializers run once, when the class is first loaded; AdStatusHandler receives
        // the activity field inherited from Wrapper.
        AdStatusHandler.init(SadManager.activity);
        StandardBannerHandler.init();
        // combineLatest waits until both a listener and an event handler exist, then reapplies the
        // latest listener whenever either side changes, so setInternalContent may be called before
        // or after the handler is built.
        Observable.combineLatest(internalProtocol, eventHandler,
                (ip, eh) -> {
                    eh.setInternalContentListener(ip);
                    return ip;
                })
                .subscribe();


    }
    //================================================================================
    // endregion: Static initialization
    //================================================================================



    //================================================================================
    // region: Main methods
    //================================================================================
    public static boolean isRewardedVideoReadyToShow() {
        // Before the first config has loaded there is no availability handler, so nothing can be
        // ready.
        if(!available.hasValue()) {
            return false;
        }
        boolean isReady = available.getValue().isAdKindContentReady("rewarded");
        // Rewards are allowed for three of the statuses; each getAdStatus call blocks separately
        // until the status stream yields a value.
        boolean rewardAllowed = getAdStatus().equals(SAdManagerStatus.AllElemets) || getAdStatus().equals(SAdManagerStatus.RewardsAndOffers) || getAdStatus().equals(SAdManagerStatus.RewardsOnly);
        Logger.d(TAG, "isRewardedVideoReadyToShow: adKindContentReady" + isReady + ",rewardAllowed:" + rewardAllowed );
        return isReady && rewardAllowed;
    }

    public static SAdManagerStatus getAdStatus() {
        // Blocks the calling thread until AdStatusHandler's stream emits; take(1) lets
        // blockingSingle return that first value instead of waiting for the stream to complete.
        return AdStatusHandler.getAdStatus().take(1).blockingSingle();
    }

    public static void setAdStatus(SAdManagerStatus status) {
        // Publishes the change on the Rx bus with the status's raw value from get(), then stores
        // the status in AdStatusHandler.
        Rx.publish("ad_status_changed", TAG, status.get());
        Logger.v("eco-sad-public", "setAdStatus(" + status + ")");
        AdStatusHandler.setAdStatus(status);
    }


    public static void addSAdManagerListener(SAdManagerListener listener) {
        Logger.d(TAG, "addSAdManagerListener("+listener+")");
        callbackHandler.addListener(listener);
    }

    public static void removeSAdManagerListener(SAdManagerListener listener) {
        Logger.d(TAG, "removeSAdManagerListener("+listener+")");
        callbackHandler.removeListener(listener);
    }

    public static void presentStandardBannerWithParameters(View parentContainer, ViewGroup viewGroup, Map<String, Object> userData) {
        // Standard banners and native content are shown only when the status is AllElemets; under
        // any other status the call does nothing.
        if(getAdStatus().equals(SAdManagerStatus.AllElemets)) {
            StandardBannerHandler.present(parentContainer, viewGroup, userData);
        }
    }

    public static void presentNativeContent(String eventName, ViewGroup group) {
        if(getAdStatus().equals(SAdManagerStatus.AllElemets)) {
            nativeHandler.present(eventName, group);
        }
    }

    public static void presentStandardBannerWithParameters(View parentContainer, Context context, Map<String, Object> userData) {
        if(getAdStatus().equals(SAdManagerStatus.AllElemets)) {
            StandardBannerHandler.present(parentContainer, context, userData);
        }
    }

    public static boolean isContentReadyForEventWithName(String eventName, Map<String, Object> userData) {
        // Returns false until the first EventHandler has been built.
        if(!eventHandler.hasValue()) {
            return false;
        }
        // blockingFirst returns at once here, because hasValue was just checked and a
        // BehaviorSubject replays its latest value.
        return eventHandler
                .map(eh -> {
                        // Each queue entry maps an event name to the user data it was prepared
                        // with, and a match needs both the name and an equal map. For example,
                        // entry {level_end={lvl=3}} matches ("level_end", {lvl=3}) but not
                        // ("level_end", {lvl=4}).
                        for (Map<String, Map<String, Object>> mapEntry : eh.getReadyBannerSpaceQueue()) {
                            if(mapEntry.containsKey(eventName)) {
                                if(mapEntry.get(eventName).equals(userData)) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                )
                .blockingFirst();
    }

    public static void dismissStandardBanner() {
        StandardBannerHandler.dismiss();
    }

    public static void dismissNativeContent(String internalEventName) {
        // Dismissal goes through the bus: an item_dismiss event of type native, carrying the event
        // name, is published to that event's subscribers.
        Rx.publish("item_dismiss", TAG, "type", "native", "event_name", internalEventName);
    }

    public static void dissmissAllNativeContent() {
        // Publishes the same event as dismissNativeContent, but without an event_name field.
        Rx.publish("item_dismiss", TAG, "type", "native");
    }

    public static Context getCurrentContext() {
        return activity.getValue();
    }

    public static void setInternalContent(InternalContentProtocol listener) {
        // Stored in a BehaviorSubject so the combineLatest in the static initializer can attach it
        // to the current EventHandler and to any later one.
        internalProtocol.onNext(listener);
    }

    public static void closeInternalContent() {
        // Closing is requested through the close_internal bus event rather than by calling the
        // listener directly.
        Rx.publish("close_internal", TAG);
    }

    //================================================================================
    // endregion: Main methods
    //================================================================================


}
