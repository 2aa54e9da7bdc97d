package com.obrinex.analytics;

import android.app.Activity;

import com.obrinex.rxbase.Wrapper;

/**
 * The analytics module, started by Framework: it turns the SDK's events into analytic events
 * and keeps the ad status and the policy status.
 */
public class Analytic extends Wrapper {
    /**
     * Static and set by the constructor: null until an Analytic is built, and replaced if another
     * one is built.
     */
    private static PolicyHandler policyHandler;

    public Analytic() {
        new LoggerClient();
        new AdStatus(activity);
        policyHandler = new PolicyHandler(activity, keysJson);
    }

    /**
     * The analytics integrations start once its policy status is true.
     */
    public static PolicyHandler getPolicyHandler() {
        return policyHandler;
    }

    static Activity getActivity() {
        return activity.getValue();
    }
}
