/*
 * Tracks GDPR policy acceptance in a static BehaviorSubject that emits true once and never false.
 * The static block takes the first of a policy_accepted event, a non_eu_policy_accepted event or
 * an internal signal. Constructed handlers raise that signal when the preference store already
 * records acceptance or when the app JSON sets gdpr_support to none. They also store acceptance
 * after a later policy_accepted.
 */
package com.obrinex.analytics;

import android.app.Activity;
import android.content.Context;

import com.obrinex.preferences.PreferenceStorage;
import com.obrinex.rxbase.Rx;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import org.json.JSONObject;

public class PolicyHandler {
    static final String POLICY_STATUS = "policy_status";
    static final String TAG = "eco-analytic-base-ph";
    /**
     * Created without a default, so subscribers see nothing until acceptance.
     */
    private static BehaviorSubject<Boolean> policyStatus = BehaviorSubject.create();
    /**
     * A PublishSubject does not replay, but the static block subscribes before any constructor
     * runs, so no signal sent from a constructor is lost.
     */
    private static PublishSubject<Boolean> policyAcceptedWithoutEvent = PublishSubject.create();

    public BehaviorSubject<Boolean> getPolicyStatus() {
        return policyStatus;
    }

    private PolicyHandler() {
    }

    static {
        Logger.d(TAG, "init");

        // Only the first source to fire counts; later events leave the status unchanged.
        Observable
                .merge(
                        Rx.subscribe("policy_accepted"),
                        Rx.subscribe("non_eu_policy_accepted"),

                        policyAcceptedWithoutEvent
                )
                .take(1)
                .subscribe(ok -> {
                    policyStatus.onNext(true);
                });
    }


    PolicyHandler(BehaviorSubject<Activity> activitySubject, BehaviorSubject<JSONObject> appJsonSubject) {
        activitySubject
                .take(1)
                .map(PolicyHandler::policyStatusFromPreference)
                .filter(aBoolean -> aBoolean)
                .subscribe(aBoolean -> {
                    policyAcceptedWithoutEvent.onNext(true);
                });
        // When no acceptance is stored yet, every policy_accepted after the first activity writes
        // true to the preferences.
        activitySubject
                .take(1)
                .filter(activity -> !policyStatusFromPreference(activity))
                .switchMap(activity -> Rx.subscribe("policy_accepted").doOnNext(map ->
                        savePolicyStatusToPreference(activity)))
                .subscribe(map -> Logger.d(TAG, "Policy status save to preference"));

        // Only the exact value none counts; any other gdpr_support value leaves acceptance to the
        // bus events.
        appJsonSubject
                .filter(json -> json.has("gdpr_support"))
                .map(json -> json.optString("gdpr_support"))
                .filter(gdprType -> gdprType.equals("none"))
                .subscribe(gdprType -> {
                    policyAcceptedWithoutEvent.onNext(true);
                });
    }


    private static void savePolicyStatusToPreference(Context context) {
        PreferenceStorage.putBoolean(context, "data_preference", POLICY_STATUS, true);
    }

    private static Boolean policyStatusFromPreference(Context context) {
        return PreferenceStorage.getBoolean(context, "data_preference", POLICY_STATUS, false);
    }
}
