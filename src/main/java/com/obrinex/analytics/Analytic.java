package com.obrinex.analytics;

import android.app.Activity;

import com.obrinex.rxbase.Wrapper;

/**
 * The analytics module, started by Framework: it turns the SDK's events into analytic events
 * and keeps the ad status and the policy status.
 */
public class Analytic extends Wrapper {

    public Analytic() {
        new LoggerClient();
        new AdStatus(activity);
        new PolicyHandler(activity, keysJson);
    }

    static Activity getActivity() {
        return activity.getValue();
    }
}
