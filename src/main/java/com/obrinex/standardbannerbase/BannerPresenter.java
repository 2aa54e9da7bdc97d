/*
 * Shows one banner layout at a time, either added into a container view or shown in a shared
 * PopupWindow. It closes that banner when its activity stops, its refresh timer ends, a dismiss
 * event arrives, a newer banner is presented or a matching item_failed event is published.
 * presentBanner checks the request on a computation thread, fires innerDismiss to close the
 * previous banner and pushes the layout into the substrateLayout subject. After a 100 ms delay it
 * lays out and attaches the view on the main thread. The constructor's pipeline gives each pushed
 * layout a fresh abort subject, starts its stopper and switches to its resumer, so only the newest
 * banner's resumer stays active.
 */
package com.obrinex.standardbannerbase;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.obrinex.rxbase.ActivityCallback;
import com.obrinex.rxbase.Rx;
import com.obrinex.rxbase.Wrapper;
import com.obrinex.utils.Logger;
import com.obrinex.utils.Views;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Used as a single instance obtained from getInstance; its constructor subscribes to the event
 * bus, so those subscriptions exist from the first getInstance call onward.
 */
public class BannerPresenter {
    private static BannerPresenter instance = null;

    /**
     * Values passed to closeBanner; SHOULD_RELOAD makes it publish reload_standard after closing.
     */
    private static final boolean SHOULD_NOT_RELOAD = false;
    private static final boolean SHOULD_RELOAD = true;
    private static final String TAG = "eco-standard-base-presenter";
    //RelativeLayout rule indices compared in areViewsInSamePosition
    private static final List<Integer> PARENT_SIDE_RULES = new ArrayList<Integer>() {
        {
            add(RelativeLayout.ALIGN_PARENT_LEFT);
            add(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
    };

    /**
     * Each layout pushed here becomes the current banner: the constructor's pipeline starts its
     * stopper and switches to its resumer.
     */
    private PublishSubject<SubstrateLayout> substrateLayout = PublishSubject.create();

    /**
     * One window shared by all popup banners; closeBanner clears and dismisses it whenever any
     * banner closes, including banners shown in a container.
     */
    private final PopupWindow popupWindow = new PopupWindow();
    /**
     * Holds the latest of prepare_standard (false) and dismiss_standard (true), starting false; as
     * a BehaviorSubject it replays true to new subscribers until the next prepare_standard, so a
     * banner presented in that state is cut off at once.
     */
    private final BehaviorSubject<Boolean> outerDismiss = BehaviorSubject.createDefault(false);
    /**
     * Fired by every presentBanner before its layout is pushed, so it reaches only stoppers that
     * are already subscribed, which close the previous banner without reload.
     */
    private final PublishSubject<Boolean> innerDismiss = PublishSubject.create();

    private BannerPresenter() {
        // The stopper for a layout is subscribed on the main thread after the presentBanner call
        // that pushed it has already fired innerDismiss, so the new banner does not see its own
        // signal; switchMap disposes the previous layout's resumer when a newer layout arrives.
        substrateLayout
            .observeOn(AndroidSchedulers.mainThread())
            .map(substrateLayout -> Pair.create(substrateLayout, PublishSubject.<Boolean>create()))
            .doOnNext(pair -> stopper(pair.first, pair.second))
            .switchMap(pair -> resumer(pair.first, pair.second))
            .subscribe();

        // dismiss_standard reaches outerDismiss 50 ms late, so order can flip: a dismiss at t=0
        // followed by a prepare at t=10 ms leaves outerDismiss false at t=10 ms and true from t=50
        // ms.
        Observable.merge(
            Rx.subscribe("prepare_standard")
                .doOnNext(params -> Logger.v(TAG, "outerDismiss->false"))
                .map(params -> false),
            Rx.subscribeOnComputation("dismiss_standard").delay(50, TimeUnit.MILLISECONDS)
                .doOnNext(params -> Logger.v(TAG, "outerDismiss->true"))
                .map(params -> true)
        )
            .doOnNext(outerDismiss::onNext)
            .subscribe();
    }

    public static BannerPresenter getInstance() {
        if (instance == null) {
            instance = new BannerPresenter();
        }

        return instance;
    }

    /**
     * Emits true once the layout is attached to container, or completes without emitting when a
     * check fails or an outer dismiss is active; nothing happens until the caller subscribes.
     */
    Observable<Boolean> presentBanner(Activity activity, SubstrateLayout substrateLayout, ViewGroup container,
                                      Map<String, Object> params) {
        // takeUntil on the true values of outerDismiss ends the chain if a dismiss arrives during
        // the 100 ms delay, or at once if outerDismiss already holds true, so the view is then
        // never attached.
        return Observable.just(true)
            .observeOn(Schedulers.computation())
            .map(aBoolean -> {
                // The container's context must be this activity object itself; a view whose
                // context merely wraps the activity fails this check.
                if (!activity.equals(container.getContext())) {
                    Logger.e(TAG, "View Controller context is not a context of the current activity");
                    return false;
                }

                // The parameter is already typed SubstrateLayout, so instanceof is false only when
                // it is null.
                if (!(substrateLayout instanceof SubstrateLayout)) {
                    Logger.e(TAG, "Content View is not valid");
                    return false;
                }

                // Closes the banner currently shown, which its stopper maps to no reload, before
                // the new layout replaces it.
                innerDismiss.onNext(true);
                this.substrateLayout.onNext(substrateLayout);

                // item_shown is published before the delay, so it is sent even when a dismiss then
                // stops the view from being attached.
                Rx.publish("item_shown", TAG,
                    "banner_id", substrateLayout.getBannerId(),
                    "type", substrateLayout.getType(),
                    "ad_kind", substrateLayout.getAdKind(),
                    "analytic_data", substrateLayout.getAnalyticData()
                );

                return true;
            })
            .filter(aBoolean -> aBoolean)
            .delay(100, TimeUnit.MILLISECONDS)
            .takeUntil(outerDismiss.filter(aBoolean -> aBoolean))
            .observeOn(AndroidSchedulers.mainThread())
            .map(aBoolean -> {
                // Options change the layout params before the move; removeFromParent lets addView
                // succeed when the layout still has a parent, where Android would otherwise throw.
                applyParams(activity, substrateLayout, params);
                Views.removeFromParent(substrateLayout);
                container.addView(substrateLayout);

                return true;
            });
    }

    /**
     * Same flow as the container overload, but the layout goes into the shared popupWindow;
     * context must be the activity itself, since it is later cast to Activity.
     */
    Observable<Boolean> presentBanner(Activity activity, SubstrateLayout substrateLayout, Context context,
                                      Map<String, Object> params) {
        return Observable.just(true)
            .observeOn(Schedulers.computation())
            .map(aBoolean -> {
                if (!activity.equals(context)) {
                    Logger.e(TAG, "View Controller context is not a context of the current activity");
                    return false;
                }

                if (!(substrateLayout instanceof SubstrateLayout)) {
                    Logger.e(TAG, "Content View is not valid");
                    return false;
                }

                innerDismiss.onNext(true);
                Logger.e(TAG, "popupWindow.setContentView(substrateLayout)");
                this.substrateLayout.onNext(substrateLayout);

                Rx.publish("item_shown", TAG,
                    "banner_id", substrateLayout.getBannerId(),
                    "type", substrateLayout.getType(),
                    "ad_kind", substrateLayout.getAdKind(),
                    "analytic_data", substrateLayout.getAnalyticData()
                );

                return true;
            })
            .filter(aBoolean -> aBoolean)
            .delay(100, TimeUnit.MILLISECONDS)
            .takeUntil(outerDismiss.filter(aBoolean -> aBoolean))
            .observeOn(AndroidSchedulers.mainThread())
            .map(aBoolean -> {
                // The content view is set first because applyPopupParams reads it back to copy the
                // activity's system UI flags.
                popupWindow.setContentView(substrateLayout);
                applyParams(context, substrateLayout, params);
                Views.removeFromParent(substrateLayout);

                // Read after applyParams so the size reflects view_options; a MATCH_PARENT (-1) or
                // WRAP_CONTENT (-2) value passes to the popup as is.
                int w = substrateLayout.getLayoutParams().width;
                int h = substrateLayout.getLayoutParams().height;

                popupWindow.setWidth(w);
                popupWindow.setHeight(h);
                // The cast holds because the earlier check required context to equal activity.
                applyPopupParams((Activity)context, params);

                return true;
            });
    }

    /**
     * The popup is shown only when view_options is present; without it the window gets content and
     * size but is not shown here. The one position string yields both gravities, combined by
     * bitwise OR and shown at zero offset over the decor view's root.
     */
    private void applyPopupParams(Activity activity, Map<String, Object> params) {
        if (!params.containsKey("view_options")) {
            return;
        }
        Map<String, Object> viewOptions = (Map<String, Object>)params.get("view_options");
        String position = (String) viewOptions.get("position");

        int horizontalGravity = ViewUtils.parseHorizontalGravity(position);
        int verticalGravity = ViewUtils.parseVerticalGravity(position);

        // The activity's system UI visibility is passed to the content view so that the popup
        // follows the activity's window mode.
        popupWindow.getContentView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());

        popupWindow.showAtLocation(activity.getWindow().getDecorView().getRootView(), horizontalGravity | verticalGravity, 0, 0);
    }

    /**
     * Cross options run before view options, and the side check runs last so it sees the final
     * rules of both the cross button and the banner.
     */
    private void applyParams(Context context, SubstrateLayout substrateLayout, Map<String, Object> params) {

        View banner = substrateLayout.getBannerView();
        RelativeLayout crossHolder = substrateLayout.getCrossButtonArea();
        View crossBtn = substrateLayout.getCrossButton();


        applyCrossOptions(crossBtn, crossHolder, banner, params, substrateLayout);

        applyViewOptions(substrateLayout, banner, crossHolder, params);

        final int[] crossButtonRules = ( (RelativeLayout.LayoutParams) crossBtn.getLayoutParams() ).getRules();
        final int[] bannerRules = ( (RelativeLayout.LayoutParams) banner.getLayoutParams() ).getRules();
        // The rule arrays are indexed with PARENT_SIDE_RULES, so both views must carry
        // RelativeLayout.LayoutParams, or the cast fails.
        final boolean isSameSide = areViewsInSamePosition(crossButtonRules, bannerRules);
        // The holder's width and the same-side result are what ViewUtils receives to decide on the
        // cross button.
        ViewUtils.setCrossInvisibleIfNotFits(context, crossBtn, crossHolder.getLayoutParams().width, isSameSide);
    }

    //stop presenting when one of the conditions fires
    private synchronized void stopper(final SubstrateLayout substrateLayout, final PublishSubject<Boolean> abortCondition) {
        // Each banner gets its own stopper; its subscription ends only when its first source
        // fires, independently of the resumer.
        Logger.d(TAG, "new stopper");
        // Subscribed only for logging; the abort subject's consumer that matters is the resumer's
        // takeUntil.
        abortCondition
            .doOnNext(aborted -> Logger.d(TAG, "abortCondition"))
            .subscribe();

        // take(1) lets the first source close the banner and drops the rest. An activity stop
        // closes without reload and leaves abortCondition silent, so the resumer stays alive. The
        // timer runs only for "standard" banners without auto refresh and with a positive interval
        // in seconds, e.g. 30 closes after 30 s with reload. Dismiss events close without reload,
        // and a matching item_failed closes with reload. These last three also end the resumer.
        Observable.mergeArray(
            ActivityCallback.onStop.filter(activity -> activity.equals(substrateLayout.getContext()))
                .doOnNext(e -> Logger.d(TAG, "item closed by stop"))
                .map(e -> SHOULD_NOT_RELOAD),
            Observable
                .just(substrateLayout.getBannerRefreshInterval())
                .filter(interval -> substrateLayout.getType().equals("standard"))
                .filter(interval -> !substrateLayout.isAutoRefresh())
                .filter(interval -> interval > 0)
                .switchMap(interval -> Observable.timer(interval, TimeUnit.SECONDS))
                .doOnNext(e -> Logger.d(TAG, "item closed by timer"))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(e -> abortCondition.onNext(SHOULD_RELOAD))
                .map(e -> SHOULD_RELOAD),
            Observable.merge(outerDismiss.filter(aBoolean -> aBoolean), innerDismiss)
                .doOnNext(e -> Logger.d(TAG, "item closed by event"))
                .doOnNext(e -> abortCondition.onNext(SHOULD_RELOAD))
                .map(e -> SHOULD_NOT_RELOAD),
            Rx.subscribe("item_failed")
                .filter(params -> substrateLayout.getBannerId().equals(params.get("banner_id")))
                .doOnNext(e -> Logger.d(TAG, "item closed by error"))
                .doOnNext(e -> abortCondition.onNext(SHOULD_RELOAD))
                .map(e -> SHOULD_RELOAD)
        )
            .take(1)
            .cast(Boolean.class)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(shouldReload -> closeBanner(substrateLayout, shouldReload))
            .subscribe(
                e -> Logger.d(TAG, "stopper task has been completed"),
                e -> Wrapper.ecoErrorSend(TAG, e)
            );


    }


    //resume presenting one this layout if another contexts were used
    private synchronized Observable<Activity> resumer(final SubstrateLayout substrateLayout, final PublishSubject<Boolean> abortCondition) {
        final BehaviorSubject<Activity> lastResumed = BehaviorSubject.create();

        // Fed only while the stream returned below lives: it is disposed when that stream ends or
        // is replaced by a newer banner's.
        final Disposable feeding = ActivityCallback.onResumed
            .doOnNext(lastResumed::onNext)
            .subscribe(
                param -> {
                },
                e -> Wrapper.ecoErrorSend(TAG, e)
            );


        // Activities match by canonical class name, so a new instance of the banner's activity
        // class counts. Each match publishes reload_standard until abortCondition emits; since a
        // stop does not emit it, resuming after a stop triggers that reload.
        return lastResumed
            .filter(activity -> activity.getClass().getCanonicalName()
                .equals(substrateLayout.getContext().getClass().getCanonicalName()))
            .doOnNext(e -> Logger.d(TAG, "lastResumed same"))
            .doOnNext(e -> Logger.d(TAG, "item resumed"))
            .filter(activity -> activity.getClass().getCanonicalName()
                .equals(substrateLayout.getContext().getClass().getCanonicalName()))
            .doOnNext(e -> {
                Rx.publish("reload_standard", TAG, "banner_id", substrateLayout.getBannerId());
            })
            .takeUntil(abortCondition)
            .doFinally(feeding::dispose);
    }

    //destroy banner data
    private void closeBanner(SubstrateLayout substrateLayout, Boolean shouldReload) {
        Logger.d(TAG, "closeBanner");

        if (substrateLayout.getParent() != null && substrateLayout.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) substrateLayout.getParent();

            // Counts down from the last index so removing a child does not shift indices still to
            // visit; every SubstrateLayout under that parent is removed, not only this one.
            for (int j = parent.getChildCount() - 1; j >= 0; j--) {
                if (parent.getChildAt(j) instanceof SubstrateLayout) {
                    parent.removeViewAt(j);
                }
            }

            Views.removeFromParent(substrateLayout);
        }

        // Runs on every close, also for container banners, so whatever the popup shows at that
        // moment is dismissed too.
        popupWindow.setContentView(null);
        popupWindow.dismiss();
        Logger.d(TAG, "close popupWindow");
        Rx.publish("standard_closed", TAG,
                "banner_id", substrateLayout.getBannerId(),
                "type", substrateLayout.getType(),
                "ad_kind", substrateLayout.getAdKind(),
                "analytic_data", substrateLayout.getAnalyticData()
        );

        // Only the timer and item_failed paths pass true here; stop and dismiss paths pass false.
        if (shouldReload) {
            Rx.publish("reload_standard", TAG, "banner_id", substrateLayout.getBannerId());
        }
    }


