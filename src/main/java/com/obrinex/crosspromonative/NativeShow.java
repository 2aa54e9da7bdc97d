package com.obrinex.crosspromonative;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;

import com.obrinex.rxbase.Rx;
import com.obrinex.rxbase.Wrapper;
import com.obrinex.utils.Logger;
import com.obrinex.utils.Views;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class NativeShow {

    private static final String TAG = "eco-native-presenter";

    public NativeShow(String bannerId, String eventName, Activity context, SubstrateLayout detailsView, ViewGroup destView) {

        // The view is attached to destView below, so it must belong to this same activity. On a
        // mismatch nothing is shown and no listeners are set up.
        if (!context.equals(destView.getContext())) {
            Logger.e(TAG, "View Controller context is not a context of the current activity");
            return;
        }

        if (!(detailsView instanceof SubstrateLayout)) {
            Logger.e(TAG, "Content View is not valid");
            return;
        }

        // Closes any SubstrateLayout already in this container first, so only one native item is
        // shown at a time. Each closed item reports item_closed with its own event name.
        closeChildrenOfViewController(destView);

        // A View can have only one parent, and addView throws IllegalStateException if it still
        // has one, so it is detached from any previous container first.
        Views.removeFromParent(detailsView);
        destView.addView(detailsView);

        detailsView.getBanner().setBackgroundColor(Color.TRANSPARENT);
        detailsView.itemShown(TAG, eventName);
        detailsView.getOptions();
        detailsView.getAnalyticData();
        detailsView.getCross().setOnClickListener(view -> detailsView.itemCrossClicked(TAG, eventName));
        // The countdown must start after the cross listener is set, because the timer decides when
        // the cross becomes visible.
        detailsView.startCrossTimer();
        stopper(detailsView, eventName, bannerId);
    }

    /**
     * Closes the item on whichever comes first: a native dismiss for this eventName, a native
     * dismiss with no event_name, or a native failure for this bannerId. take(1) closes it only
     * once, and the close runs on the main thread because it changes the view tree. An item closed
     * another way, such as replaced by a newer one, ends its stopper with its own item_closed.
     */
    private void stopper(SubstrateLayout detailsView, String eventName, String bannerId) {
        Observable.mergeArray(
                Rx.subscribe("item_dismiss")
                        .filter(m -> m.get("type").equals("native"))
                        .filter(m -> m.containsKey("event_name"))
                        .filter(m -> m.get("event_name").equals(eventName))
                        .doOnNext(b -> Logger.d(TAG, "item closed by event")),
                Rx.subscribe("item_dismiss")
                        .filter(m -> m.get("type").equals("native"))
                        .filter(m -> !m.containsKey("event_name"))
                        .doOnNext(b -> Logger.d(TAG, "item closed by event")),
                Rx.subscribe("item_failed")
                        .filter(m -> m.get("type").equals("native"))
                        .filter(m -> m.get("banner_id").equals(bannerId))
                        .doOnNext(b -> Logger.d(TAG, "item closed by error")))
                .take(1)
                .takeUntil(Rx.subscribe("item_closed")
                        .filter(m -> bannerId.equals(m.get("banner_id")) && eventName.equals(m.get("event_name"))))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(b -> closeBanner(detailsView, eventName))
                .subscribe(m -> Logger.d(TAG, "stopper task has been completed")
                        , e -> Wrapper.ecoErrorSend(TAG, e));
    }

    private void closeChildrenOfViewController(ViewGroup destView) {
        for (int i = 0; i < destView.getChildCount(); i++) {
            if (destView.getChildAt(i) instanceof SubstrateLayout) {
                SubstrateLayout detailsVisibleView = (SubstrateLayout) destView.getChildAt(i);
                closeBanner(detailsVisibleView, detailsVisibleView.getEventName());
            }
        }
    }

    /**
     * Detaches the view before reporting, so listeners of item_closed never see it still on
     * screen.
     */
    private void closeBanner(SubstrateLayout nativeItem, String eventName) {
        Views.removeFromParent(nativeItem);
        nativeItem.itemClosed(TAG, eventName);
    }
}
