/*
 * Checks the internet-check bridge by recording each delegate message as "name:data" in a
 * copy-on-write list that the delegate can add to while idleUntil reads it. Reachability tests
 * serve the acs domain with StandInBackend: a check succeeds while it is open and reports
 * connectionNotEstablished once it is closed. The last test fakes connectivity broadcasts through
 * Robolectric's ConnectivityManager shadow. idleUntil runs the main looper until a condition holds
 * and fails after 10 s.
 */
package com.obrinex.unityiternetcheck;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quatadex.bacteriaar.AppRun;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class UnityInternetCheckTest {

    private final List<String> messages = new CopyOnWriteArrayList<>();

    @Before
    public void unityListens() {
        // Set before AppRun.launch, so the delegate is in place when the activity starts.
        UnityInternetCheck.setDelegateHandler((name, data) -> messages.add(name + ":" + data));
        AppRun.launch();
    }

    @Test
    public void checkAnswersWhetherTheHostIsReachable() throws Exception {
        String host = AppRun.acsDomain("main_acs_domain");
        try (StandInBackend backend = new StandInBackend(host, StandInBackend.DATA)) {
            // The no-argument check succeeds here while only the acs host is being served.
            UnityInternetCheck.checkInternetAccess();
            AppRun.idleUntil(() -> messages.contains("connectionSucceeded:"));
        }
        // The try block has closed the backend, so the same host is now unreachable.
        UnityInternetCheck.checkInternetAccess(host);
        AppRun.idleUntil(() -> messages.contains("connectionNotEstablished:"));
    }

    @Test
    public void periodicChecksRepeatUntilStopped() throws Exception {
        String host = AppRun.acsDomain("main_acs_domain");
        try (StandInBackend backend = new StandInBackend(host, StandInBackend.DATA)) {
            // At least two messages show that the check repeated before it is stopped.
            UnityInternetCheck.startInternetChecking(host, 1);
            AppRun.idleUntil(() -> messages.size() >= 2);
            UnityInternetCheck.stopInternetChecking();
        }
        // After stopping, one more single check must add exactly one message, and that message
        // must be the failure.
        int checks = messages.size();
        UnityInternetCheck.checkInternetAccess(host);
        AppRun.idleUntil(() -> messages.size() == checks + 1);
        AppRun.idleUntil(() -> messages.get(checks).equals("connectionNotEstablished:"));
    }

    @Test
    public void connectivityChangeWhileAnActivityRunsIsReported() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Fakes a connected mobile network as the active one; the broadcast makes the bridge
        // report its type.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.idleUntil(() -> messages.contains("connectionStateChanged:TYPE_MOBILE"));

        // No active network is reported as TYPE_NOT_CONNECTED.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.idleUntil(() -> messages.contains("connectionStateChanged:TYPE_NOT_CONNECTED"));
    }
}