    //check is cross button in the same position with the banner
    private boolean areViewsInSamePosition(int[] firstRules, int[] secondRules) {
        // Both arrays come from getRules, indexed by rule verb; the result is true only when both
        // views set ALIGN_PARENT_LEFT to RelativeLayout.TRUE, or both set ALIGN_PARENT_RIGHT, e.g.
        // both right-aligned gives true, cross left and banner right gives false.
        for (int rule : PARENT_SIDE_RULES) {
            if (firstRules[rule] == secondRules[rule] && firstRules[rule] == RelativeLayout.TRUE) {
                return true;
            }
        }
        return false;
    }

    //apply all cross button options from setting param
    private void applyCrossOptions(View crossBtn, RelativeLayout crossHolder, View banner,
                                   Map<String, Object> params, RelativeLayout substrateLayout) {
        // Without cross_options nothing changes, not even the default position.
        if (!params.containsKey("cross_options")) {
            return;
        }

        Map<String, Object> options = (Map<String, Object>) params.get("cross_options");

        if (options.containsKey("position")) {
            final String crossPosition = (String) options.get("position");

            final int horizontalCrossPosition = ViewUtils.parseCrossHorizontalPosition(crossPosition);
            final int verticalCrossPosition = ViewUtils.parseCrossVerticalPosition(crossPosition);

            crossBtn.setLayoutParams(
                ViewUtils.applyCrossPosition((RelativeLayout.LayoutParams) crossBtn.getLayoutParams(),
                    horizontalCrossPosition, verticalCrossPosition)
            );
        }

        if (options.containsKey("is_active")) {
            // The cast unboxes, so is_active must be an Integer; only 1 counts as active.
            final boolean active = (int) options.get("is_active") == 1;
            crossBtn.setVisibility(ViewUtils.applyCrossIsActive(active));
        }

        // A missing key means true; when present the value must be a Boolean. The default position
        // is applied whether or not a position was given.
        final boolean defaultCrossPositionMode = !options.containsKey("default_close_button_position")
            || (boolean) options.get("default_close_button_position");

        ViewUtils.applyCrossDefaultPosition(crossHolder, banner, defaultCrossPositionMode, substrateLayout, crossBtn);
    }

