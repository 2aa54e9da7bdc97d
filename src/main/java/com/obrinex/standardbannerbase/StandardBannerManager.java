/*
 * Gates the presentation of standard banners behind several Rx event streams. At creation it sizes
 * the banner from the first activity, builds the ad handler with those sizes and loads resources
 * for each queued loader. It then wires the presentation streams. A request on
 * "show_standard_with_parameters" is presented only when the gate allowedToPresent is true, the ad
 * manager status is AllElemets and that banner is not open now. Interstitial, rewarded, offer and
 * launch_screen items shut the gate until the same item closes while the activity is resumed.
 * Opened and closed id sets, kept from "item_shown" and "standard_closed" events, decide whether a
 * banner is open.
 */
package com.obrinex.standardbannerbase;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Pair;
import android.view.ViewGroup;

import com.obrinex.adfactory.AdFactory;
import com.obrinex.adfactory.base.IBaseEntity;
import com.obrinex.rxbase.ActivityCallback;
import com.obrinex.rxbase.Rx;
import com.obrinex.sadmanager.SadManager;
import com.obrinex.sadmanager.base.IContentItem;
import com.obrinex.sadmanager.loading.SmartAdLoader;
import com.obrinex.sadmanager.support.SAdManagerStatus;
import com.obrinex.utils.Dips;
import com.obrinex.utils.Logger;
import com.obrinex.utils.info.DeviceInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.subjects.BehaviorSubject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public abstract class StandardBannerManager extends AdFactory {
    private final static String TAG = "eco-standard-base-manager";

    /**
     * Banner size in pixels, shared by every manager instance; each computation resets it to
     * 728x90 dips and may shrink it to 320x50, so the last computation wins.
     */
    private static int bannerWidthPixel = 0;
    private static int bannerHeightPixel = 0;

    /**
     * Presentation gate; starts true, goes false when an interstitial, rewarded, offer or
     * launch_screen item is shown, and true again once that item closes while the activity is
     * resumed.
     */
    private final BehaviorSubject<Boolean> allowedToPresent = BehaviorSubject.createDefault(true);
    /**
     * Stays true unless calcBannerSizes keeps the wide tablet banner; it is read when the handler
     * is built, so it must be settled by then.
     */
    private boolean isStandard = true;

    protected static final String STANDARD_CLOSED = "standard_closed";

    /**
     * Ids of standard banners closed since the last standard item_shown event; that event empties
     * the whole set.
     */
    private final Set<String> closedBanners = new HashSet<>();
    /**
     * Ids of standard banners shown and not yet closed.
     */
    private final Set<String> openedBanners = new HashSet<>();

    private final BehaviorSubject<Boolean> outerDismiss = BehaviorSubject.createDefault(false);

    protected boolean isStandard() {
        return this.isStandard;
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    public StandardBannerManager(String type, String sdkName) {
        HashSet<String> types = new HashSet<String>() {{
            add("standard");
        }};

        // Only the first activity sets the sizes and isStandard; the sizing steps run upstream of
        // initHandler for the same emission, so the handler gets the computed values.
        this.calcBannerType(this.activity)
            .take(1)
            .doOnNext(current -> initHandler(this, current))
            .subscribe();

        // Each loader from the queue triggers a resource load for the "standard" type set with the
        // given type and sdk name.
        this.getQueue()
            .doOnNext(loader -> loadResourcesFor(this, types, type, sdkName, loader))
            .subscribe();

        this.showStandard();
    }

    static void initHandler(StandardBannerManager manager, Activity current) throws Exception {
        // Uses the static sizes and isStandard that calcBannerSizes has just set for this
        // emission.
        manager.initAdHandler(new BannerHandler(activity, bannerWidthPixel, bannerHeightPixel, manager.isStandard));
    }

    static void loadResourcesFor(StandardBannerManager manager, HashSet types, String type, String sdkName, SmartAdLoader loader) throws Exception {
        manager.loadResources(types, SmartAdLoader.load(type, sdkName));
    }

    /* для standard баннеров */
    private void showStandard() {
        // Local resume flag; starts false, so if no onResumed event has been seen yet, reopening
        // the gate waits for one.
        final BehaviorSubject<Boolean> isResumed = BehaviorSubject.createDefault(false);

        Observable.merge(
            ActivityCallback.onResumed.map(StandardBannerManager::alwaysTrue),
            ActivityCallback.onPaused.map(StandardBannerManager::alwaysFalse)
        )
        .doOnNext(flag -> forwardToSubject(isResumed, flag))
        .subscribe();

        // A standard close marks the id closed and no longer open, which lets a later show request
        // for it pass isNotPresenting.
        Rx.subscribe(STANDARD_CLOSED)
            .filter(data -> isStandardClosedEvent(data))
            .doOnNext(data -> addClosedBanner(this, data))
            .doOnNext(data -> removeOpenedBanner(this, data))
            .subscribe();

        // A standard show marks the id open and forgets every earlier close, not just this
        // banner's.
        Rx.subscribe("item_shown")
            .filter(data -> isStandardOpenedEvent(data))
            .doOnNext(data -> addOpenedBanner(this, data))
            .doOnNext(data -> clearClosedBanners(this, data))
            .subscribe();

        // switchMap drops the wait for an earlier item when a newer one is shown: if interstitial
        // A is shown and then rewarded B, closing A leaves the gate shut and only closing B
        // reopens it.
        Rx.subscribe("item_shown")
            .filter(data -> isPresentableAdKind(data))
            .doOnNext(data -> blockPresentation(this, data))
            .switchMap(data -> waitForItemClosed(isResumed, data))
            .doOnNext(flag -> allowPresentation(this, (Boolean) flag))
            .subscribe()
        ;

        // combineLatest re-emits when either the request or the gate changes, so the latest
        // request that arrived while the gate was false is tried again once it turns true.
        // throttleLast then passes only the newest request in each 500 ms window, and flatMap lets
        // presentations overlap. An error reaching the subscriber is logged and ends this chain.
        Observable.combineLatest(
            Rx.subscribe("show_standard_with_parameters")
                .doOnNext(data -> logShow(this, data)),
            this.allowedToPresent
                .doOnNext(data -> logAllow(this, data)),
            (map, isAllow) -> pairWithMap(map, isAllow)
        )
            .doOnNext(pair -> logPairFirst(this, pair))
            .filter(pair -> pairFlagIsTrue(pair))
            .map(pair -> pairMap(pair))
            .filter(map -> isAdStatusAllowed(this, map))
            .filter(map -> isNotAlreadyPresenting(this, map))
            .throttleLast(500, TimeUnit.MILLISECONDS)
            .flatMap(map -> presentBanner(this, map))
            .subscribe(
                presentationResult -> logPresentCompleted((Boolean) presentationResult)
                , error -> logPresentError((Throwable) error)
            );
    }
    static Boolean alwaysTrue(Activity activity) throws Exception {
        return true;
    }

    static Boolean alwaysFalse(Activity activity) throws Exception {
        return false;
    }

    static void forwardToSubject(BehaviorSubject<Boolean> receiver, Boolean flag) throws Exception {
        receiver.onNext(flag);
    }

    /**
     * Needs a non-null "type" entry; a missing one throws inside the stream.
     */
    static boolean isStandardClosedEvent(Map data) throws Exception {
        return data.get("type").equals("standard");
    }

    static void addClosedBanner(StandardBannerManager manager, Map data) throws Exception {
        manager.closedBanners.add((String) data.get("banner_id"));
    }

    static void removeOpenedBanner(StandardBannerManager manager, Map data) throws Exception {
        manager.openedBanners.remove((String) data.get("banner_id"));
    }

    static boolean isStandardOpenedEvent(Map data) throws Exception {
        return data.get("type").equals("standard");
    }

    static void addOpenedBanner(StandardBannerManager manager, Map data) throws Exception {
        manager.openedBanners.add((String) data.get("banner_id"));
    }

    /**
     * Ignores the event data and empties the closed set.
     */
    static void clearClosedBanners(StandardBannerManager manager, Map data) throws Exception {
        manager.closedBanners.clear();
    }

    /**
     * Needs a non-null "ad_kind"; these four kinds are the ones that shut the gate.
     */
    static boolean isPresentableAdKind(Map data) throws Exception {
        return data.get("ad_kind").equals("interstitial")
            || data.get("ad_kind").equals("rewarded")
            || data.get("ad_kind").equals("offer")
            || data.get("ad_kind").equals("launch_screen");
    }

    static void blockPresentation(StandardBannerManager manager, Map data) throws Exception {
        manager.allowedToPresent.onNext(false);
    }

    /**
     * Waits for an item_closed event of one of the four kinds with the same banner id as the shown
     * item. A shown launch_screen adds a 6 second delay, other kinds none. take(1) ends the wait
     * after the first resumed signal.
     */
    static ObservableSource waitForItemClosed(BehaviorSubject<Boolean> isResumed, Map data) throws Exception {
        return Rx.subscribe("item_closed")
            .filter(innerData -> isPresentableAdKindInner(innerData))
            .filter(innerData -> sameBannerId(data, innerData))
            .delay((data.get("ad_kind").equals("launch_screen") ? 6 : 0), TimeUnit.SECONDS)
            .flatMap((innerData) -> openWhenAllowed(isResumed, innerData))
            .take(1);
    }

    /**
     * Same kind test as isPresentableAdKind, applied to the close event.
     */
    static boolean isPresentableAdKindInner(Map innerData) throws Exception {
        return innerData.get("ad_kind").equals("interstitial")
            || innerData.get("ad_kind").equals("rewarded")
            || innerData.get("ad_kind").equals("offer")
            || innerData.get("ad_kind").equals("launch_screen");
    }

    static boolean sameBannerId(Map data, Map innerData) throws Exception {
        return innerData.get("banner_id").equals(data.get("banner_id"));
    }

    static boolean isTrue(Boolean flag) throws Exception {
        return flag;
    }

    /**
     * isResumed replays its current value, so this emits at once when the activity is resumed,
     * otherwise on the next onResumed.
     */
    static ObservableSource openWhenAllowed(BehaviorSubject<Boolean> isResumed, Map innerData) throws Exception {
        return isResumed.filter(resumed -> isTrue(resumed));
    }

    /**
     * Reopens the gate whatever flag arrives.
     */
    static void allowPresentation(StandardBannerManager manager, Boolean flag) throws Exception {
        manager.allowedToPresent.onNext(true);
    }

    static void logShow(StandardBannerManager manager, Map data) throws Exception {
        Logger.v(manager.TAG(), "show");
    }

    static void logAllow(StandardBannerManager manager, Boolean flag) throws Exception {
        Logger.v(manager.TAG(), "allow");
    }

    /**
     * Puts the gate flag first and the request map second; pairFlagIsTrue and pairMap rely on that
     * order.
     */
    static Pair pairWithMap(Map data, Boolean flag) throws Exception {
        return Pair.create(flag, data);
    }

    static void logPairFirst(StandardBannerManager manager, Pair pair) throws Exception {
        Logger.v(manager.TAG(), "showStandard.first=" + pair.first);
    }

    static boolean pairFlagIsTrue(Pair pair) throws Exception {
        return (Boolean) pair.first;
    }

    static Map pairMap(Pair pair) throws Exception {
        return (Map) pair.second;
    }

    static boolean isAdStatusAllowed(StandardBannerManager manager, Map map) throws Exception {
        boolean result = SadManager.getAdStatus().equals(SAdManagerStatus.AllElemets);
        if (!result) Logger.v(manager.TAG(), "filtered by SAdManagerStatus");
        return result;
    }

    static boolean isNotAlreadyPresenting(StandardBannerManager manager, Map map) throws Exception {
        boolean result = manager.isNotPresenting(map, manager.openedBanners, manager.closedBanners);
        if (!result) Logger.v(manager.TAG(), "filtered by isAlreadyPresenting");
        return result;
    }

    /**
     * The "view_controller" key picks the overload. With it, the banner goes into that ViewGroup;
     * without it, the "context" entry is used. Both pass the current activity value, the
     * "content_view" layout and the "parameters" map.
     */
    static ObservableSource presentBanner(StandardBannerManager manager, Map map) throws Exception {
        if (map.containsKey("view_controller")) {
            Logger.v(manager.TAG(), "presentBanner(view_controller)");
            return BannerPresenter.getInstance().presentBanner(
                activity.getValue()
                , (SubstrateLayout) map.get("content_view")
                , (ViewGroup) map.get("view_controller")
                , (Map) map.get("parameters"));
        } else {
            Logger.v(manager.TAG(), "presentBanner(context)");
            return BannerPresenter.getInstance().presentBanner(
                activity.getValue()
                , (SubstrateLayout) map.get("content_view")
                , (Context) map.get("context")
                , (Map) map.get("parameters"));
        }
    }

    static void logPresentCompleted(Boolean result) throws Exception {
        Logger.v(TAG, "presentBanner completed:" + result);
    }

    static void logPresentError(Throwable error) throws Exception {
        Logger.e(TAG, error);
    }

    private boolean isNotPresenting(Map<String, Object> map, Set<String> openedBanners, Set<String> closedBanners) {
        Logger.v(TAG(), "openedBanners->" + openedBanners + ",closedBanners->" + closedBanners);
        // Passes when the banner was never opened or has been closed since; it
        // blocks only a banner that is open now. A missing "content_view" throws here.
        return !openedBanners.contains(((SubstrateLayout) map.get("content_view")).getBannerId()) || closedBanners.contains(((SubstrateLayout) map.get("content_view")).getBannerId());
    }

    @Override
    protected Observable<Map<String, Object>> showSubscribe(IBaseEntity entity) {
        // Keeps only prepared items whose id equals the entity's banner id and emits their
        // arguments map.
        return Rx.subscribe("prepare_standard", IContentItem.class)
            .map(StandardBannerManager::cloneItem)
            .filter(domain -> itemMatchesEntity(entity, domain))
            .map(StandardBannerManager::itemArguments);
    }

    static IContentItem cloneItem(IContentItem item) throws Exception {
        return item.clone();
    }

    static boolean itemMatchesEntity(IBaseEntity entity, IContentItem domain) throws Exception {
        return domain.id().equals(entity.getBannerId());
    }

    static Map itemArguments(IContentItem domain) throws Exception {
        return domain.arguments();
    }

    /**
     * Each activity first resets the sizes to 728x90 dips, then calcBannerSizes may shrink them.
     * This order matters because the tablet checks compare against the 728 dip width.
     */
    private Observable<Activity> calcBannerType(final BehaviorSubject<Activity> activitySubject) {
        return activitySubject
            .doOnNext(activity -> setBannerWidth(activity))
            .doOnNext(activity -> setBannerHeight(activity))
            .doOnNext(activity -> calcBannerSizes(this, activity));
    }

    static void setBannerWidth(Activity activity) throws Exception {
        bannerWidthPixel = Dips.dipsToIntPixels(728f, activity);
    }

    static void setBannerHeight(Activity activity) throws Exception {
        bannerHeightPixel = Dips.dipsToIntPixels(90f, activity);
    }

    static void calcBannerSizes(StandardBannerManager manager, Activity activity) throws Exception {
        if (DeviceInfo.isTablet(activity)) {
            // For example, a 700 px wide screen against a 728 px banner counts as too small.
            boolean isTabletTooSmall = DeviceInfo.getScreenWidth(activity) < bannerWidthPixel;
            boolean isTabletBannerLandscapeMode = DeviceInfo.getOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE;
            // For example 1024 / 728 = 1.41, which is more than 1.34, so that screen keeps the
            // 728x90 banner.
            boolean isTabletBanner = (double) DeviceInfo.getScreenWidth(activity) / bannerWidthPixel <= 1.34;

            // && binds before ||, so a too-small screen, or a narrow tablet in landscape, gets
            // 320x50. With a 900 px screen and a 728 px banner the ratio is 1.24 ≤ 1.34. In
            // landscape that screen shrinks to 320x50; in portrait it keeps 728x90 and clears
            // isStandard.
            if (isTabletBanner && isTabletBannerLandscapeMode || isTabletTooSmall) {
                bannerWidthPixel = Dips.dipsToIntPixels(320f, activity);
                bannerHeightPixel = Dips.dipsToIntPixels(50f, activity);
            } else {
                // Only path that sets isStandard false; the 728x90 size stays, and the flag is not
                // set back to true here.
                manager.isStandard = false;
            }
        } else {
            // Non-tablets always get 320x50 dips.
            bannerWidthPixel = Dips.dipsToIntPixels(320f, activity);
            bannerHeightPixel = Dips.dipsToIntPixels(50f, activity);
        }
    }
}
