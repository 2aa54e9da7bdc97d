/*
 * Checks that analytics from a launched app reach the StandInBackend receiver with the expected
 * fields, and that Amplitude logs its own sdk_info. awaitEvent first reads the sdk_info sent at
 * launch. The test then raises an error through Wrapper.ecoErrorSend, and awaitEvent reads the
 * eco_error_tech event that follows. All of this runs inside the try block, so the receiver is
 * closed once the checks end.
 */
package com.obrinex.bemetrics;

import static org.junit.Assert.assertEquals;

import com.obrinex.rxbase.Wrapper;
import com.quatadex.bacteriaar.AppRun;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class BeMetricsTest {

    /**
     * Waits until some recorded event has an event_name equal to eventName, then returns the first
     * match found by the same test, so get() has a value to return.
     */
    private static JSONObject awaitEvent(StandInBackend receiver, String eventName) {
        AppRun.idleUntil(() -> receiver.events.stream().anyMatch(event -> eventName.equals(event.optString("event_name"))));
        return receiver.events.stream().filter(event -> eventName.equals(event.optString("event_name"))).findFirst().get();
    }

    @Test
    public void analyticsReachTheReceiverAndAmplitude() throws Exception {
        try (StandInBackend receiver = new StandInBackend(AppRun.acsDomain("main_acs_domain"), StandInBackend.DATA)) {
            AppRun.launch();
            JSONObject sdkInfo = awaitEvent(receiver, "sdk_info");
            assertEquals("analytic_custom_event", sdkInfo.getString("event"));
            assertEquals("android.578083.appgallery", sdkInfo.getString("inner_id"));
            assertEquals("2.6.1", sdkInfo.getJSONObject("map").getString("rxbase"));

            // The error is reported under acsconfig, and its message boom must come back in the
            // event's map.
            Wrapper.ecoErrorSend("acsconfig", new IllegalStateException("boom"));
            JSONObject error = awaitEvent(receiver, "eco_error_tech");
            assertEquals("analytic_tech_event", error.getString("event"));
            assertEquals("boom", error.getJSONObject("map").getString("message"));

            // Each destination gets only the sdk_info of its own integration.
            assertEquals(1, receiver.events.stream().filter(event -> "sdk_info".equals(event.optString("event_name"))).count());
            // The receiver's sdk_info names BeMetrics as its analytic. Amplitude's sdk_info is
            // seen only through its log lines, and exactly one of them must start with logEvent
            // sdk_info.
            assertEquals("BeMetrics", sdkInfo.getString("analytic"));
            assertEquals(1, ShadowLog.getLogsForTag("Amplitude").stream().filter(log -> log.msg.startsWith("logEvent sdk_info")).count());
        }
    }
}
