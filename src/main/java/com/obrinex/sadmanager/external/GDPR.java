/*
 * Keeps consent-policy state in static BehaviorSubjects. Bus subscriptions registered in the
 * static initializer feed these subjects. app_json decides whether policy display is
 * custom-managed, policy_ready and policy_accepted record readiness and acceptance, and
 * policy_shown/policy_closed track visibility. Requests to show the policy are forwarded as local
 * events. isNeedBasePolicyShow combines these flags into a single start-up decision.
 */
package com.obrinex.sadmanager.external;

import com.obrinex.rxbase.Rx;
import com.obrinex.rxbase.exceptions.EcoParametersParsingException;
import com.obrinex.utils.Logger;

import io.reactivex.subjects.BehaviorSubject;

import org.json.JSONObject;

public class GDPR {

    static final String TAG = "eco-sad-gdpr";
    private static final String className = GDPR.class.getSimpleName();

    /**
     * Each subject starts with a default value, so getValue returns that value before any event
     * arrives.
     */
    static BehaviorSubject<Boolean> policyReady = BehaviorSubject.createDefault(false);
    static BehaviorSubject<Boolean> basePolicyAcceptStatus = BehaviorSubject.createDefault(false);
    static BehaviorSubject<Boolean> registerPolicyAcceptStatus = BehaviorSubject.createDefault(false);
    static BehaviorSubject<Boolean> policyClosedStatus = BehaviorSubject.createDefault(true);
    static BehaviorSubject<Boolean> isCustomManage = BehaviorSubject.createDefault(false);
    static BehaviorSubject<Boolean> showOnStart = BehaviorSubject.createDefault(false);

    static {
        // Only the first app_json counts. If gdpr_support is missing, optString yields an empty
        // string, which makes isCustomManage false.
        Rx.subscribe("app_json", JSONObject.class)
                .take(1)
                .map((jsonObject) -> jsonObject.optString("gdpr_support"))
                .map((type) -> type.equals("custom"))
                .subscribe((isCustom) -> isCustomManage.onNext(isCustom), (e) -> {
                    throw new EcoParametersParsingException("gdpr_support", GDPR.class.getSimpleName(), e);
                });

        Rx.subscribe("policy_ready", JSONObject.class)
                .doOnNext((jsonObject) -> showOnStart.onNext(jsonObject.optBoolean("show_on_start")))
                .subscribe((jsonObject) -> policyReady.onNext(true));

        // Only "base" and "register" change state; any other type is just logged as a warning.
        Rx.subscribe("policy_accepted", String.class)
                .subscribe((policyType) -> setPolicyStatus(policyType));


        //если работаем с локальной политикой и пользователь вызывает открытие политики
        Rx.subscribe("show_policy_content")
                .filter((map) -> isCustomManage.getValue())
                .subscribe((map) -> showPolicy());

        //пользователь вызывает открытие политики для регистрации
        Rx.subscribe("show_register_policy_content")
                .subscribe((map) -> showRegisterPolicy());

        //отслеживаем, закрыта политика или показана
        Rx.subscribe("policy_closed")
                .subscribe((map) -> policyClosedStatus.onNext(true));
        Rx.subscribe("policy_shown")
                .subscribe((map) -> policyClosedStatus.onNext(false));

        //сообщаем, что политика не будет показана при старте
        showOnStart
                .skip(1)
                .filter((value) -> !value)
                .subscribe((value) -> Rx.publish("policy_none", TAG));

    }

    /**
     * The body is empty. Calling it loads the class, which runs the static block and registers the
     * subscriptions.
     */
    public static void init() {

    }

    private static void setPolicyStatus(String msg) {
        switch (msg) {
            case "base" -> basePolicyAcceptStatus.onNext(true);
            case "register" -> registerPolicyAcceptStatus.onNext(true);
            default -> Logger.w(TAG, String.format("Type policy '%s' not found", msg));
        }
    }

    private static void showPolicy() {
        Rx.publish("show_policy_content_local", TAG);
    }

    private static void showRegisterPolicy() {
        Rx.publish("show_register_policy_content_local", TAG);
    }

    /**
     * This starts as true, so the policy counts as closed until a policy_shown event arrives.
     */
    static boolean isClose() { return policyClosedStatus.getValue(); }

    /**
     * Example: policy ready, show_on_start true, not custom-managed and not yet accepted gives
     * true. A later policy_accepted "base" turns it false.
     */
    static Boolean isNeedBasePolicyShow() { return !isAcceptBasePolicy() && availableBasePolicy() && !isCustomManage.getValue() && showOnStart.getValue(); }

    private static boolean availableBasePolicy() { return policyReady.getValue(); }

    private static boolean isAcceptBasePolicy() { return basePolicyAcceptStatus.getValue(); }
}
