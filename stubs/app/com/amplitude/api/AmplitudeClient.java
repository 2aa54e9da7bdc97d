package com.amplitude.api;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Stand-in for the Amplitude SDK's client, which is not served here. It sends nothing anywhere:
 * each event and revenue logged after initialize is written to the Android log under the tag
 * "Amplitude"; before initialize they are dropped.
 */
public class AmplitudeClient {
    private static final String TAG = "Amplitude";
    private String apiKey;

    public AmplitudeClient initialize(Context context, String apiKey) {
        this.apiKey = apiKey;
        Log.i(TAG, "initialize " + apiKey);
        return this;
    }

    public void logEvent(String eventType, JSONObject eventProperties) {
        if (apiKey != null) {
            Log.i(TAG, "logEvent " + eventType + " " + eventProperties);
        }
    }

    public void logRevenue(String productId, int quantity, double price) {
        if (apiKey != null) {
            Log.i(TAG, "logRevenue " + productId + " " + quantity + " " + price);
        }
    }
}
