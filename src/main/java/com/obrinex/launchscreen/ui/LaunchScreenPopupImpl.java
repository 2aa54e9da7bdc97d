/*
 * Shows launch-screen content in a full-screen PopupWindow over the activity currently held by the
 * BehaviorSubject. createPopUp must run before showPopup or onProgressChanged, because both use
 * popupWindow directly; dismissPopUp sets it back to null. The CustomLayout is built once and
 * reused by every later createPopUp: a preset layout if one was given, otherwise a WebViewLayout
 * for the offer path. rerunPopUpOnConfigurationChange chains dismiss, create and show after each
 * configuration change.
 */
package com.obrinex.launchscreen.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.obrinex.launchscreen.options.LSOptionsCluster;
import com.obrinex.rxbase.ActivityCallback;
import com.obrinex.rxbase.ComponentCallback;
import com.obrinex.rxbase.Wrapper;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Class to show a popup window
 */
public final class LaunchScreenPopupImpl implements LaunchScreenPopup {
    private static final String TAG = "eco-launchScreen-popup";

    private LSOptionsCluster optionsLaunchScreen;
    /**
     * Content reused across popups; it is set by setCustomFragment or on the first createPopUp.
     */
    private CustomLayout layout;
    private PopupWindow popupWindow = null;
    private BehaviorSubject<Activity> activityBehaviorSubject;

    public LaunchScreenPopupImpl(BehaviorSubject<Activity> activityBehaviorSubject, LSOptionsCluster options) {
        this.optionsLaunchScreen = options;
        this.activityBehaviorSubject = activityBehaviorSubject;
    }

    @Override
    public void setCustomFragment(CustomLayout layout) {
        this.layout = layout;
    }

    @Override
    public void dismissPopUp() {
        try {
            // The null and isShowing checks make dismissing a hidden or never-created popup a
            // no-op. Failures are only reported and never rethrown, so callers can dismiss without
            // guarding.
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        } catch (IllegalArgumentException e) {
            Wrapper.ecoErrorSend(TAG, e);
        } catch (Exception e) {
            /*Other exception*/
            Wrapper.ecoErrorSend(TAG, e);
        } finally {
            /*Drop the reference so the next createPopUp starts with a fresh popup window*/
            popupWindow = null;
        }
    }

    @Override
    public void onProgressChanged(long newValue) {
        CustomLayout layout = (CustomLayout)popupWindow.getContentView();
        layout.onProgressChanged(newValue);
    }

    @Override
    public void updateProgressView() {
        // Only a showing popup is updated. Progress is set to getMaxDurationTime, the value
        // createPopUp used as the maximum, so the bar shows full.
        if (popupWindow != null && popupWindow.getContentView() != null && popupWindow.isShowing()) {
            CustomLayout layout = (CustomLayout) popupWindow.getContentView();
            if (layout != null) {
                layout.onProgressChanged(optionsLaunchScreen.getMaxDurationTime());
            }
        }
    }

    @Override
    public boolean showPopup() {
        try {
            /*Remove, if any, the fullscreen flag of the activity window*/
            activityBehaviorSubject.getValue().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // With clipping off, the window may extend past the screen limits, so together with
            // the layout flags below it can cover the status and navigation bar areas.
            popupWindow.setClippingEnabled(false);
            popupWindow.getContentView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
            // The popup is anchored to the activity's root decor view, centred, with no offset. If
            // the activity's window token is no longer valid, BadTokenException is thrown and
            // handled below as a failed show.
            popupWindow.showAtLocation(activityBehaviorSubject.getValue().getWindow().getDecorView().getRootView(), Gravity.CENTER, 0, 0);
        } catch (WindowManager.BadTokenException e) {
            Logger.e(TAG, e);
            Wrapper.ecoErrorSend(TAG, e);
            return false;
        }
        // The result reports whether the window actually appeared.
        return popupWindow.isShowing();
    }

    @Override
    public PopupWindow createPopUp() {
        // A preset layout takes priority; otherwise a WebViewLayout loading the offer path is
        // built against the current activity.
        CustomLayout customFragment = layout != null ? layout : new WebViewLayout(activityBehaviorSubject.getValue(),
                optionsLaunchScreen.getOfferOptions().getOfferPath());
        // Storing the layout makes later calls, such as a rerun after a configuration change,
        // reuse the same view instead of loading the page again.
        layout = customFragment;
        // Progress values for this popup run from 0 to getMaxDurationTime.
        customFragment.setMaxProgress(optionsLaunchScreen.getMaxDurationTime());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        customFragment.setLayoutParams(params);
        // A new window is built on every call, so the previous one should be dismissed first, as
        // the rerun chain does.
        popupWindow = new PopupWindow();
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setContentView(customFragment);
        return popupWindow;
    }

    /**
     * Recreates and shows the popup after each configuration change, once the activity is resumed,
     * until rerunPopup emits.
     *
     * @param rerunPopup stops the rerun when it emits
     */
    @Override
    public void rerunPopUpOnConfigurationChange(Observable<Object> rerunPopup) {
        // switchMap drops a pending wait when another configuration change arrives, so only the
        // latest change leads to one rerun, on the next onResumed. The steps run on the main
        // thread in the order dismiss, create, show, because show needs the window that create has
        // just built. An error is logged and ends the subscription.
        ComponentCallback.onConfigurationChange.takeUntil(rerunPopup)
                .switchMap(o -> ActivityCallback.onResumed.take(1))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext((activity) -> dismissPopUp())
                .doOnNext((activity) -> createPopUp())
                .doOnNext((activity) -> showPopup())
                .subscribe((activity) -> {
                    /*Do nothing, subscription must be there. Hence handling error with this combo*/
                    Logger.v(TAG, "rerunPopUpOnConfigurationChange");
                }, throwable -> {
                    Logger.e(TAG, throwable);
                });

    }
}
