/*
 * Drives the decline path of the consent screen. The backend serves a privacy answer with
 * button_mode set to Full, the game is launched, the consent activity is built from the intent the
 * game starts, and the disagree button is clicked. A temporary security manager turns System.exit
 * into a SecurityException, and RxJava's error handler records its root cause, so the test can
 * check the exit status, the revocation event and that the screen is finishing.
 */
package com.obrinex.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obrinex.gdpr.activity.GDPRBaseActivity;
import com.obrinex.rxbase.Rx;
import com.quatadex.bacteriaar.AppRun;
import com.unity3d.player.UnityPlayerActivity;

import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInBackend;

/** The app's state is static, so this job runs in its own test class. */
@RunWith(RobolectricTestRunner.class)
public class GDPRDeclineTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void decliningOnTheTwoButtonScreenRevokesAndEndsTheApp() throws Exception {
        // The backend is given the temporary folder as its data, so it serves this edited copy of
        // privacy.json instead of the stock one.
        JSONObject answer = new JSONObject(new String(Files.readAllBytes(new File(StandInBackend.DATA, "privacy.json").toPath())));
        answer.getJSONObject("policy").put("button_mode", "Full");
        Files.write(folder.getRoot().toPath().resolve("privacy.json"), answer.toString().getBytes());

        try (StandInBackend backend = new StandInBackend(AppRun.acsDomain("main_acs_domain"), folder.getRoot())) {
            ActivityController<UnityPlayerActivity> game = AppRun.firstLaunch();
            AppRun.idleUntil(() -> shadowOf(game.get()).peekNextStartedActivity() != null);
            Intent consent = shadowOf(game.get()).getNextStartedActivity();
            GDPRBaseActivity screen = Robolectric.buildActivity(GDPRBaseActivity.class, consent).setup().get();
            // Subscribed before the click so the revocation event is not missed.
            TestObserver<String> revoked = Rx.subscribe("policy_revoked", String.class).test();

            // Every permission check passes; only exit is blocked, which keeps the test JVM alive
            // when the app calls System.exit.
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission permission) {
                }

                @Override
                public void checkExit(int status) {
                    throw new SecurityException("exit " + status);
                }
            });
            // The app's end reaches RxJava's error handler from the screen's pipeline.
            AtomicReference<Throwable> end = new AtomicReference<>();
            RxJavaPlugins.setErrorHandler(error -> end.set(rootCause(error)));
            try {
                screen.findViewById(R.id.policy_disagree_button).performClick();
                AppRun.idleUntil(() -> end.get() != null);
            } finally {
                // Both global hooks are restored in finally, so later tests in the same JVM see
                // neither, even if the click or the wait fails.
                System.setSecurityManager(null);
                RxJavaPlugins.reset();
            }
            assertEquals("exit 0", end.get().getMessage());
            revoked.assertValue("base");
            assertTrue(screen.isFinishing());
        }
    }

    /**
     * Follows getCause until it is null, e.g. a wrapper around a SecurityException yields the
     * SecurityException, whose message the test checks.
     */
    private static Throwable rootCause(Throwable error) {
        return error.getCause() == null ? error : rootCause(error.getCause());
    }
}
