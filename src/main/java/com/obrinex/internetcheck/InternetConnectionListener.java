/*
 * Each listener gets one of these two calls per probe, on an io thread.
 */
package com.obrinex.internetcheck;

public interface InternetConnectionListener {

    void onInternetConnectionSucceeded();

    void onInternetConnectionNotEstablished();
}
