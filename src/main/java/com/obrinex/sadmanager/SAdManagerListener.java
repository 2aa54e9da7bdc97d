/*
 * Callbacks from the ad manager to the app, grouped by content kind: standard banners, full-screen
 * content, rewarded video and native content. contentIsReady takes a list of single-entry maps
 * from an event key to that event's parameters. That is the same shape EventHandler builds for its
 * ready queue.
 */
package com.obrinex.sadmanager;

import android.view.View;

import java.util.List;
import java.util.Map;

/**
 * What the ad manager tells the app; every call comes on the main thread.
 */
public interface SAdManagerListener {

    void standardBannerIsReadyToShow(View contentView, Map<String, Object> banner);

    void standardBannerCloseButtonClicked();

    void fullScreenContentWillAppear(String contentType, String contentID);

    void fullScreenContentDidDisappear(String contentType);

    void contentViewIsFailedToShow(String contentType, RuntimeException e);

    void rewardedVideoIsReadyToShow();

    void rewardedVideoWillAppear();

    void rewardedVideoDidDisappear(boolean completedView);

    void rewardedVideoIsFailedToShow(RuntimeException e);

    void contentIsReady(List<Map<String, Map<String, Object>>> availableContentPositions);

    void nativeCloseButtonClicked(String nativeEventName);

    void nativeContentIsReadyToShow(List<String> nativeEventNames);

    void nativeContentWillAppear(String nativeEventName);

    void nativeContentDidDisappear(String nativeEventName);

    void nativeContentNeedClose(String nativeEventName);
}
