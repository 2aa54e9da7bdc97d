/*
 * Checks how analytics events are relayed on the Rx bus. Each test subscribes to an outgoing
 * channel, publishes an inner event, an ad event or an error, and reads the first event that
 * arrives.
 */
package com.obrinex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrinex.rxbase.Rx;
import com.obrinex.rxbase.Wrapper;
import com.quatadex.bacteriaar.AppRun;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.observers.TestObserver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggerClientTest {

    /**
     * Waits until at least one event arrives and returns the first. Each test subscribes fresh, so
     * that first event is the one the test just caused.
     */
    private static Map<String, Object> next(TestObserver<Map<String, Object>> events) {
        AppRun.idleUntil(() -> events.valueCount() > 0);
        return events.values().get(0);
    }

    @Test
    public void innerLogEventGoesOutWithItsMapAndTheSession() {
        TestObserver<Map<String, Object>> events = Rx.subscribe("analytic_log_event").test();
        Map<String, Object> map = new HashMap<>();
        map.put("level", 3);
        // The outgoing event must keep the event name and the map, and add sessions_json, a
        // JSONObject that holds a SessionManager entry.
        Rx.publish("analytic_inner_log_event", "Game", "event_name", "level_done", "map", map);

        Map<String, Object> event = next(events);
        assertEquals("level_done", event.get("event_name"));
        assertEquals(map, event.get("map"));
        assertTrue(((JSONObject) event.get("sessions_json")).has("SessionManager"));
    }

    @Test
    public void adEventNamesFollowTheAdKind() {
        TestObserver<Map<String, Object>> adEvents = Rx.subscribe("analytic_ad_event").test();
        TestObserver<Map<String, Object>> techEvents = Rx.subscribe("analytic_tech_event").test();
        HashMap<String, String> data = new HashMap<>();
        data.put("banner_id", "video_1");

        // A shown rewarded video must go out on analytic_ad_event as reward_show_sys, with its
        // analytic_data as the map.
        Rx.publish("item_shown", "Video", "type", "video", "ad_kind", "rewarded", "analytic_data", data);
        Map<String, Object> shown = next(adEvents);
        assertEquals("reward_show_sys", shown.get("event_name"));
        assertEquals(data, shown.get("map"));

        // A click on a standard banner goes out on the tech channel instead, as ads_click_tech.
        Rx.publish("item_clicked", "Banner", "ad_kind", "standard", "analytic_data", data);
        assertEquals("ads_click_tech", next(techEvents).get("event_name"));
    }

    @Test
    public void errorsGoOutAsTechEvents() {
        TestObserver<Map<String, Object>> techEvents = Rx.subscribe("analytic_tech_event").test();
        // An error sent through Wrapper.ecoErrorSend must come out as eco_error_tech, with the
        // module name and the exception's message in its map.
        Wrapper.ecoErrorSend("acsconfig", new IllegalStateException("boom"));

        Map<String, Object> event = next(techEvents);
        assertEquals("eco_error_tech", event.get("event_name"));
        Map<?, ?> map = (Map<?, ?>) event.get("map");
        assertEquals("acsconfig", map.get("module"));
        assertEquals("boom", map.get("message"));
    }
}
