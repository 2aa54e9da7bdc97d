/*
 * Drives the launch screen popup through static reactive streams that are wired once in the static
 * initializer. Each instance loads the launch_screen config and resources through AdFactory. The
 * instance stores bannerId and waits for lsOptions, which showLaunch fills after building the
 * popup and the offer handler. Once the popup is shown, launchScreenShowEvent fires, which starts
 * the show analytics, the maximum-duration timer and the close conditions. A close publishes
 * item_closed, and lsClosed then dismisses the popup, removes the offer handler and restores the
 * fullscreen flag.
 */
package com.obrinex.launchscreen;

import android.app.Activity;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.obrinex.adfactory.AdFactory;
import com.obrinex.adfactory.base.IBaseEntity;
import com.obrinex.adfactory.options.AdOptionsCluster;
import com.obrinex.adfactory.options.parser.AdOptionsParser;
import com.obrinex.launchscreen.options.LSOptionsCluster;
import com.obrinex.launchscreen.options.parser.LSOptionsParser;
import com.obrinex.launchscreen.ui.CustomLayout;
import com.obrinex.launchscreen.ui.LaunchScreenPopup;
import com.obrinex.launchscreen.ui.LaunchScreenPopupImpl;
import com.obrinex.rxbase.ActivityCallback;
import com.obrinex.rxbase.Rx;
import com.obrinex.sadmanager.SadManager;
import com.obrinex.sadmanager.base.IContentItem;
import com.obrinex.sadmanager.loading.SmartAdLoader;
import com.obrinex.sadmanager.smartadsbehavior.bannerSpace.BannerSpaceEvent;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.ReplaySubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class LaunchScreenManager extends AdFactory {
    protected static final String SDK = "launch_screen";
    private static final String TAG = "eco-launchScreen-manager";

    /**
     * item_closed events whose type is launch_screen. Several chains subscribe to it
     * independently.
     */
    private static final Observable<Map<String, Object>> lsClosed;
    /**
     * Holds the latest options cluster. showLaunch pushes into it, and
     * subscribeEventShowLaunchScreen and setCustomFragment wait for its first value.
     */
    private static final BehaviorSubject<LSOptionsCluster> lsOptions = BehaviorSubject.create();
    private static String bannerId;
    /**
     * Receives "popup" once the popup reports it was shown. As a BehaviorSubject it also hands
     * that value to chains that subscribe later.
     */
    private static final BehaviorSubject<String> launchScreenShowEvent = BehaviorSubject.create();
    /**
     * Replays every value to late subscribers, so a zip with a later show or resume still pairs
     * with an interruption that arrived earlier.
     */
    private static final ReplaySubject<Boolean> configInterruption = ReplaySubject.create();
    /**
     * Seconds already counted by the timer, starting at 0. intervalHandler writes time + 1 on each
     * tick so that a restart after a pause continues the count.
     */
    private static final BehaviorSubject<Long> startingFromBehaviorSubject = BehaviorSubject.createDefault(0L);
    /**
     * Set only when the activity had FLAG_FULLSCREEN at show time, so that lsFinish can add the
     * flag back after dismissal.
     */
    private static final BehaviorSubject<Activity> fullscreenActivity = BehaviorSubject.create();
    private static LaunchScreenOfferHandler launchScreenOfferHandler;

    private static final LaunchScreenSAdManagerListenerImpl lsSAdManagerListener = new LaunchScreenSAdManagerListenerImpl();
    private static Map<String, String> analyticData;
    /**
     * Maximum number of seconds before a forced close. It stays 10 until the options cluster
     * supplies getMaxDurationTime.
     */
    private static int duration = 10;
    private static LaunchScreenPopup launchScreenPopup = null;

    static {
        lsClosed = Rx.<Map<String, Object>>subscribe("item_closed")
                .filter(hashMap -> hashMap.get("type").equals(SDK));

        // On the first behaviour it records the version for analytics and registers the shared
        // SadManager listener.
        getSmartAdsBehavior()
                .take(1)
                .doOnNext(smartAdsBehavior -> {
                    analyticData = getAnalyticData(smartAdsBehavior.getVersion());
                    SadManager.addSAdManagerListener(lsSAdManagerListener);
                })
                .subscribe(hashMap -> Logger.v(TAG, "subscribe sadmanagerlistener"));

        lsShow();
        lsClose();

        lsNoEventCondition();
        clutchCondition();

        lsFinish();

        setMaxProgressOnTimerInterrupt();
    }

    /**
     * From the second successful config update on, it logs an event name to analytics. It uses the
     * event in the options of the first launch_screen content item, or else present_launch_screen
     * if that event key exists.
     */
    private static void clutchCondition() {
        getConfigManager()
                .flatMap(iConfigManager ->  iConfigManager.successUpdateConfig())
                .skip(1) // skip first successful config update
                .doOnNext(s -> Logger.d(TAG, "!!!clutch-condition!!!"))
                .flatMap(s -> getBs())
                .map(bannerSpace -> bannerSpace.getBannerSpaceEventList())
                .map(bannerSpaces -> {
                    for (BannerSpaceEvent bannerSpaceEvent : bannerSpaces) {
                        for(IContentItem iContentItem : bannerSpaceEvent.getBannerSpaceContent().listContentItems()) {
                            Logger.d(TAG, iContentItem.toString());
                            if(iContentItem.type().equals(SDK)) {
                                return (String) ((Map<String,Object>) iContentItem.arguments().get("options")).get("event");
                            }
                        }
                    }

                    // or default event
                    for (BannerSpaceEvent bannerSpaceEvent : bannerSpaces) {
                        if(bannerSpaceEvent.getEventKey().equals("present_launch_screen")) {
                            return bannerSpaceEvent.getEventKey();
                        }
                    }

                    // Returning null makes RxJava signal an error, which ends in the "Not found
                    // event" log.
                    return null;
                })
                .take(1)
                .takeUntil(launchScreenShowEvent.mergeWith(Rx.<Map<String, String>>subscribe("item_shown").map(stringStringMap -> "").take(1)))
                .doOnNext(event -> Rx.publish("analytic_inner_log_event", TAG, "event_name", event))
                .subscribeOn(Schedulers.computation())
                .subscribe(event -> { },
                            throwable -> Logger.e(TAG, "Not found event for clutch-condition"));
    }

    /**
     * Publishes item_shown only on the first show, using bannerId and analyticData as they stand
     * when the show fires.
     */
    private static void lsShow() {
        launchScreenShowEvent.take(1)
                .doOnNext(s -> Rx.publish("item_shown", SDK, "banner_id", bannerId, "type", SDK, "ad_kind", SDK, "analytic_data", analyticData))
                .subscribe();
    }

    private static Map<String, String> getAnalyticData(String behaviorVersion) {
        Map<String, String> analyticData = new HashMap<>();
        analyticData.put("smartads_behaviour", behaviorVersion);

        return analyticData;
    }

    /**
     * The first chain marks a config interruption after the show. It fires on whichever comes
     * first: the first item of a flow, with the first flow emission skipped, or a config update
     * error.
     */
    private static void lsClose() {
        launchScreenShowEvent
                .take(1)
                .flatMap(b -> Observable.merge(
                        getFlow()
                                .doOnNext(m -> Logger.v(TAG, "configInterruption_flow"))
                                .skip(1)
                                .flatMap(flow -> flow.getFlowItem(0)
                                        .doOnNext(m -> Logger.v(TAG, "configInterruption_first_item"))),
                        getConfigManager()
                                .flatMap(c -> c.errorUpdateConfig())
                                .doOnNext(e -> Logger.v(TAG, "configInterruption_no_update"))
                )).take(1)
                .doOnNext(b -> configInterruption.onNext(true))
                .subscribe(f -> Logger.v(TAG, "configInterruption_success"),
                        e -> Logger.e(TAG, "configInterruption_error", e),
                        () -> Logger.v(TAG, "configInterruption_complete"));

        //@formatter:off
        Observable.merge(
                Observable.zip(launchScreenShowEvent
                                .doOnNext(s -> Logger.v(TAG, "lsClose.launchScreenShowEvent")),
                        configInterruption
                                .doOnNext(b -> Logger.v(TAG, "lsClose.configInterruption")),
                        (s, b) -> s)
                        .takeUntil(ActivityCallback.onPaused
                                .doOnNext(a -> Logger.v(TAG, "lsClose.onPaused"))),
                launchScreenShowEvent.switchMap(o -> ActivityCallback.onPaused)
                        .switchMap(a -> Observable.zip(ActivityCallback.onResumed, configInterruption, (aa, b) -> aa)),
                closeLaunchScreenAfterMaxDuration()
                        .doOnNext(v -> Rx.publish("ready_smart_ad_status_changed", TAG))
                        .doOnNext(value -> Logger.v(TAG, "sendReadyToShowEventName after timer expires "))
        ).take(1).doOnNext(event -> Rx.publish("item_closed", SDK, "banner_id", bannerId, "type", SDK, "ad_kind", SDK, "analytic_data", analyticData)).subscribe();
        //@formatter:on
    }

    /**
     * Collects the distinct event keys of each banner space. When the present launch screen event
     * is missing from them, the shared listener is removed.
     */
    private static void lsNoEventCondition() {
        getBs().flatMap(bannerSpace -> Observable.fromIterable(bannerSpace.getBannerSpaceEventList())
                .groupBy(event -> event.getEventKey())
                .map(eventObservable -> eventObservable.getKey())
                .toList()
                .toObservable())
                .filter(list -> !list.contains(lsSAdManagerListener.getPresentLaunchScreenEventName()))
                .doOnNext(r -> removeSAdManagerListener(lsSAdManagerListener))
                .subscribe(r -> Logger.d(TAG, "No launchscreen event found in current config"));

    }

    private static void lsFinish() {
        Observable<Map<String, Object>> popupClose = lsClosed;

        //@formatter:off
        popupClose.flatMap(a -> launchScreenOfferHandler.getLaunchScreenOfferEvent())
                .take(1)
                .doOnNext(eventName -> Rx.publish("analytic_inner_log_event", TAG, "event_name", eventName))
                .subscribe(eventName -> Logger.v(TAG, "event_sent"));

        // After a close it waits 4 seconds, or less if a non-standard item is shown. Then, on the
        // main thread, it dismisses the popup, drops the offer handler and re-adds FLAG_FULLSCREEN
        // if the activity had it.
        popupClose.flatMap(a -> Observable.merge(Observable.timer(4, TimeUnit.SECONDS)
                .doOnNext(closeReason -> Logger.v(TAG, "lsClosed popup_closed with end timer")),
                Rx.<Map<String, String>>subscribe("item_shown").doOnNext(value -> Logger.v(TAG, "lsClosed popup_closed with ITEM_SHOWN " + value.get("type"))).filter(value -> !value.get("type").equals("standard")))
        )
        .take(1)
        .observeOn(AndroidSchedulers.mainThread())
        .doOnNext(a -> dismissPopUp())
        .doOnNext(a -> removeLsOfferHandler())
        .filter(a -> fullscreenActivity.hasValue())
        .doOnNext(a -> fullscreenActivity.getValue().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN))
        .subscribe(a -> Logger.v(TAG, "popup_closed"), e -> Logger.e(TAG, e));
        //@formatter:on
    }

    /**
     * Unregisters the listener that showLaunch added, then clears the handler.
     */
    private static void removeLsOfferHandler() {
        Logger.v(TAG,"removeLsOfferHandler()");
        SadManager.removeSAdManagerListener(launchScreenOfferHandler.getLaunchScreenContentSAdManagerListener());
        launchScreenOfferHandler = null;
    }


    private static void dismissPopUp() {
        if (launchScreenPopup != null) {
            launchScreenPopup.dismissPopUp();
        }
    }

    /**
     * Counts seconds from the stored offset on the first show and on each resume after it,
     * restarting through switchMap, and emits once the count reaches duration. Example: with
     * duration 10, a run starts at 0 and emits on the value 10, about 11 seconds in. If paused
     * after 4, the resume counts 5, 6 and so on, and emits on the sixth tick.
     */
    private static Observable<Long> closeLaunchScreenAfterMaxDuration() {
        startingFromBehaviorSubject
                .doOnNext(startingFrom -> Logger.v(TAG, "startingFromBehaviorSubject : " + startingFrom))
                .subscribe();

        //@formatter:off
        Observable<Object> waitOnLaunch = Observable.merge(launchScreenShowEvent.take(1),
                                            ActivityCallback.onResumed.skipUntil(launchScreenShowEvent));
        //@formatter:on

        return waitOnLaunch
                .withLatestFrom(startingFromBehaviorSubject, (o, aLong) -> aLong)
                .switchMap(LaunchScreenManager::intervalHandler)
                .skipWhile(time -> time < duration)
                .doOnNext(aLong -> Logger.v(TAG, "time > duration"))
                .take(1)
                .doOnError(e -> Logger.e(TAG, "popupMaxTimer_error", e))
                .doOnNext(out -> Logger.v(TAG, "popupMaxTimer_finished"));
    }

    /**
     * On the first close after a show, it fills the progress view on the main thread.
     */
    private static void setMaxProgressOnTimerInterrupt() {
        launchScreenShowEvent.switchMap(a -> lsClosed)
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(a -> launchScreenPopup.updateProgressView())
                .subscribe(a -> {
            }, e -> Logger.e(TAG, e));
    }

    /**
     * The first load result arms the show through subscribeEventShowLaunchScreen. A second load
     * call is passed to loadResources together with the launch_screen name, after the handler is
     * registered.
     */
    public LaunchScreenManager() {

        //@formatter:off
        SmartAdLoader.load(SDK, "launch_screen")
                .take(1)
                .doOnNext(config -> Logger.d(TAG, "loaded:launch"))
                .doOnNext(this::subscribeEventShowLaunchScreen)
                .subscribe(c -> {
                }, e -> Logger.e(TAG, e));
        //@formatter:on

        HashSet<String> names = new HashSet<String>() {
            {
                add(SDK);
            }
        };
        initAdHandler(new LaunchScreenHandler(activity));
        loadResources(names, SmartAdLoader.load(SDK, "launch_screen"));
    }

    /**
     * Called from LaunchScreenHandler.generateAdContent, so the options are an LSOptionsCluster
     * from getOptionsCluster. The popup and offer handler are built before lsOptions is pushed,
     * because the chain that shows the popup uses them.
     */
    public static void showLaunch(AdOptionsCluster options) {
        Logger.v(TAG,"launchscrenn will be shown");
        LSOptionsCluster lsOptionsCluster = (LSOptionsCluster) options;
        launchScreenPopup = new LaunchScreenPopupImpl(activity, lsOptionsCluster);
        launchScreenPopup.rerunPopUpOnConfigurationChange(Observable.merge(lsClosed, configInterruption));

        launchScreenOfferHandler = new LaunchScreenOfferHandler(lsOptionsCluster);

        SadManager.addSAdManagerListener(launchScreenOfferHandler.getLaunchScreenContentSAdManagerListener());

        lsOptions.onNext(lsOptionsCluster);
    }

    /**
     * Emits startFromSeconds, startFromSeconds + 1 and so on, one per second on the main thread,
     * and updates the popup progress. It stops at the next pause and stores time + 1 so that the
     * count resumes after the last second shown.
     */
    private static Observable<Long> intervalHandler(long startFromSeconds) {
        return Observable.interval(1, TimeUnit.SECONDS)
                .map(aLong -> aLong + startFromSeconds)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(time -> launchScreenPopup.onProgressChanged(time))
                .takeUntil(ActivityCallback.onPaused
                        .doOnNext(value -> Logger.d(TAG, "interval onPaused")))
                .doOnNext(time -> startingFromBehaviorSubject.onNext(time + 1))
                .doOnNext(time -> Logger.d(TAG, "launchscreen: " + String.valueOf(time)));
    }

    /**
     * Applies the layout once the first options have arrived, so a call made before showLaunch
     * waits until the popup exists.
     */
    public static void setCustomFragment(CustomLayout customLayout) {
        lsOptions.take(1)
                .doOnNext(o -> launchScreenPopup.setCustomFragment(customLayout))
                .subscribe();
    }

    /**
     * Stores bannerId for analytics. On the first options it sets duration, creates and shows the
     * popup on the main thread, and fires launchScreenShowEvent only if showPopup returns true.
     */
    private void subscribeEventShowLaunchScreen(Map<String, Object> config) {
        bannerId = (String) config.get("banner_id");

        //@formatter:off
        lsOptions.take(1)
                .doOnNext(lsOptionsCluster -> duration = lsOptionsCluster.getMaxDurationTime())
                .observeOn(AndroidSchedulers.mainThread())
                .map(lsOptionsCluster -> getPopUp())
                .filter(popupWindow -> showPopup())
                .doOnNext(popupWindow -> launchScreenShowEvent.onNext("popup"))
                .subscribe(a -> Logger.d(TAG, "show launch"), e -> Logger.e(TAG, e));
        //@formatter:on
    }

    private PopupWindow getPopUp() {
        return launchScreenPopup.createPopUp();
    }

    private boolean showPopup() {
        // Remembers a fullscreen activity so that lsFinish can restore its flag.
        if ((activity.getValue().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            fullscreenActivity.onNext(activity.getValue());
        }
        return launchScreenPopup.showPopup();
    }

    @Override
    protected IBaseEntity getEntity(Map<String, Object> options) {
        return new LaunchScreenEntity(options);
    }

    @Override
    protected AdOptionsParser getParser() {
        return new LSOptionsParser(activity.getValue());
    }

    @Override
    protected AdOptionsCluster getOptionsCluster() {
        return new LSOptionsCluster();
    }

    /**
     * An empty list, so no resource names come from the ad node.
     */
    @Override
    protected List<String> getResourceNames(Map.Entry<String, Map<String, Object>> adNode) {
        return new ArrayList<>();
    }

    @Override
    protected String getEngine() {
        return SDK;
    }
}
