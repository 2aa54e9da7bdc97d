/*
 * Full-screen cross-promo offer screen that reads a static options cluster (set through
 * setCPFSOptions before launch), styles the close button, countdown timer and progress bar, and
 * hands its WebView to a CPFSView bridge. Events from the page (purchase, restore, preference
 * reads and writes, close) are republished through Rx.publish and pushed into the purchase-extras
 * subjects. Results coming back from those extras are serialized to JSON and passed to the view.
 * The countdown starts on the page's first finished load, and the close button appears once it
 * elapses. On destroy the subscriptions are disposed, item_closed is published and the static
 * options are cleared.
 */
package com.obrinex.crosspromofs;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.DisplayCutout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.obrinex.adfactory.ui.ProgressTimer;
import com.obrinex.crosspromofs.offerView.CPFSView;
import com.obrinex.crosspromofs.options.CPFSAdOptions;
import com.obrinex.crosspromofs.options.CPFSCrossOptions;
import com.obrinex.crosspromofs.options.CPFSCustomOptions;
import com.obrinex.crosspromofs.options.CPFSDeviceOptions;
import com.obrinex.crosspromofs.options.CPFSOfferOptions;
import com.obrinex.crosspromofs.options.CPFSOptionsCluster;
import com.obrinex.crosspromofs.options.CPFSPreferenceExtras;
import com.obrinex.crosspromofs.options.CPFSProgressOptions;
import com.obrinex.crosspromofs.options.CPFSPurchaseExtras;
import com.obrinex.crosspromofs.options.CPFSPurchaseOptions;
import com.obrinex.crosspromofs.options.CPFSTimerOptions;
import com.obrinex.rxbase.ComponentCallback;
import com.obrinex.rxbase.Rx;
import com.obrinex.sadmanager.AdStatusHandler;
import com.obrinex.sadmanager.base.RxActivity;
import com.obrinex.sadmanager.support.SAdManagerStatus;
import com.obrinex.utils.DictionaryUtils;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferActivity extends RxActivity {

    /**
     * Emits the countdown limit in milliseconds. The first value is the full duration; a value
     * pushed after a background and foreground round trip is the remaining time. Each emission
     * restarts the interval in the timer pipeline through switchMap.
     */
    private final BehaviorSubject<Integer> startTimer = BehaviorSubject.create();
    /**
     * Elapsed milliseconds of the current timer run, published on the main thread at every tick.
     * As a BehaviorSubject it replays the latest elapsed value to new subscribers, which the
     * resume logic above relies on.
     */
    private final BehaviorSubject<Long> timerInterval = BehaviorSubject.create();
    // After the app returns from background, restarts the timer with the remaining time
    private final Disposable timerDisposable = startTimer.switchMap(limit -> Observable.zip(ComponentCallback.onBackground, ComponentCallback.onForeground, (background, foreground) -> background)
            .take(1)
            .flatMap(activity -> timerInterval)
            .doOnNext(elapsed -> startTimer.onNext(limit.intValue() - elapsed.intValue())))
            .subscribe();

    private WebView offerView;
    private ImageView crossView;
    private ProgressTimer timerView;
    private ProgressBar progressBar;

    private CPFSView cpfsView;

    private CPFSCrossOptions crossOptions;
    private CPFSTimerOptions timerOptions;
    private CPFSProgressOptions progressOptions;
    private CPFSOfferOptions cpfsOfferOptions;
    private CPFSAdOptions cpfsAdOptions;
    private CPFSPurchaseOptions cpfsPurchaseOptions;
    private CPFSDeviceOptions cpfsDeviceOptions;
    private CPFSPurchaseExtras cpfsPurchaseExtras;
    private CPFSPreferenceExtras cpfsPreferenceExtras;
    private CPFSCustomOptions cpfsCustomOptions;

    private Disposable didPurchaseDisposeable;
    private Disposable didRestoreDisposeable;
    private Disposable curPreferenceDisposeable;
    private Disposable changePreferenceDisposeable;
    private Disposable adStatus;
    private RelativeLayout activityPlayer;

    /**
     * Shared between the static setter and the activity instance. It is nulled in the destroy
     * chain, so a later launch finishes at once unless new options are set first.
     */
    private static CPFSOptionsCluster cpfsOptions;

    private static final String TAG = "offer";
    /**
     * Timer tick length in milliseconds. Elapsed time is tick index times PERIOD, so tick 10
     * reports 300 ms.
     */
    public static final int PERIOD = 30;
    /**
     * Event name used to republish onActivityResult data on the Rx bus.
     */
    public static final String ACTIVITY_RESULT = "activityResult";
    /**
     * Key under which this activity is attached to purchase events, so subscribers receive the
     * calling activity.
     */
    public static final String ACTIVITY = "activity";

    /**
     * Must be called before the activity is started; onCreate finishes immediately when no options
     * are present.
     */
    public static void setCPFSOptions(CPFSOptionsCluster cpfsOptions) {
        OfferActivity.cpfsOptions = cpfsOptions;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.offer_activity);

        // Views are bound before the null check so the layout is fully wired even on the
        // early-finish path.
        bindViews();

        // Without options nothing is subscribed. Because onStart never runs after finish here, the
        // destroy chain below (zipped with onStarted) never fires either.
        if (cpfsOptions == null) {
            finish();
            return;
        }

        // Subscribed before the options are read, so a Nothing ad status finishes the screen at
        // any point in its life; the subscription is disposed in the destroy chain.
        closeOfferActivityIfAdStatusNothing();

        cpfsAdOptions = cpfsOptions.getCpfsAdOptions();
        crossOptions = cpfsOptions.getCpfsCrossOptions();
        timerOptions = cpfsOptions.getCpfsTimerOptions();
        progressOptions = cpfsOptions.getCpfsProgressOptions();
        cpfsOfferOptions = cpfsOptions.getCpfsOfferOptions();
        cpfsPurchaseOptions = cpfsOptions.getCpfsPurchaseOptions();
        cpfsDeviceOptions = cpfsOptions.getCpfsDeviceOptions();
        cpfsPurchaseExtras = cpfsOptions.getCpfsPurchaseExtras();
        cpfsPreferenceExtras = cpfsOptions.getCpfsPreferenceExtras();
        cpfsCustomOptions = cpfsOptions.getCpfsCustomOptions();

        // Computed once and reused for both the item_shown and item_closed events.
        Map<String, String> analyticData = analyticData();

        // Only the exact strings "portrait" and "landscape" lock the orientation; any other value
        // leaves the default. API level 26 (O) is excluded, so no orientation is requested there.
        if (cpfsOptions.getOrientation().equals("portrait") || cpfsOptions.getOrientation().equals("landscape")) {
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                setRequestedOrientation(cpfsOptions.getOrientation().equals("portrait")
                        ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }

        generateNewPositionForCloseButton();

        crossView.setImageBitmap(crossOptions.getImageCross());
        // Hidden until the countdown finishes; onTimerFinish decides whether it becomes visible.
        crossView.setVisibility(View.GONE);
        // mutate() gives this drawable its own state, so recoloring it does not affect other users
        // of the shared round resource.
        GradientDrawable gradientDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.round).mutate();
        gradientDrawable.setColor(crossOptions.getBackgroundColor());
        crossView.setBackground(gradientDrawable);


        RelativeLayout.LayoutParams viewTimerLayoutParams = (RelativeLayout.LayoutParams)timerView.getLayoutParams();
        clearLayoutParams(viewTimerLayoutParams);
        // The vertical and horizontal positions are used directly as RelativeLayout rule verbs
        // such as ALIGN_PARENT_TOP.
        viewTimerLayoutParams.addRule(timerOptions.getVerticalPosition());
        viewTimerLayoutParams.addRule(timerOptions.getHorizontalPosition());

        timerView.setTextColor(timerOptions.getTextColorOfNumber());
        timerView.setBackgroundColor(timerOptions.getBackgroundColor());
        timerView.setWidthOfTimerLine(timerOptions.getWidthOfTimerLine());
        timerView.setProgressColor(timerOptions.getColorOfTimerLine());

        // SRC_IN replaces the drawable's colors with the configured color while keeping its alpha
        // shape.
        progressBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(progressOptions.getColor(), PorterDuff.Mode.SRC_IN));
        // Replaces the layout params entirely: full width, with a height taken from the configured
        // line width.
        progressBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, progressOptions.getWidthOfProgressLine()));

        cpfsView = new CPFSView(offerView, this);
        // The offer path is set before start() so the page to load is known when the view starts.
        cpfsView.setFSOfferPath(cpfsOfferOptions.getOfferPath());
        cpfsView.start();

        // A restore request first pushes "restore" into the restore-product subject, then
        // publishes the restorePurchases event.
        cpfsView.onRestorePurchases()
                .doOnNext(s -> cpfsPurchaseExtras.getRestoreProduct().onNext("restore"))
                .subscribe(s -> Rx.publish("restorePurchases", TAG));

        // The product name sent by the page is looked up by its "name" entry in both in-app and
        // subscription lists. For example, "pro" found only among subscriptions publishes
        // ("purchaseSubscription", item) together with this activity. A name that matches nothing
        // publishes no event.
        cpfsView.onPurchase()
                .flatMap(s -> Observable.merge(Observable.fromIterable(cpfsPurchaseOptions.getInapps()), Observable.fromIterable(cpfsPurchaseOptions.getSubscriptions()))
                        .filter(item -> s.equals(item.get("name")))
                )
                .map(item ->
                        cpfsPurchaseOptions.getInapps().contains(item)
                                ? Pair.create("purchaseInApp", item)
                                : cpfsPurchaseOptions.getSubscriptions().contains(item)
                                    ? Pair.create("purchaseSubscription", item)
                                    : Pair.create("", "")

                )
                .subscribe(pair -> Rx.publish(pair.first, TAG, "value", pair.second, ACTIVITY, this));

        // This second subscription forwards every purchase name paired with the ad type, whether
        // or not the name matched a known product.
        cpfsView.onPurchase()
                .subscribe(s -> cpfsPurchaseExtras.getPurchaseProduct().onNext(Pair.create(s, cpfsAdOptions.getType())));

        cpfsView.setTextForClose(cpfsOptions.getCpfsCrossOptions().isTextClose());

        cpfsView.setLanguage(cpfsDeviceOptions.getLocale());
        cpfsView.setRegion(cpfsDeviceOptions.getRegion());

        // Custom params are sent as one JSON string; on a JSONException the failure is logged and
        // no customization is sent.
        try {
            JSONObject customJsonObject = DictionaryUtils.toJSONObject(cpfsCustomOptions.getParams());
            cpfsView.setCustomization(customJsonObject.toString());
        } catch (JSONException e) {
            Logger.d(TAG, "not found custom options");
            e.printStackTrace();
        }

        // All stages write into one shared JSONObject. The in-app stage emits the current list,
        // then each update, storing every update back into the options. Each of its emissions
        // starts a subscription stage that does the same for subscriptions, so every string sent
        // to the view carries both "inapps" and "subscriptions" keys once their lists are
        // non-empty.
        Observable.just(new JSONObject())
                .flatMap(json ->
                        Observable.just(cpfsPurchaseOptions.getInapps())
                                .mergeWith(cpfsPurchaseExtras.getInAppsDidUpdate()
                                        .doOnNext(inapps -> cpfsPurchaseOptions.setInapps(inapps)))
                                .flatMap(inapps -> setJson("inapps", json, inapps))
                )
                .flatMap(json ->
                        Observable.just(cpfsPurchaseOptions.getSubscriptions())
                                .mergeWith(cpfsPurchaseExtras.getSubscriptionsDidUpdate()
                                        .doOnNext(subscriptions -> cpfsPurchaseOptions.setSubscriptions(subscriptions)))
                                .flatMap(subscriptions -> setJson("subscriptions", json, subscriptions))
                )
                .takeUntil(onDestroyed)
                .map(json -> json.toString())
                .subscribe(json -> cpfsView.setPurchasesInformation(json));

        // Ready-made product JSON from the host is passed through unchanged until destroy.
        cpfsPurchaseExtras.getUpdatePurchaseProduct()
                .takeUntil(onDestroyed)
                .map(json -> json.toString())
                .subscribe(json -> cpfsView.setPurchasesInformation(json));

        // In-app and subscription completions are wrapped under their own key, for example
        // {"inapps":{...}}; the generic completion is sent as its toString(). Held in a field so
        // the destroy chain can dispose it.
        didPurchaseDisposeable = Observable.merge(
                cpfsPurchaseExtras.getInAppPurchaseDidComplete().flatMap(map -> handleParams("inapps", map)),
                cpfsPurchaseExtras.getSubscriptionPurchaseDidComplete().flatMap(map -> handleParams("subscriptions", map)),
                cpfsPurchaseExtras.getPurchaseDidComplete().map(a -> a.toString())
        ).subscribe(s -> cpfsView.setDidPurchase(s));

        didRestoreDisposeable = Observable.merge(
                cpfsPurchaseExtras.getInAppRestoreDidComplete().flatMap(map -> handleParams("inapps", map)),
                cpfsPurchaseExtras.getSubscriptionRestoreDidComplete().flatMap(map -> handleParams("subscriptions", map)),
                cpfsPurchaseExtras.getRestoreDidCompete().map(a -> a.toString())
        ).subscribe(s -> cpfsView.setDidRestore(s));

        // Restore errors are wrapped as {"errors":{...}} and reach the page through the same
        // setDidRestore channel as successful restores.
        cpfsPurchaseExtras.getRestoreDidFailWithError()
                .flatMap(map -> handleParams("errors", map))
                .takeUntil(onDestroyed)
                .subscribe(s -> cpfsView.setDidRestore(s));

        // An update failure is reported through setPurchasesInformation, wrapped under "errors".
        cpfsPurchaseExtras.getDidFailToUpdateInAppsAndSubscriptionsWithError()
                .flatMap(map -> handleParams("errors", map))
                .takeUntil(onDestroyed)
                .subscribe(s -> cpfsView.setPurchasesInformation(s));

        curPreferenceDisposeable = cpfsPreferenceExtras.getOnCurrentPreferences()
                .doOnNext(s -> cpfsView.currentPreferences(s))
                .subscribe();

        changePreferenceDisposeable = cpfsPreferenceExtras.getOnPreferenceChange()
                .doOnNext(s -> cpfsView.preferencesDidChange())
                .subscribe();

        // The page can ask to close the screen on its own.
        cpfsView.onNeedClose().subscribe(s -> finish());

        // The request string is parsed as a JSON array and its elements are collected into one
        // list, published as get_preference. A parse error is logged and the stream resumes as
        // empty, so this subscription completes and later requests publish nothing.
        cpfsView.onGetPreferences()
                .map(s -> new JSONArray(s))
                .flatMap(
                        jsonArray -> Observable.range(0, jsonArray.length())
                            .map(integer -> jsonArray.get(integer))
                            .toList()
                            .toObservable()
                )
                .doOnError(throwable -> Logger.e(TAG, throwable.getMessage()))
                .onErrorResumeNext(throwable -> {
                    return Observable.empty();
                })
                .subscribe(o -> {
                    Rx.publish("get_preference", TAG, o);
                });

        cpfsView.onSetPreferences()
                .subscribe(s -> Rx.publish("set_preference", TAG, s));


        // take(1) limits item_shown to the first resume, so returning from background does not
        // count as another impression.
        onResumed
                .take(1)
                .doOnNext(activity ->
                        Rx.publish("item_shown",
                                cpfsOptions.getSdkName(),
                                "banner_id",
                                cpfsAdOptions.getBannerId(),
                                "type",
                                cpfsAdOptions.getType(),
                                "ad_kind",
                                cpfsAdOptions.getAdKind(),
                                "analytic_data", analyticData)
                ).subscribe();


        // Zipping with the first onStarted emission makes this run only after a real start, when
        // every disposable field has been assigned. It disposes them, reports item_closed and
        // clears the static options.
        onDestroyed
                .zipWith(onStarted.take(1), (a, b) -> a)
                .filter(activity -> cpfsOptions != null)
                .doOnNext(activity -> didPurchaseDisposeable.dispose())
                .doOnNext(activity -> didRestoreDisposeable.dispose())
                .doOnNext(activity -> curPreferenceDisposeable.dispose())
                .doOnNext(activity -> changePreferenceDisposeable.dispose())
                .doOnNext(activity -> adStatus.dispose())
                .doOnNext(activity -> timerDisposable.dispose())
                .doOnNext(activity -> Rx.publish("item_closed",
                        cpfsOptions.getSdkName(),
                        "banner_id",
                        cpfsAdOptions.getBannerId(),
                        "type",
                        cpfsAdOptions.getType(),
                        "ad_kind",
                        cpfsAdOptions.getAdKind(),
                        "analytic_data", analyticData))
                .doOnNext(activity -> cpfsOptions = null)
                .subscribe(activity -> Logger.d(TAG, "offer activity destroyed"));



        // Only the first finished page load starts the countdown; later reloads do not restart it.
        cpfsView.onFSFinishLoad()
                .take(1)
                .doOnNext(loaded -> Logger.d(TAG, "shown offer"))
                .doOnNext(loaded -> startCrossTimer(timerOptions.getDurationTime()))
                .subscribe();

        // For each limit, views are set up on the main thread and a 30 ms interval runs on the
        // computation scheduler. Ticks stop when the app goes to the background, and elapsed
        // values are published on the main thread. With a 5 s duration the limit is 5000, first
        // reached at tick 167 (elapsed 5010). take(1) then ends the whole chain and calls
        // onTimerFinish.
        this.startTimer
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(value -> onTimerStart(timerOptions.isActive(), progressOptions.isActive()))
                .observeOn(Schedulers.computation())
                .switchMap(limit -> Observable.interval(PERIOD, TimeUnit.MILLISECONDS)
                        .takeUntil(ComponentCallback.onBackground)
                        .map(a -> a * PERIOD)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(elapsed -> timerInterval.onNext(elapsed))
                        .filter(elapsed -> elapsed >= limit))
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(a -> onTimerFinish(crossOptions.isActive()))
                .subscribe();

        // Shows the starting number before any tick: with a 5 s duration, 5000 ms left displays 5.
        updateTimerView(0L, ( timerOptions.getDurationTime()) * 1000);

        // Keeps the first full limit from take(1) and pairs every elapsed tick with the most
        // recent limit. This lets progress count total time across resumed runs while the number
        // shows the time left in the current run.
        this.startTimer
                .take(1)
                .switchMap(limit -> timerInterval
                        .observeOn(AndroidSchedulers.mainThread())
                        .withLatestFrom(startTimer, (elapsed , startLimit) -> Pair.create(elapsed, startLimit))
                        .doOnNext(pair -> updateProgressBar(limit, pair.first, pair.second))
                        .doOnNext(pair -> updateTimerView(pair.first, pair.second))
                )
                .subscribe();

    }

    @Override
    protected void onResume() {
        // System bars are hidden again on every resume, since they can come back while the screen
        // is paused.
        super.onResume();
        hideSystemUI();
    }

    /**
     * The configured horizontal rule is set first; on API 29 and above, window insets that arrive
     * with a cutout may then move the button to the other side.
     */
    private void generateNewPositionForCloseButton() {

        // The listener captures this same LayoutParams object, so a cutout found later swaps the
        // horizontal rule on the params the button already uses.
        RelativeLayout.LayoutParams crossButtonLayoutParams = (RelativeLayout.LayoutParams)crossView.getLayoutParams();
        clearLayoutParams(crossButtonLayoutParams);
        crossButtonLayoutParams.addRule(crossOptions.getVerticalPosition());
        crossButtonLayoutParams.addRule(crossOptions.getHorizontalPosition());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activityPlayer.setOnApplyWindowInsetsListener((v, insets) -> {
                if (insets.getDisplayCutout() != null ) {
                    crossButtonLayoutParams.removeRule(crossOptions.getHorizontalPosition());
                    crossButtonLayoutParams.addRule(getPositionCloseButton(Objects.requireNonNull(insets.getDisplayCutout())));
                }
                return insets;
            });
        }

    }

    /**
     * Returns the first flip that applies: a right-corner cutout with a right-aligned button moves
     * it to START, and a left-corner cutout with a left-aligned button moves it to END. Otherwise
     * the configured rule is returned unchanged.
     */
    private Integer getPositionCloseButton(DisplayCutout displayCutout) {

        for (Rect r : displayCutout.getBoundingRects()) {
            if (checkingRightCutout(r) && crossOptions.getHorizontalPosition() == RelativeLayout.ALIGN_PARENT_RIGHT) {
                return RelativeLayout.ALIGN_PARENT_START;
            } else if(checkingLeftCutout(r) && crossOptions.getHorizontalPosition() == RelativeLayout.ALIGN_PARENT_LEFT) {
                return RelativeLayout.ALIGN_PARENT_END;
            }
        }

        return crossOptions.getHorizontalPosition();
    }


    /**
     * Treats a cutout rectangle anchored at the top-left origin as a left-corner cutout.
     */
    private Boolean checkingLeftCutout(Rect rect) {
        return rect.left == 0 && rect.top == 0;
    }

    /**
     * && binds tighter than ||, so this is true either for a top rectangle whose right edge is 0,
     * or for one lying wholly beyond the last 200 px. On a 1080 px wide screen the threshold is
     * 880, so a top rect spanning 900 to 1000 counts as a right cutout.
     */
    private Boolean checkingRightCutout(Rect rect) {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenWidth -= 200;
        return rect.right == 0 && rect.top == 0 || rect.left > screenWidth && rect.top == 0 && rect.right > screenWidth;
    }

    /**
     * promo_id is the last path segment with everything from its first dot removed:
     * "offers/summer.sale.html" gives "summer".
     */
    private Map<String, String> analyticData() {
        Map<String, String> analyticData = new HashMap<>();
        analyticData.put("promo_id", cpfsOfferOptions
                .getOfferPath()
                .split("/")[cpfsOfferOptions.getOfferPath().split("/").length - 1]
                .replaceAll("\\..+", ""));
        analyticData.put("ad_type", cpfsAdOptions.getType());
        analyticData.put("ad_net", cpfsOptions.getSdkName());
        analyticData.put("smartads_behaviour", cpfsAdOptions.getBehaviorVersion());
        return analyticData;
    }

    /**
     * Setting a rule's subject to 0 removes it. Only these four sibling-alignment rules are
     * cleared; ALIGN_PARENT_* rules are not touched here.
     */
    private void clearLayoutParams(RelativeLayout.LayoutParams layoutParams) {
        layoutParams.addRule(RelativeLayout.ALIGN_LEFT,0);
        layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,0);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, 0);

    }

    /**
     * Each non-empty map becomes {"price":..., "price_with_sale":...} under its "name" in subJson.
     * takeLast(1) waits for all items, then stores subJson under key in the caller's json, for
     * example {"inapps":{"pro":{...}}}. An empty list, or one with only empty maps, returns json
     * unchanged.
     */
    private Observable<JSONObject> setJson(String key, JSONObject json, List<Map<String, Object>> mapList) {
        JSONObject subJson = new JSONObject();
        return Observable.fromIterable(mapList)
                .filter(map -> map.size() > 0)
                .flatMap(map ->
                        Observable.just(new JSONObject())
                                .doOnNext(newJson -> newJson.put("price", map.get("price")))
                                .doOnNext(newJson -> newJson.put("price_with_sale", map.get("price_with_sale")))
                                .doOnNext(newJson -> subJson.put((String) map.get("name"), newJson))
                )
                .takeLast(1)
                .doOnNext(a -> json.put(key, subJson))
                .map(a -> json)
                .defaultIfEmpty(json);
    }

    /**
     * Wraps params under a single key: "errors" with {code=3} yields {"errors":{"code":3}}.
     */
    private Observable<String> handleParams(String key, Map<String, Object> params) {
        return Observable.just(new JSONObject())
                .doOnNext(json -> json.put(key, new JSONObject(params) ))
                .map(json -> json.toString())
                ;
    }


    /**
     * Expects a HashMap and copies only its "name" and "value" entries; a JSONException is logged
     * and the partly filled object is returned.
     */
    private JSONObject getPeriodJson(Object object) {
        JSONObject json = new JSONObject();
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (HashMap<String, Object>)object;
            json.put("name", map.get("name"));
            json.put("value", map.get("value"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private void bindViews() {
        activityPlayer = findViewById(R.id.activity_player);
        crossView = findViewById(R.id.close);
        offerView = findViewById(R.id.mywebview);
        timerView = findViewById(R.id.progress_timer);
        progressBar = findViewById(R.id.progress);
        // The progress bar stays hidden until onTimerStart applies the progress option.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Converts seconds to milliseconds so the maximums of both bars use the same unit as elapsed
     * ticks; 5 s gives a max of 5000.
     */
    public void startCrossTimer(int durationTime) {
        startTimer.onNext(durationTime * 1000);
        progressBar.setMax(durationTime * 1000);
        timerView.setMax(durationTime * 1000);
    }

    /**
     * Runs for every new limit, including resumed runs, and keeps the close button hidden while
     * counting.
     */
    private void onTimerStart(boolean timerOptionsActive, boolean progressOptionsActive) {
        progressBar.setVisibility(progressOptionsActive ? View.VISIBLE : View.GONE);
        timerView.setVisibility(!timerOptionsActive ? View.GONE : View.VISIBLE);
        crossView.setVisibility(View.GONE);
    }

    /**
     * Disposing the resume pipeline stops a later background and foreground round trip from
     * restarting a finished countdown. When the cross option is off, the button stays hidden and
     * clicks do nothing.
     */
    private void onTimerFinish(boolean crossOptionsActive) {
        if (timerDisposable != null) {
            timerDisposable.dispose();
        }
        timerView.setVisibility(View.GONE);
        crossView.setVisibility(crossOptionsActive ? View.VISIBLE : View.GONE);
        crossView.setOnClickListener(crossOptionsActive ? view -> finish() : view -> {});
    }

    private void updateTimerView(Long elapsed, Integer limit) {
        // Elapsed values are multiples of PERIOD (30), so this check passes on every tick as well
        // as on the initial call with 0.
        if (elapsed % 10 == 0) {
            int currentSeconds = millisecondsToSeconds(limit - elapsed);
            timerView.setText(currentSeconds + "");
        }
    }

    /**
     * Rounds up to whole seconds above 1000 ms: 2690 becomes (2690 + 999) / 1000 = 3 in long
     * division. Anything up to 1000, including zero or negative values, shows 1.
     */
    private int millisecondsToSeconds(long number) {
        int secondsNumber = 1;
        if (number > 1000) {
            secondsNumber = (int) Math.floor((number + 999) / 1000);
        }
        return secondsNumber;
    }

    /**
     * Progress equals the time already used before this run plus elapsed. With a full 5000 ms, a
     * resumed limit of 2990 and 300 ms elapsed, that gives 5000 - 2990 + 300 = 2310.
     */
    private void updateProgressBar(Integer limit, Long elapsed, Integer startLimit) {
        progressBar.setProgress(limit-startLimit+elapsed.intValue());
        timerView.setProgress(limit - startLimit + elapsed.intValue());
    }

    private void hideSystemUI() {
        // Draws edge to edge; hidden bars reappear only briefly after a swipe.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(getWindow(), activityPlayer);
        windowInsetsController.hide(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
        windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    private void closeOfferActivityIfAdStatusNothing() {
        // Any status equal to Nothing finishes the screen, whenever it arrives.
        adStatus = AdStatusHandler.getAdStatus()
                .filter(adStatus -> SAdManagerStatus.Nothing == adStatus)
                .doOnNext(adStatus -> Logger.v(TAG, "closeOfferActivity AdStatus = " + adStatus))
                .doOnNext(adStatus -> finish())
                .subscribe();
    }

    @Override
    public void onActivityResult(int requestCode,int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // Request code, result code and the raw intent are republished as one map under
        // ACTIVITY_RESULT for subscribers on the Rx bus.
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("requestCode", requestCode);
        hashMap.put("resultCode", responseCode);
        hashMap.put("data", intent);
        Rx.publish(ACTIVITY_RESULT, TAG, hashMap);
    }
}
