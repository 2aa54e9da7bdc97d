package com.obrinex.bemetrics;

import com.quatadex.bacteriaar.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInBackend;

/** The app's state is static, so this job runs in its own test class. */
@RunWith(RobolectricTestRunner.class)
public class BeMetricsReserveTest {

    @Test
    public void reserveReceiverTakesTheEventsWhenTheMainOneIsDown() throws Exception {
        // Only the reserve domain gets a backend here, so sdk_info has to reach it without the
        // main receiver.
        try (StandInBackend reserve = new StandInBackend(AppRun.acsDomain("reserve_acs_domain"), StandInBackend.DATA)) {
            AppRun.launch();
            AppRun.idleUntil(() -> reserve.events.stream().anyMatch(event -> "sdk_info".equals(event.optString("event_name"))));
        }
    }
}
