/*
 * Tests the Unity ad bridge against one StandInBackend shared by the whole class. Each test first
 * calls awaitReady, which launches the app, waits for smartads behaviour version 2 and waits for
 * app_visible_sys content to be ready. The tests then check the readiness message sent to the
 * game, the internal-content round trip triggered by a return from the background, and how an ad
 * status set from Unity is kept and filters content.
 */
package com.obrinex.unitysadmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;

import com.obrinex.preferences.PreferenceStorage;
import com.obrinex.rxbase.Rx;
import com.obrinex.sadmanager.SadManager;
import com.obrinex.sadmanager.smartadsbehavior.SmartAdsBehavior;
import com.quatadex.bacteriaar.AppRun;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Map;

import io.reactivex.observers.TestObserver;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class UnitySadManagerTest {


    /**
     * Static so that the class-level start and stop methods share it across all tests.
     */
    private static StandInBackend backend;

    /** The app runs once for the class, so its one config fetch may come during any test. */
    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new StandInBackend(AppRun.acsDomain("main_acs_domain"), StandInBackend.DATA);
    }

    @AfterClass
    public static void stopBackend() {
        backend.close();
    }

    /**
     * Each test waits for the fetched config (version 2): Robolectric drops what is still queued on
     * the main looper when a test ends, so a fetch left half-done there would never be applied.
     */
    private static void awaitReady() {
        // Subscribed before launch so the version emitted when the fetched config is applied is
        // recorded; values() holds every version seen.
        TestObserver<String> versions = SadManager.getSmartAdsBehavior().map(SmartAdsBehavior::getVersion).test();
        AppRun.launch();
        AppRun.idleUntil(() -> versions.values().contains("2"));
        // Version 2 alone is not enough: content readiness for app_visible_sys may come later, so
        // it is polled as well.
        AppRun.idleUntil(() -> UnitySadManager.isContentReadyForEventWithName("app_visible_sys", "{}"));
    }

    @Test
    public void fetchedConfigFollowsStartConfigAndContentIsReadyForUnity() {
        awaitReady();

        // The prefix requires app_start_sys and app_visible_sys, each with empty parameters, at
        // the start of the ready list.
        AppRun.idleUntil(() -> AppRun.unityMessages.stream()
                .anyMatch(message -> message.startsWith("contentIsReady [[{\"app_start_sys\":{}},{\"app_visible_sys\":{}}")));
        assertTrue(UnitySadManager.isContentReadyForEventWithName("app_visible_sys", "{}"));
        // An event with no configured content reports false.
        assertFalse(UnitySadManager.isContentReadyForEventWithName("level_end", "{}"));
    }

    @Test
    public void internalContentAsksUnityAndEndsWhenUnityClosesIt() {
        // Recorders are in place before the app runs so this test's shown and closed events are
        // kept.
        TestObserver<Map<String, Object>> shown = Rx.subscribe("item_shown").test();
        TestObserver<Map<String, Object>> closed = Rx.subscribe("item_closed").test();
        // Unity answers that any internal content may be shown.
        UnitySadManager.setInternalContent(contentId -> true);
        awaitReady();
        // A further launch gives an activity controller to pause and resume.
        ActivityController<UnityPlayerActivity> game = AppRun.launch();

        // The game goes to the background and comes back: "app_visible_sys" is raised.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        game.pause().resume();
        // The request to the game must carry the content's id and title.
        String ask = AppRun.awaitUnityMessage("shouldShowInternalContent");
        assertTrue(ask, ask.contains("\"contentID\":\"internal_1\""));
        assertTrue(ask, ask.contains("\"title\":\"Bonus level\""));

        AppRun.idleUntil(() -> shown.valueCount() > 0);
        // Unity closing the content must publish one item_closed event carrying the content id and
        // ad kind internal.
        UnitySadManager.closeInternalContent();
        AppRun.idleUntil(() -> closed.valueCount() == 1);
        assertEquals("internal_1", closed.values().get(0).get("banner_id"));
        assertEquals("internal", closed.values().get(0).get("ad_kind"));
    }

    @Test
    public void adStatusFromUnityIsKeptAndFiltersContent() {
        awaitReady();
        try {
            // rewards_only must filter out app_visible_sys content. The status is stored under
            // ad_preferences/ad_status, polled because it may be written later.
            UnitySadManager.setAdStatus("rewards_only");
            AppRun.idleUntil(() -> !UnitySadManager.isContentReadyForEventWithName("app_visible_sys", "{}"));
            assertEquals("rewards_only", UnitySadManager.getAdStatus());
            AppRun.idleUntil(() -> "rewards_only".equals(
                    PreferenceStorage.getString(RuntimeEnvironment.getApplication(), "ad_preferences", "ad_status")));

            // An unknown status leaves the previous one in place.
            UnitySadManager.setAdStatus("no_such_status");
            assertEquals("rewards_only", UnitySadManager.getAdStatus());
        } finally {
            // Restores "all" even if an assertion failed, so later tests in the shared app see
            // unfiltered content; the last wait confirms content is ready again.
            UnitySadManager.setAdStatus("all");
        }
        AppRun.idleUntil(() -> UnitySadManager.isContentReadyForEventWithName("app_visible_sys", "{}"));
    }
}
