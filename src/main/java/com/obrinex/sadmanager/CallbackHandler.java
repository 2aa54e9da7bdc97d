/*
 * Relays internal ad events to registered SAdManagerListener objects on the main thread. The
 * constructor subscribes to the Rx event bus, the SmartAdLoader loaded stream and two input
 * subjects, picks events by their "ad_kind" or "type" entry, and pushes each match into one
 * subject per listener callback held in a shared CallbackPublisher. addListener subscribes a
 * listener to each of those subjects and keeps the resulting Disposables in a DisposablePublisher
 * keyed by that listener; removeListener disposes them and drops the entry. Because every subject
 * is a PublishSubject, a listener sees only events emitted after it was added.
 */
package com.obrinex.sadmanager;

import android.view.View;

import com.obrinex.rxbase.Rx;
import com.obrinex.sadmanager.loading.SmartAdLoader;
import com.obrinex.sadmanager.support.SAdManagerStatus;
import com.obrinex.utils.Logger;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.OnErrorNotImplementedException;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes all use cases of the callbacks.
 */

public class CallbackHandler {
  /**
   * Every listener callback is delivered through observeOn on this scheduler, so listeners run on
   * the Android main thread whatever thread raised the event.
   */
  public static final Scheduler CALLBACK_THREAD = AndroidSchedulers.mainThread();

  private static String TAG = "eco-sad-callback";

  /**
   * Input side: other code calls onNext on the subjects returned by contentIsReadyCallback() and
   * nativeQueueChanged(), and the constructor relays each value unchanged to the matching
   * CallbackPublisher subject.
   */
  private final PublishSubject<List<Map<String, Map<String, Object>>>> contentIsReadyCallback = PublishSubject.create();
  private final PublishSubject<List<String>> nativeQueueChanged = PublishSubject.create();

  /**
   * Single fan-out point: every registered listener subscribes to the same subjects, so one event
   * reaches all listeners added at that time.
   */
  private final CallbackPublisher callbackPublisher;
  /**
   * Links each listener to its own subscriptions so removeListener can dispose exactly those; it
   * is a plain HashMap, so reads and writes go only through the synchronized addListener and
   * removeListener.
   */
  private final Map<SAdManagerListener, DisposablePublisher> sAdManagerListeners = new HashMap<>();

