/*
 * Checks that a launch screen lasting 3 seconds does not close while the game is paused. The game
 * is paused right after the screen shows, and 4.5 seconds of wall-clock time pass without an
 * item_closed. The close arrives only after the game resumes.
 */
package com.obrinex.launchscreen;

import static org.junit.Assert.assertFalse;

import com.obrinex.rxbase.Rx;
import com.quatadex.bacteriaar.AppRun;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Map;

import io.reactivex.observers.TestObserver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInBackend;

/** The app's state is static, so this rule runs in its own test class. */
@RunWith(RobolectricTestRunner.class)
public class LaunchScreenPauseTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void pausedTimeDoesNotCountTowardTheDuration() throws Exception {
        try (StandInBackend backend = LaunchScreenManagerTest.startWithLaunchScreen(data.getRoot(), 3)) {
            TestObserver<Map<String, Object>> shown = Rx.subscribe("item_shown").test();
            TestObserver<Map<String, Object>> closed = Rx.subscribe("item_closed").test();
            ActivityController<UnityPlayerActivity> game = AppRun.launch();
            AppRun.idleUntil(() -> shown.values().stream().anyMatch(item -> "launch_screen".equals(item.get("ad_kind"))));

            game.pause();
            long pausedAt = System.currentTimeMillis();
            // 4500 ms exceeds the 3000 ms duration by a margin, so a timer that counted paused
            // time would already have fired.
            AppRun.idleUntil(() -> System.currentTimeMillis() - pausedAt > 4500);
            assertFalse(closed.values().stream().anyMatch(item -> "launch_screen".equals(item.get("ad_kind"))));

            // Resuming lets the duration run on, and the launch screen's close is then awaited.
            game.resume();
            AppRun.idleUntil(() -> closed.values().stream().anyMatch(item -> "launch_screen".equals(item.get("ad_kind"))));
        }
    }
}
