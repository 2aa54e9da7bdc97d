/*
 * Keeps the current ad status in a static BehaviorSubject that starts at "undefined", is fed by
 * "ad_status_changed" bus events and is persisted in the data_preference store. Each constructed
 * instance restores the saved status when the first activity arrives, then saves every status seen
 * while an activity is known.
 */
package com.obrinex.analytics;

import android.app.Activity;
import android.content.Context;

import com.obrinex.preferences.PreferenceStorage;
import com.obrinex.rxbase.Rx;
import com.obrinex.utils.Logger;

import io.reactivex.subjects.BehaviorSubject;

public class AdStatus {
    static final String AD_STATUS = "ad_status";
    static final String TAG = "eco-analytic-base-ash";
    private static BehaviorSubject<String> adStatus = BehaviorSubject.createDefault("undefined");

    public BehaviorSubject<String> getAdStatus() {
        return adStatus;
    }

    static {
        Logger.d(TAG, "init");
        Rx.subscribe("ad_status_changed", String.class)
                .subscribe(adStatus::onNext);
    }

    AdStatus(BehaviorSubject<Activity> activitySubject) {
        // A stored empty string is skipped, leaving the current value in place.
        activitySubject
                .take(1)
                .map(AdStatus::getAdStatusFromPreference)
                .filter(status -> !status.isEmpty())
                .subscribe(adStatus::onNext);
        // A status emitted while activitySubject is still empty is dropped, not saved later; the
        // current status replayed at subscription is saved only if an activity is already there.
        adStatus
                .withLatestFrom(activitySubject, (status, activity) -> {
                    saveAdStatusToPreference(activity, status);
                    return status;
                })
                .subscribe(adStatus -> Logger.v(TAG, "save ad_status " + adStatus));
    }


    private static void saveAdStatusToPreference(Context context, String status) {
        PreferenceStorage.putString(context, "data_preference", AD_STATUS, status);
    }

    private static String getAdStatusFromPreference(Context context) {
        return PreferenceStorage.getString(context, "data_preference", AD_STATUS, "undefined");
    }
}