  /**
   * Builds the routing once per handler; the Disposables of these constructor subscriptions are
   * not kept, so they stay active for as long as their sources emit.
   */
  CallbackHandler() {
    callbackPublisher = new CallbackPublisher();

    // The status check runs per event, not at subscription: a rewarded ad that loads while the
    // status is anything other than AllElemets, RewardsOnly or RewardsAndOffers is dropped, and no
    // listener hears of it even if the status changes later.
    SmartAdLoader.loaded()
        .filter(stringObjectMap -> {
          Object kind = stringObjectMap.get("ad_kind");
          return "rewarded".equals(kind);
        })
        .filter(
            stringObjectMap ->
                (SadManager.getAdStatus().equals(SAdManagerStatus.AllElemets))
                    || (SadManager.getAdStatus().equals(SAdManagerStatus.RewardsOnly))
                    || (SadManager.getAdStatus().equals(SAdManagerStatus.RewardsAndOffers)))
        .doOnNext(stringObjectMap ->
            callbackPublisher.rewardedVideoIsReadyToShow.onNext(stringObjectMap))
        .subscribe(value -> Logger.d(TAG, "rewarded ready:" + value.get("banner_id")),
            error -> {
              // Logs the stream error and rethrows it wrapped, so the failure surfaces instead of
              // ending silently; most subscriptions below handle errors the same way.
              Logger.e(TAG, "smart_ad_loaded", error);
              throw new OnErrorNotImplementedException(error);
            });

    // Each Rx.subscribe call yields its own stream, so "cross_clicked" is subscribed once per
    // kind, and a standard close click and a native close click reach different callbacks.
    Rx.subscribe("cross_clicked")
        .filter(stringObjectMap -> {
          Object kind = stringObjectMap.get("ad_kind");
          return "standard".equals(kind);
        })
        .doOnNext(stringObjectMap ->
            callbackPublisher.standardBannerCloseButtonClicked.onNext(stringObjectMap))
        .subscribe(value -> Logger.d(TAG, "standard banner close button clicked: " + value.get("banner_id")),
            error -> {
              Logger.e(TAG, "cross_clicked", error);
              throw new OnErrorNotImplementedException(error);
            });

    // The native listener later receives the "event_name" entry, which this path does not check
    // for, so a map without it passes null.
    Rx.subscribe("cross_clicked")
        .filter(stringObjectMap -> {
          Object kind = stringObjectMap.get("ad_kind");
          return "native".equals(kind);
        })
        .doOnNext(stringObjectMap ->
            callbackPublisher.nativeCloseButtonClicked.onNext(stringObjectMap))
        .subscribe(value -> Logger.d(TAG, "native close button clicked: " + value.get("banner_id")),
            error -> {
              Logger.e(TAG, "cross_clicked", error);
              throw new OnErrorNotImplementedException(error);
            });

    // Closed rewarded events carry the "item_completed" flag that addListener turns into the
    // listener's completion argument.
    Rx.subscribe("item_closed")
        .filter(stringObjectMap -> {
          Object kind = stringObjectMap.get("ad_kind");
          return "rewarded".equals(kind);
        })
        .doOnNext(stringObjectMap ->
            callbackPublisher.rewardedVideoDidDisappear.onNext(stringObjectMap))
        .subscribe(value -> Logger.d(TAG, "rewarded closed: " + value.get("banner_id")),
            error -> {
              Logger.e(TAG, "item_closed", error);
              throw new OnErrorNotImplementedException(error);
            });

    // Interstitial and offer events share the full-screen callbacks; a listener tells them apart
    // only by the "type" value it is handed.
    Rx.subscribe("item_closed")
        .filter(stringObjectMap -> "interstitial".equals(stringObjectMap.get("ad_kind")) || "offer".equals(stringObjectMap.get("ad_kind")))
        .doOnNext(stringObjectMap ->
            callbackPublisher.fullScreenContentDidDisappear.onNext(stringObjectMap))
        .subscribe(value -> Logger.d(TAG, "interstitial closed: " + value.get("banner_id")),
            error -> {
              Logger.e(TAG, "item_closed", error);
              throw new OnErrorNotImplementedException(error);
            });

    // Standard closed events are only logged; no listener callback is raised for them, unlike
    // standard close-button clicks.
    Rx.subscribe("item_closed")
        .filter(stringObjectMap -> {
          Object kind = stringObjectMap.get("ad_kind");
          return "standard".equals(kind);
        })
        .subscribe(value -> Logger.d(TAG, "standard closed: " + value.get("banner_id")),
            error -> {
              Logger.e(TAG, "item_closed", error);
              throw new OnErrorNotImplementedException(error);
            });

    // Shown rewarded events feed rewardedVideoWillAppear; the listener gets no fields from the
    // map.
    Rx.subscribe("item_shown")
        .filter(stringObjectMap -> {
          Object kind = stringObjectMap.get("ad_kind");
          return "rewarded".equals(kind);
        })
        .doOnNext(stringObjectMap ->
            callbackPublisher.rewardedVideoWillAppear.onNext(stringObjectMap))
        .subscribe(value -> Logger.d(TAG, "rewarded shown: " + value.get("banner_id")),
            error -> {
              Logger.e(TAG, "item_shown", error);
              throw new OnErrorNotImplementedException(error);
            });

    Rx.subscribe("item_shown")
        .filter(stringObjectMap -> "interstitial".equals(stringObjectMap.get("ad_kind")) || "offer".equals(stringObjectMap.get("ad_kind")))
        .doOnNext(stringObjectMap ->
            callbackPublisher.fullScreenContentWillAppear.onNext(stringObjectMap))
        .subscribe(value -> Logger.d(TAG, "interstitial shown: " + value.get("banner_id")),
            error -> {
              Logger.e(TAG, "item_shown", error);
              throw new OnErrorNotImplementedException(error);
            });

    // As with closing, standard shown events are only logged.
    Rx.subscribe("item_shown")
        .filter(stringObjectMap -> {
          Object kind = stringObjectMap.get("ad_kind");
          return "standard".equals(kind);
        })
        .subscribe(value -> Logger.d(TAG, "standard shown: " + value.get("banner_id")),
            error -> {
              Logger.e(TAG, "item_shown", error);
              throw new OnErrorNotImplementedException(error);
            });

    // Failure events split by kind: rewarded failures and interstitial or offer failures go to
    // separate callbacks, each reading a "throwable" entry from the map.
    Rx.subscribe("item_failed")
        .filter(stringObjectMap -> {
          Object kind = stringObjectMap.get("ad_kind");
          return "rewarded".equals(kind);
        })
        .doOnNext(stringObjectMap ->
            callbackPublisher.rewardedVideoIsFailedToShow.onNext(stringObjectMap))
        .subscribe(value -> Logger.d(TAG, "rewarded failed shown: " + value.get("banner_id")),
            error -> {
              Logger.e(TAG, "item_failed", error);
              throw new OnErrorNotImplementedException(error);
            });

    Rx.subscribe("item_failed")
        .filter(stringObjectMap -> "interstitial".equals(stringObjectMap.get("ad_kind")) || "offer".equals(stringObjectMap.get("ad_kind")))
        .doOnNext(stringObjectMap ->
            callbackPublisher.contentViewIsFailedToShow.onNext(stringObjectMap))
        .subscribe(value -> Logger.d(TAG, "interstitial failed shown: " + value.get("banner_id")),
            error -> {
              Logger.e(TAG, "item_failed", error);
              throw new OnErrorNotImplementedException(error);
            });


    // Forwarded with no kind filter and no ad status check, unlike the rewarded-ready path above.
    Rx.subscribe("standard_ready_to_show")
        .doOnNext(stringObjectMap ->
            callbackPublisher.standardBannerIsReadyToShow.onNext(stringObjectMap))
        .subscribe(value -> Logger.d(TAG, "standard ready"),
            error -> {
              Logger.e(TAG, "standard_ready_to_show", error);
              throw new OnErrorNotImplementedException(error);
            });

    // Relays each list pushed through nativeQueueChanged() to the native ready callback.
    nativeQueueChanged
        .doOnNext(strings -> callbackPublisher.nativeContentIsReadyToShow.onNext(strings))
        .subscribe(value -> Logger.d(TAG, "native_queue_changed"));

    contentIsReadyCallback
        .doOnNext(value -> callbackPublisher.contentIsReady.onNext(value))
        .subscribe((value) -> Logger.d(TAG, "bannerspace ready"),
            error -> {
              Logger.e(TAG, "banner_space_ready", error);
              throw new OnErrorNotImplementedException(error);
            });


    // Native lifecycle events are matched on "type" rather than "ad_kind" and observed on the
    // computation scheduler; maps without an "event_name" key are dropped, and that entry is the
    // only value the native listener callbacks receive.
    Rx.subscribeOnComputation("item_closed")
        .filter(stringObjectMap -> {
          Object type = stringObjectMap.get("type");
          return "native".equals(type);
        })
        .filter( stringObjectMap -> stringObjectMap.containsKey("event_name"))
        .doOnNext(stringObjectMap -> callbackPublisher.nativeContentDidDisappear.onNext(stringObjectMap))
        .subscribe();

    // Same rules as the native closed path: a native "type" and an "event_name" key are both
    // required.
    Rx.subscribeOnComputation("item_shown")
        .filter(stringObjectMap -> {
          Object type = stringObjectMap.get("type");
          return "native".equals(type);
        })
        .filter( stringObjectMap -> stringObjectMap.containsKey("event_name"))
        .doOnNext(stringObjectMap -> callbackPublisher.nativeContentWillAppear.onNext(stringObjectMap))
        .subscribe();

    // "need_close" has no other subscription in this handler; it reaches listeners only through
    // this native path.
    Rx.subscribeOnComputation("need_close")
        .filter(stringObjectMap -> {
          Object type = stringObjectMap.get("type");
          return "native".equals(type);
        })
        .filter( stringObjectMap -> stringObjectMap.containsKey("event_name"))
        .doOnNext(stringObjectMap -> callbackPublisher.nativeContentNeedClose.onNext(stringObjectMap))
        .subscribe();

  }

