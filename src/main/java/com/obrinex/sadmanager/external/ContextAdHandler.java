/*
 * Keeps track of native content: which native items are on screen now, and which views are
 * prepared and waiting to be placed. Each (eventName, view) pair pushed into
 * nativeReadyDevInterface is stored in nativePrepared. Every 100 ms the handler takes a snapshot
 * of the prepared keys and reports it to the callback handler, but only when the snapshot differs
 * from the one before. Bus events item_shown and item_closed with type "native" add names to
 * nativeShowing and remove them. present publishes one prepared view for a container and then
 * drops it from the prepared map.
 */
package com.obrinex.sadmanager.external;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.obrinex.rxbase.Rx;
import com.obrinex.sadmanager.CallbackHandler;
import com.obrinex.sadmanager.utils.SynchronizedMapHandler;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public class ContextAdHandler {

    private static String TAG = "eco-sad-external-native";

    /**
     * Holds the event names of native items now on screen. Only the bus subscriptions below change
     * it; getNativeShowing exposes it to callers.
     */
    private final Queue<String> nativeShowing = new ConcurrentLinkedQueue<>();
    /**
     * Being a BehaviorSubject, it replays its latest pair to each new subscriber. Every pair
     * pushed here becomes a prepared view.
     */
    private final BehaviorSubject<Pair<String, View>> nativeReadyDevInterface = BehaviorSubject.create();
    /**
     * A plain HashMap, so every access here goes through SynchronizedMapHandler; touching it
     * directly would bypass that handling.
     */
    private final Map<String, View> nativePrepared = new HashMap<>();

    private final CallbackHandler callbackHandler;

    public ContextAdHandler(CallbackHandler callbackHandler) {
        this.callbackHandler = callbackHandler;
        // The constructor registers these subscriptions once per instance, and nothing here
        // disposes them.
        nativeStatusChange();
        nativeQueueChanged();
    }

    public Queue<String> getNativeShowing() {
        return nativeShowing;
    }

    public BehaviorSubject<Pair<String, View>> getNativeReadyDevInterface() {
        return nativeReadyDevInterface;
    }

    public Map<String, View> getNativePrepared() {
        return nativePrepared;
    }

    private void nativeStatusChange() {
        Rx.subscribeOnComputation("item_closed")
                .filter(options -> "native".equals(options.get("type")))
                .filter(options -> options.containsKey("event_name"))
                .map(options -> options.get("event_name"))
                .filter(eventName -> nativeShowing.contains(eventName))

                .doOnNext(eventName -> nativeShowing.remove(eventName))
                .subscribe();

        // The !contains filter stops a name from being queued twice when item_shown repeats for
        // it.
        Rx.subscribeOnComputation("item_shown")
                .filter(options -> "native".equals(options.get("type")))
                .filter(options -> options.containsKey("event_name"))
                .map(options -> options.get("event_name"))
                .filter(eventName -> !nativeShowing.contains(eventName))

                .doOnNext(eventName -> nativeShowing.add((String) eventName))
                .subscribe();
    }

    private void nativeQueueChanged() {
        // The flatMap takes the window itself rather than its items, so one snapshot is taken per
        // 100 ms window, even an empty one. distinctUntilChanged compares the ArrayLists by order
        // and content. For example, preparing "a" and then presenting "a" reports [a] and then []
        // once each.
        nativeReadyDevInterface
                .doOnNext(pair -> SynchronizedMapHandler.add(pair.first, pair.second, nativePrepared))
                .window(100, TimeUnit.MILLISECONDS)
                // The keys are copied under SynchronizedMapHandler's lock, so a view prepared or
                // presented meanwhile cannot change the map mid-read.
                .flatMap(__ -> Observable.fromCallable(() -> {
                    synchronized (SynchronizedMapHandler.class) {
                        return new ArrayList<>(nativePrepared.keySet());
                    }
                }))
                .distinctUntilChanged()

                .doOnNext(keys -> callbackHandler.nativeQueueChanged().onNext(keys))
                .subscribe();
    }

    /**
     * An event name with no prepared view is ignored. The view is removed only after it is
     * published, so a second call with the same name does nothing until a new view is prepared.
     */
    public void present(String eventName, ViewGroup controller) {
        if (SynchronizedMapHandler.containsKey(eventName, nativePrepared)) {
            Rx.publish("present_native_content",
                    TAG,
                    "event_name",
                    eventName,
                    "content_view",
                    SynchronizedMapHandler.getValueByKey(eventName, nativePrepared),
                    "view_controller",
                    controller
            );

            SynchronizedMapHandler.remove(eventName, nativePrepared);
        }
    }
}
