/*
 * Keeps the current ad display status in a replaying stream, restores it from preference storage
 * when the first activity is created, and writes each later status back to storage. init wires the
 * three subscriptions that do this work, so neither restore, persistence nor banner dismissal
 * happens before it runs. The same first created activity also builds the InternetState that other
 * code reads through getInternetState.
 */
package com.obrinex.sadmanager;

import android.app.Activity;
import android.util.Pair;

import com.obrinex.preferences.PreferenceStorage;
import com.obrinex.rxbase.ActivityCallback;
import com.obrinex.sadmanager.support.SAdManagerStatus;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

public class AdStatusHandler {

  private static final String TAG = "eco-sad-adstatus-handler";

  /**
   * Static and replaying, so a subscriber added in init still receives the last status set before
   * init ran.
   */
  private static final BehaviorSubject<SAdManagerStatus> adStatus = BehaviorSubject.create();
  private static BehaviorSubject<Activity> activityBehaviorSubject = BehaviorSubject.create();
  private static InternetState internetState;

  private AdStatusHandler() {
  }

  static void init(BehaviorSubject<Activity> activityBehaviorSubject) {

    AdStatusHandler.activityBehaviorSubject = activityBehaviorSubject;

    adStatusLoadFromPreferenceStorage();
    adStatusDismissShowingAd();
    adStatusSaveToPreferenceStorage();
  }

  private static void adStatusLoadFromPreferenceStorage() {

    // take(1) limits the restore to the first created activity; with nothing stored, the value
    // "all" is passed to SadManager.setAdStatus.
    ActivityCallback.onCreated.take(1)
        .doOnNext(activity -> SadManager.setAdStatus(SAdManagerStatus.get(PreferenceStorage.getString(activity, "ad_preferences", "ad_status", "all"))))
        .doOnNext(activity -> setInternetState(new InternetState(activity)))
        .subscribe();
  }

  private static void adStatusDismissShowingAd() {

    adStatus
        .filter(sAdManagerStatus -> !sAdManagerStatus.equals(SAdManagerStatus.AllElemets))
        .doOnNext(sAdManagerStatus -> SadManager.dismissStandardBanner())
        .subscribe();
  }

  private static void adStatusSaveToPreferenceStorage() {

    // combineLatest emits nothing until both a status and the first activity exist, then writes
    // every status change through that single activity.
    Observable.combineLatest(adStatus, activityBehaviorSubject.doOnNext((a) -> Logger.d(TAG, "activity ready")).take(1), Pair::create)
        .doOnNext(pair -> PreferenceStorage.putString(pair.second, "ad_preferences", "ad_status", pair.first.get()))
        .subscribe();
  }

  public static BehaviorSubject<SAdManagerStatus> getAdStatus() {
    return adStatus;
  }

  public static void setAdStatus(SAdManagerStatus status) {

    Logger.d(TAG, "setAdStatus(" + status + ")");

    adStatus.onNext(status);
  }

  public static InternetState getInternetState() {
    return internetState;
  }

  public static void setInternetState(InternetState internetState) {
    AdStatusHandler.internetState = internetState;
  }
}