  /**
   * Returns the input subject itself; values pushed into it reach listeners through the
   * constructor relay.
   */
  public PublishSubject<List<Map<String, Map<String, Object>>>> contentIsReadyCallback() {
    return contentIsReadyCallback;
  }

  /**
   * Returns the native queue input subject; each list pushed here is relayed to every listener's
   * nativeContentIsReadyToShow.
   */
  public PublishSubject<List<String>> nativeQueueChanged() {
    return nativeQueueChanged;
  }

  /**
   * Registers a listener once: a listener already present, or null, returns without subscribing.
   * Each of the fifteen subscriptions observes on CALLBACK_THREAD, logs at verbose level, then
   * calls the listener. If the listener or a cast throws, RxJava passes that to the error
   * consumer, which logs it; that one subscription ends while the listener's other callbacks keep
   * working.
   */
  synchronized void addListener(final SAdManagerListener sAdManagerListener) {
    if (sAdManagerListeners.containsKey(sAdManagerListener)) {
      return;
    }
    if (sAdManagerListener == null) {
      return;
    }

    String nameSubscriber = sAdManagerListener.getClass().getName();

    // Keeps the class name from its last dot onward, dot included, for log lines; e.g.
    // "a.b.MyListener" becomes ".MyListener".
    nameSubscriber = nameSubscriber.substring(nameSubscriber.lastIndexOf("."));

    final DisposablePublisher disposablePublisher = new DisposablePublisher(nameSubscriber);

    // The event map must carry a View under "view" and a Map under "options"; a value of another
    // type throws ClassCastException inside the consumer.
    disposablePublisher.standardBannerIsReadyToShow = callbackPublisher.standardBannerIsReadyToShow
        .observeOn(CALLBACK_THREAD)
        .doOnNext((value) ->
            Logger.v(TAG, disposablePublisher.getNameSubscriber() + ": Call " + "standardBannerIsReadyToShow" + " with options : " + (Map) value.get("options"))
        )
        .subscribe(
            (response) ->
                sAdManagerListener.standardBannerIsReadyToShow((View) response.get("view"), (Map<String, Object>) response.get("options")),
            e ->
                Logger.e(TAG, disposablePublisher.getNameSubscriber() + ": Error call : " + e.getMessage())
        );

    // Only the log line reads the map; the listener callback takes no arguments.
    disposablePublisher.standardBannerCloseButtonClicked = callbackPublisher.standardBannerCloseButtonClicked
        .observeOn(CALLBACK_THREAD)
        .doOnNext((value) ->
            Logger.v(TAG, disposablePublisher.getNameSubscriber() + ": Call " + "standardBannerCloseButtonClicked" + " " + value.get("banner_id"))
        )
        .subscribe(
            (response) ->
                sAdManagerListener.standardBannerCloseButtonClicked(),
            e ->
                Logger.e(TAG, disposablePublisher.getNameSubscriber() + ": Error call : " + e.getMessage())
        );

    // Passes the "type" and "banner_id" entries as Strings; an absent key passes null.
    disposablePublisher.fullScreenContentWillAppear = callbackPublisher.fullScreenContentWillAppear
        .observeOn(CALLBACK_THREAD)
        .doOnNext((value) ->
            Logger.v(TAG, disposablePublisher.getNameSubscriber() + ": Call " + "fullScreenContentWillAppear" + " " + value.get("banner_id")
                + " :type " + value.get("type"))
        )
        .subscribe(
            (response) ->
                sAdManagerListener.fullScreenContentWillAppear((String) response.get("type"), (String) response.get("banner_id")),
            e ->
                Logger.e(TAG, disposablePublisher.getNameSubscriber() + ": Error call : " + e.getMessage())
        );


    disposablePublisher.fullScreenContentDidDisappear = callbackPublisher.fullScreenContentDidDisappear
        .observeOn(CALLBACK_THREAD)
        .doOnNext((value) ->
            Logger.v(TAG, disposablePublisher.getNameSubscriber() + ": Call " + "fullScreenContentDidDisappear" + " " + value.get("banner_id"))
        )
        .subscribe(
            (response) ->
                sAdManagerListener.fullScreenContentDidDisappear((String) response.get("type")),
            e ->
                Logger.e(TAG, disposablePublisher.getNameSubscriber() + ": Error call : " + e.getMessage())
        );

    // The "throwable" entry is cast to RuntimeException, so the publisher must store a
    // RuntimeException or null there.
    disposablePublisher.contentViewIsFailedToShow = callbackPublisher.contentViewIsFailedToShow
        .observeOn(CALLBACK_THREAD)
        .doOnNext((value) ->
            Logger.v(TAG, disposablePublisher.getNameSubscriber() + ": Call " + "contentViewIsFailedToShow" + " " + value.get("banner_id"))
        )
        .subscribe(
            (response) ->
                sAdManagerListener.contentViewIsFailedToShow((String) response.get("type"), (RuntimeException) response.get("throwable")),
            e ->
                Logger.e(TAG, disposablePublisher.getNameSubscriber() + ": Error call : " + e.getMessage())
        );

    // Fires only for rewarded loads that passed the constructor's ad status filter; the listener
    // gets no details of which ad.
    disposablePublisher.rewardedVideoIsReadyToShow = callbackPublisher.rewardedVideoIsReadyToShow
        .observeOn(CALLBACK_THREAD)
        .doOnNext((value) ->
            Logger.v(TAG, disposablePublisher.getNameSubscriber() + ": Call " + "rewardedVideoIsReadyToShow" + " " + value.get("banner_id"))
        )
        .subscribe(
            (response) ->
                sAdManagerListener.rewardedVideoIsReadyToShow(),
            e ->
                Logger.e(TAG, disposablePublisher.getNameSubscriber() + ": Error call : " + e.getMessage())
        );

    disposablePublisher.rewardedVideoWillAppear = callbackPublisher.rewardedVideoWillAppear
        .observeOn(CALLBACK_THREAD)
        .doOnNext((value) ->
            Logger.v(TAG, disposablePublisher.getNameSubscriber() + ": Call " + "rewardedVideoWillAppear" + " " + value.get("banner_id"))
        )
        .subscribe(
            (response) ->
                sAdManagerListener.rewardedVideoWillAppear(),
            e ->
                Logger.e(TAG, disposablePublisher.getNameSubscriber() + ": Error call : " + e.getMessage())
        );

    // Boolean.TRUE.equals turns a missing, null or non-Boolean "item_completed" into false; only a
    // Boolean true reports completion.
    disposablePublisher.rewardedVideoDidDisappear = callbackPublisher.rewardedVideoDidDisappear
        .observeOn(CALLBACK_THREAD)
        .doOnNext((value) ->
            Logger.v(TAG, disposablePublisher.getNameSubscriber() + ": Call " + "rewardedVideoDidDisappear"
                + ", completable :  " + value.get("item_completed") + " " + value.get("banner_id")
            )
        )
        .subscribe(
            (response) ->
                sAdManagerListener.rewardedVideoDidDisappear(Boolean.TRUE.equals(response.get("item_completed"))),
            e ->
                Logger.e(TAG, disposablePublisher.getNameSubscriber() + ": Error call : " + e.getMessage())
        );

    // The "throwable" entry is cast to RuntimeException here as well.
    disposablePublisher.rewardedVideoIsFailedToShow = callbackPublisher.rewardedVideoIsFailedToShow
        .observeOn(CALLBACK_THREAD)
        .doOnNext((value) ->
            Logger.v(TAG, disposablePublisher.getNameSubscriber() + ": Call " + "rewardedVideoIsFailedToShow" + " " + value.get("banner_id"))
        )
        .subscribe(
            (response) ->
                sAdManagerListener.rewardedVideoIsFailedToShow((RuntimeException) response.get("throwable")),
            e ->
                Logger.e(TAG, disposablePublisher.getNameSubscriber() + ": Error call : " + e.getMessage())
        );

    // Passes the whole list from contentIsReadyCallback() straight to the listener.
    disposablePublisher.contentIsReady = callbackPublisher.contentIsReady
        .observeOn(CALLBACK_THREAD)
        .doOnNext((value) ->
            Logger.v(TAG, disposablePublisher.getNameSubscriber() + ": Call " + "contentIsReady" + " " + value)
        )
        .subscribe(
            (response) ->
                sAdManagerListener.contentIsReady(response),
            e ->
                Logger.e(TAG, disposablePublisher.getNameSubscriber() + ": Error call : " + e.getMessage())
        );

    // Native close clicks arrive from the bus without an "event_name" check, so an absent entry
    // reaches the listener as null.
    disposablePublisher.nativeCloseButtonClicked = callbackPublisher.nativeCloseButtonClicked
        .observeOn(CALLBACK_THREAD)
        .doOnNext((value) ->
            Logger.v(TAG, disposablePublisher.getNameSubscriber() + ": Call " + "nativeCloseButtonClicked" + " " + value.get("banner_id"))
        )
        .subscribe(
            (response) ->
                sAdManagerListener.nativeCloseButtonClicked((String) response.get("event_name")),
            e ->
                Logger.e(TAG, disposablePublisher.getNameSubscriber() + ": Error call : " + e.getMessage())
        );

    // Passes the list pushed to nativeQueueChanged() unchanged.
    disposablePublisher.nativeContentIsReadyToShow = callbackPublisher.nativeContentIsReadyToShow
        .observeOn(CALLBACK_THREAD)
        .doOnNext((value) ->
            Logger.v(TAG, disposablePublisher.getNameSubscriber() + ": Call " + "nativeContentIsReadyToShow" + " " + value)
        )
        .subscribe(
            (response) ->
                sAdManagerListener.nativeContentIsReadyToShow(response),
            e ->
                Logger.e(TAG, disposablePublisher.getNameSubscriber() + ": Error call : " + e.getMessage())
        );

    // The native lifecycle callbacks below hand the listener only the "event_name" String, which
    // the constructor's filter guarantees is present as a key.
    disposablePublisher.nativeContentWillAppear = callbackPublisher.nativeContentWillAppear
        .observeOn(CALLBACK_THREAD)
        .doOnNext((value) ->
            Logger.v(TAG, disposablePublisher.getNameSubscriber() + ": Call " + "nativeContentWillAppear" + " " + value)
        )
        .subscribe(
            (response) ->
                sAdManagerListener.nativeContentWillAppear((String) response.get("event_name")),
            e ->
                Logger.e(TAG, disposablePublisher.getNameSubscriber() + ": Error call : " + e.getMessage())
        );

    disposablePublisher.nativeContentDidDisappear = callbackPublisher.nativeContentDidDisappear
        .observeOn(CALLBACK_THREAD)
        .doOnNext((value) ->
            Logger.v(TAG, disposablePublisher.getNameSubscriber() + ": Call " + "nativeContentDidDisappear" + " " + value)
        )
        .subscribe(
            (response) ->
                sAdManagerListener.nativeContentDidDisappear((String) response.get("event_name")),
            e ->
                Logger.e(TAG, disposablePublisher.getNameSubscriber() + ": Error call : " + e.getMessage())
        );

    disposablePublisher.nativeContentNeedClose = callbackPublisher.nativeContentNeedClose
        .observeOn(CALLBACK_THREAD)
        .doOnNext((value) ->
            Logger.v(TAG, disposablePublisher.getNameSubscriber() + ": Call " + "nativeContentNeedClose" + " " + value)
        )
        .subscribe(
            (response) -> sAdManagerListener.nativeContentNeedClose((String) response.get("event_name")),
            e ->
                Logger.e(TAG, disposablePublisher.getNameSubscriber() + ": Error call : " + e.getMessage())
        );

    // The entry is stored only after all subscriptions exist, and the method is synchronized, so
    // removeListener never finds a half-filled DisposablePublisher.
    sAdManagerListeners.put(sAdManagerListener, disposablePublisher);
    Logger.v(TAG, sAdManagerListener.getClass().getName() + " SAdManagerListener add to handler");
    Logger.v(TAG, "SAdManagerListeners:" + sAdManagerListeners.toString());
  }

