/*
 * Contract for the launch screen popup: create, show and dismiss its PopupWindow, track a progress
 * value, and rerun the popup after configuration changes.
 */
package com.obrinex.launchscreen.ui;

import android.widget.PopupWindow;

import io.reactivex.Observable;

/**
 * The full-screen popup of the launch screen.
 */
public interface LaunchScreenPopup {

    void setCustomFragment(CustomLayout layout);

    void dismissPopUp();

    void onProgressChanged(long newValue);

    void updateProgressView();

    boolean showPopup();

    PopupWindow createPopUp();

    void rerunPopUpOnConfigurationChange(Observable<Object> rerunPopup);
}
