/*
 * Checks how a BannerSpace matches analytics events to its spaces. It matches by event name first,
 * then by parameters, with the session number from the sessions JSON counted as a parameter and a
 * parameterless entry as the fallback.
 */
package com.obrinex.sadmanager.smartadsbehavior.bannerSpace;

import static org.junit.Assert.assertEquals;

import com.obrinex.rxbase.Rx;
import com.obrinex.utils.DictionaryUtils;
import com.quatadex.bacteriaar.AppRun;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.observers.TestObserver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerSpaceTest {

    private static final String CONTENT = "content:{items:[{id:'internal_1',type:'internal_offer'}]}";

    /**
     * The session number travels in sessions_json under SessionManager, not in the event map.
     */
    private static void logEvent(String name, Map<String, Object> map, int session) {
        JSONObject sessions = new JSONObject(Collections.singletonMap("SessionManager",
                new JSONObject(Collections.singletonMap("session_number", session))));
        Rx.publish("analytic_log_event", "Analytic", "event_name", name, "map", map, "sessions_json", sessions);
    }

    private static Map<String, Object> level(int level) {
        Map<String, Object> map = new HashMap<>();
        map.put("level", level);
        return map;
    }

    @Test
    public void eventsMatchByNameThenParametersWithSessionValuesIncluded() throws Exception {
        // Three spaces: level_end for level 3 or 5; menu for session 2 or any; pause for any,
        // level 3 or level 5.
        BannerSpace bs = new BannerSpace(DictionaryUtils.toMap(new JSONObject("{items:["
                + "{events:[{key:'level_end',parameters:{level:3}},{key:'level_end',parameters:{level:5}}]," + CONTENT + "},"
                + "{events:[{key:'menu',parameters:{session_number:2}},{key:'menu'}]," + CONTENT + "},"
                + "{events:[{key:'pause'},{key:'pause',parameters:{level:3}},{key:'pause',parameters:{level:5}}]," + CONTENT + "}]}")));
        TestObserver<Map<String, Object>> matched = bs.currentBannerSpaceEvent().map(BannerSpaceEvent::getParameters).test();

        // Matches the level 5 entry, giving values[0].
        logEvent("level_end", level(5), 1);
        // No parameter set fits and there is no fallback: the event is dropped, matching goes on.
        logEvent("level_end", level(4), 1);
        // Session 2 matches the session_number entry, giving values[1] = {session_number=2}.
        logEvent("menu", new HashMap<>(), 2);
        // Session 1 with level 4 fits no parameter set, so the parameterless menu entry matches
        // with an empty map, giving values[2].
        logEvent("menu", level(4), 1);
        // No space listens to shop.
        logEvent("shop", level(5), 1);
        // An exact match wins over a parameterless fallback listed before it.
        logEvent("pause", level(5), 1);

        // Six events are logged and four of them match.
        AppRun.idleUntil(() -> matched.valueCount() == 4);
        assertEquals(level(5), matched.values().get(0));
        assertEquals(Collections.singletonMap("session_number", 2), matched.values().get(1));
        assertEquals(Collections.emptyMap(), matched.values().get(2));
        assertEquals(level(5), matched.values().get(3));
    }
}
