/*
 * Turns content-ready notifications into a launch-screen offer signal. The constructor reads the
 * mode and event name from the options cluster and builds a listener. When the event name appears
 * among the keys of a ready batch, that listener calls sendReadyToShowEventName, which pushes the
 * name into a subject only in forced mode. Callers register the listener with the ad manager and
 * subscribe to the subject.
 */
package com.obrinex.launchscreen;

import com.obrinex.launchscreen.options.LSOptionsCluster;
import com.obrinex.sadmanager.SAdManagerListener;
import com.obrinex.sadmanager.SAdManagerListenerImpl;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.List;
import java.util.Map;

public class LaunchScreenOfferHandler {

    private static final String TAG = "eco-launchScreen-offer";

    /**
     * A BehaviorSubject replays its latest value, so a subscriber that arrives late still receives
     * the event name.
     */
    private final BehaviorSubject<String> launchScreenOfferEvent = BehaviorSubject.create();

    private final SAdManagerListener launchScreenContentSAdManagerListener;
    private final boolean isForceEvent;
    private final String eventName;

    public LaunchScreenOfferHandler(LSOptionsCluster lsOptionsCluster) {
        // Only the exact string forced enables emitting, and the parser falls back to that string
        // when no mode is given.
        isForceEvent = lsOptionsCluster.getMode().equals("forced");
        eventName = lsOptionsCluster.getEvent();
        Logger.v(TAG, "LaunchScreenOfferHandler(eventName=" + eventName + ")");

        launchScreenContentSAdManagerListener = new SAdManagerListenerImpl() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void contentIsReady(List<Map<String, Map<String, Object>>> events) {
                super.contentIsReady(events);

                // Keys of all maps are merged and deduplicated, so [{a, b}, {b}] gives [a, b];
                // with eventName b the offer is sent, otherwise the Maybe completes empty and
                // nothing is logged. The work runs on the computation scheduler, so the subject
                // emits on that thread.
                Observable.fromIterable(events)
                        .map(Map::keySet)
                        .flatMap(Observable::fromIterable)
                        .distinct()
                        .toList()
                        .filter(eventNames -> eventNames.contains(eventName))
                        .doOnSuccess(eventNames -> LaunchScreenOfferHandler.this.sendReadyToShowEventName())
                        .subscribeOn(Schedulers.computation())
                        .subscribe(eventNames -> Logger.v(TAG, eventName + " ready to show"),
                                e -> Logger.e(TAG, "check avalable eventname error " + e.getMessage()));
            }
        };
    }

    public BehaviorSubject<String> getLaunchScreenOfferEvent() {
        return launchScreenOfferEvent;
    }

    public SAdManagerListener getLaunchScreenContentSAdManagerListener() {
        return launchScreenContentSAdManagerListener;
    }

    public void sendReadyToShowEventName() {
        if (isForceEvent) {
            Logger.v(TAG, eventName + " sendReadyToShowEventName");
            launchScreenOfferEvent.onNext(eventName);
        } else {
            Logger.v(TAG, " sendReadyToShowEventName failed because ls mode is not force");
        }
    }

}