  /**
   * Unknown listeners, including ones already removed, are ignored. Disposing each subscription
   * stops further deliveries to this listener; the shared subjects and the constructor routing
   * stay intact for other listeners.
   */
  synchronized void removeListener(SAdManagerListener sAdManagerListener) {
    if (!sAdManagerListeners.containsKey(sAdManagerListener)) {
      return;
    }

    final DisposablePublisher disposablePublisher = sAdManagerListeners.get(sAdManagerListener);

    disposablePublisher.standardBannerIsReadyToShow.dispose();
    disposablePublisher.standardBannerCloseButtonClicked.dispose();
    disposablePublisher.fullScreenContentWillAppear.dispose();
    disposablePublisher.fullScreenContentDidDisappear.dispose();
    disposablePublisher.contentViewIsFailedToShow.dispose();
    disposablePublisher.rewardedVideoIsReadyToShow.dispose();
    disposablePublisher.rewardedVideoWillAppear.dispose();
    disposablePublisher.rewardedVideoDidDisappear.dispose();
    disposablePublisher.rewardedVideoIsFailedToShow.dispose();
    disposablePublisher.contentIsReady.dispose();
    disposablePublisher.nativeCloseButtonClicked.dispose();
    disposablePublisher.nativeContentIsReadyToShow.dispose();
    disposablePublisher.nativeContentWillAppear.dispose();
    disposablePublisher.nativeContentDidDisappear.dispose();
    disposablePublisher.nativeContentNeedClose.dispose();

    // Removing the entry lets the same listener be added again later with fresh subscriptions.
    sAdManagerListeners.remove(sAdManagerListener);

    Logger.v(TAG, sAdManagerListener.getClass().getName() + " SAdManagerListener remove from handler");
  }

