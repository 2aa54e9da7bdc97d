/*
 * Shows that applying a newly fetched config ends a launch screen set to last 60 seconds. The test
 * waits until the launch screen is shown, then fetches the smartads and smartads_behaviour
 * providers. It waits for the waiting config to hold smartads_behaviour, applies it, and then
 * expects an item_closed for the launch screen.
 */
package com.obrinex.launchscreen;

import com.obrinex.acsconfig.ACSConfigManager;
import com.obrinex.acsconfig.ACSProvider;
import com.obrinex.rxbase.Rx;
import com.quatadex.bacteriaar.AppRun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import io.reactivex.observers.TestObserver;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class LaunchScreenInterruptionTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void aNewConfigClosesTheLaunchScreenBeforeItsDuration() throws Exception {
        try (StandInBackend backend = LaunchScreenManagerTest.startWithLaunchScreen(data.getRoot(), 60)) {
            // Both observers are subscribed before launch so the show and close events are not
            // missed.
            TestObserver<Map<String, Object>> shown = Rx.subscribe("item_shown").test();
            TestObserver<Map<String, Object>> closed = Rx.subscribe("item_closed").test();
            AppRun.launch();
            AppRun.idleUntil(() -> shown.values().stream().anyMatch(item -> "launch_screen".equals(item.get("ad_kind"))));

            List<ACSProvider> providers = new ArrayList<>(Arrays.asList(
                    new ACSProvider("smartads", new JSONObject()), new ACSProvider("smartads_behaviour", new JSONObject())));
            ACSConfigManager.fetchConfigForProviders(providers);
            // Fetch and apply are separate steps; the waiting config must contain the behaviour
            // provider before it is applied.
            AppRun.idleUntil(() -> ACSConfigManager.waitingConfig().getProvidersKeys().contains("smartads_behaviour"));
            ACSConfigManager.applyWaitingConfigForProviders(providers);
            // The launch screen would stay 60 s; the new config's flow closes it at once.
            AppRun.idleUntil(() -> closed.values().stream().anyMatch(item -> "launch_screen".equals(item.get("ad_kind"))));
        }
    }
}
