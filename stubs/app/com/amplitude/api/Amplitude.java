package com.amplitude.api;

/**
 * Stand-in for the Amplitude SDK's entry point, which is not served here: it hands out the one
 * client that AmplitudeAdapter uses.
 */
public class Amplitude {
    private static final AmplitudeClient instance = new AmplitudeClient();

    public static AmplitudeClient getInstance() {
        return instance;
    }
}
