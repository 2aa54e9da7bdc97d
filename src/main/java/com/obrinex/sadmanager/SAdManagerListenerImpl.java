/*
 * Every method body is empty, so a subclass that overrides nothing receives each callback
 * silently, including failures. contentViewIsFailedToShow and rewardedVideoIsFailedToShow drop
 * their exceptions unless they are overridden. A method added to SAdManagerListener needs an empty
 * body here as well, or this class stops compiling, because it is not abstract.
 */
package com.obrinex.sadmanager;

import android.view.View;

import java.util.List;
import java.util.Map;

/**
 * A listener that ignores every call; subclasses override what they need.
 */
public class SAdManagerListenerImpl implements SAdManagerListener {

    @Override
    public void standardBannerIsReadyToShow(View contentView, Map<String, Object> banner) {
    }

    @Override
    public void standardBannerCloseButtonClicked() {
    }

    @Override
    public void fullScreenContentWillAppear(String contentType, String contentID) {
    }

    @Override
    public void fullScreenContentDidDisappear(String contentType) {
    }

    @Override
    public void contentViewIsFailedToShow(String contentType, RuntimeException e) {
    }

    @Override
    public void rewardedVideoIsReadyToShow() {
    }

    @Override
    public void rewardedVideoWillAppear() {
    }

    @Override
    public void rewardedVideoDidDisappear(boolean completedView) {
    }

    @Override
    public void rewardedVideoIsFailedToShow(RuntimeException e) {
    }

    @Override
    public void contentIsReady(List<Map<String, Map<String, Object>>> availableContentPositions) {
    }

    @Override
    public void nativeCloseButtonClicked(String nativeEventName) {
    }

    @Override
    public void nativeContentIsReadyToShow(List<String> nativeEventNames) {
    }

    @Override
    public void nativeContentWillAppear(String nativeEventName) {
    }

    @Override
    public void nativeContentDidDisappear(String nativeEventName) {
    }

    @Override
    public void nativeContentNeedClose(String nativeEventName) {
    }
}