  /**
   * One subject per listener callback: the constructor's routing writes into these, and each
   * addListener call subscribes to every one of them.
   */
  private class CallbackPublisher {

    PublishSubject<Map<String, Object>> standardBannerIsReadyToShow = PublishSubject.create();
    PublishSubject<Map<String, Object>> standardBannerCloseButtonClicked = PublishSubject.create();
    PublishSubject<Map<String, Object>> fullScreenContentWillAppear = PublishSubject.create();
    PublishSubject<Map<String, Object>> fullScreenContentDidDisappear = PublishSubject.create();
    PublishSubject<Map<String, Object>> contentViewIsFailedToShow = PublishSubject.create();

    PublishSubject<Map<String, Object>> rewardedVideoIsReadyToShow = PublishSubject.create();
    PublishSubject<Map<String, Object>> rewardedVideoWillAppear = PublishSubject.create();
    PublishSubject<Map<String, Object>> rewardedVideoDidDisappear = PublishSubject.create();
    PublishSubject<Map<String, Object>> rewardedVideoIsFailedToShow = PublishSubject.create();

    /**
     * Carries the whole list pushed to contentIsReadyCallback() rather than a single event map.
     */
    PublishSubject<List<Map<String, Map<String, Object>>>> contentIsReady = PublishSubject.create();