    //apply all position options from setting param
    private void applyViewOptions(RelativeLayout substrateLayout, View banner, RelativeLayout crossHolder,
                                  Map<String, Object> params) {
        // Without view_options all params stay as they are; a missing position key passes null to
        // the parsers.
        if (!params.containsKey("view_options")) {
            return;
        }

        Map<String, Object> options = (Map<String, Object>) params.get("view_options");

        final String viewPosition = (String) options.get("position");

        final int horizontalViewPosition = ViewUtils.parseViewHorizontalPosition(viewPosition);
        final int verticalViewPosition = ViewUtils.parseViewVerticalPosition(viewPosition);

        // The same horizontal and vertical position goes onto both the layout and the banner.
        substrateLayout.setLayoutParams(
            ViewUtils.applyViewPositionParams(horizontalViewPosition, verticalViewPosition, substrateLayout.getLayoutParams())
        );

        banner.setLayoutParams(
            ViewUtils.applyViewPositionParams(horizontalViewPosition, verticalViewPosition, banner.getLayoutParams())
        );

        // Must follow the banner's update, since the holder's params are derived from the banner's
        // new params; both must be RelativeLayout.LayoutParams for the casts.
        crossHolder.setLayoutParams(
            ViewUtils.applyViewCrossParams(horizontalViewPosition, verticalViewPosition,
                (RelativeLayout.LayoutParams) banner.getLayoutParams(),
                (RelativeLayout.LayoutParams) crossHolder.getLayoutParams())
        );
    }
}
