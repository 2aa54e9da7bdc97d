/*
 * Watches content-ready batches for the present_launch_screen key. On the first batch that holds
 * it, the listener publishes an analytics log entry and asks SadManager to remove this listener.
 */
package com.obrinex.launchscreen;

import com.obrinex.rxbase.Rx;
import com.obrinex.sadmanager.SAdManagerListenerImpl;
import com.obrinex.sadmanager.SadManager;
import com.obrinex.utils.Logger;

import java.util.List;
import java.util.Map;

final class LaunchScreenSAdManagerListenerImpl extends SAdManagerListenerImpl {

    private static final String TAG = "eco-launchScreen-lslistener";

    private static final String PRESENT_LAUNCH_SCREEN = "present_launch_screen";
    private final String presentLaunchScreenEventName;

    public String getPresentLaunchScreenEventName() {
        return presentLaunchScreenEventName;
    }

    LaunchScreenSAdManagerListenerImpl() {
        // Always the fixed constant, so the getter returns present_launch_screen.
        presentLaunchScreenEventName = PRESENT_LAUNCH_SCREEN;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void contentIsReady(List<Map<String, Map<String, Object>>> events) {
        // Unlike the offer handler's listener, this override does not call super.contentIsReady.
        Logger.v(TAG, "contentIsReady->" + events);

        // The publish and the removal run once, for the first map in the batch that holds the key.
        for(Map<String, Map<String, Object>> event : events) {
            if(event.containsKey(PRESENT_LAUNCH_SCREEN)) {
                Rx.publish("analytic_inner_log_event", TAG, "event_name", PRESENT_LAUNCH_SCREEN);

                SadManager.removeSAdManagerListener(this);
                break;
            }
        }
    }
}