    // native callbacks
    PublishSubject<Map<String, Object>> nativeCloseButtonClicked = PublishSubject.create();
    /**
     * Carries the string list from nativeQueueChanged() rather than an event map.
     */
    PublishSubject<List<String>> nativeContentIsReadyToShow = PublishSubject.create();
    PublishSubject<Map<String, Object>> nativeContentWillAppear = PublishSubject.create();
    PublishSubject<Map<String, Object>> nativeContentDidDisappear = PublishSubject.create();
    PublishSubject<Map<String, Object>> nativeContentNeedClose = PublishSubject.create();

  }

  /**
   * Holds one listener's subscriptions, one field per CallbackPublisher subject of the same name,
   * plus the short class name used in log lines; the fields are filled only by addListener.
   */
  private class DisposablePublisher {

    Disposable standardBannerIsReadyToShow;
    Disposable standardBannerCloseButtonClicked;
    Disposable fullScreenContentWillAppear;
    Disposable fullScreenContentDidDisappear;
    Disposable contentViewIsFailedToShow;

    Disposable rewardedVideoIsReadyToShow;
    Disposable rewardedVideoWillAppear;
    Disposable rewardedVideoDidDisappear;
    Disposable rewardedVideoIsFailedToShow;

    Disposable contentIsReady;

    // native callbacks
    Disposable nativeCloseButtonClicked;
    Disposable nativeContentIsReadyToShow;
    Disposable nativeContentWillAppear;
    Disposable nativeContentDidDisappear;
    Disposable nativeContentNeedClose;

    private final String nameSubscriber;

    private DisposablePublisher(String nameSubscriber) {
      this.nameSubscriber = nameSubscriber;
    }

    public String getNameSubscriber() {
      return nameSubscriber;
    }
  }
}
