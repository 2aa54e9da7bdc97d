/*
 * Checks the case where the privacy answer has show_on_start set to false. The app launches
 * without opening the consent screen, analytics starts on its own, and the default-ready flag
 * stays false. The screen opens only when the game publishes show_register_policy_content, and
 * then with type "register" instead of "base".
 */
package com.obrinex.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obrinex.adfactory.gdpr.AdFactoryGDPRHandler;
import com.obrinex.gdpr.activity.GDPRBaseActivity;
import com.obrinex.rxbase.Rx;
import com.quatadex.bacteriaar.AppRun;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInBackend;

/** The app's state is static, so this job runs in its own test class. */
@RunWith(RobolectricTestRunner.class)
public class GDPRNonEuTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void withoutConsentNeededNoScreenOpensAndAnalyticsStartUntilTheGameAsksForThePolicy() throws Exception {
        // Copies the stock privacy.json into the temporary folder with show_on_start set to false;
        // the backend serves from that folder.
        JSONObject answer = new JSONObject(new String(Files.readAllBytes(new File(StandInBackend.DATA, "privacy.json").toPath())));
        Files.write(folder.getRoot().toPath().resolve("privacy.json"), answer.put("show_on_start", false).toString().getBytes());

        try (StandInBackend backend = new StandInBackend(AppRun.acsDomain("main_acs_domain"), folder.getRoot())) {
            ActivityController<UnityPlayerActivity> game = AppRun.firstLaunch();
            // An sdk_info event reaching the backend shows that analytics began without any
            // consent.
            AppRun.idleUntil(() -> backend.events.stream().anyMatch(event -> "sdk_info".equals(event.optString("event_name"))));
            // getNextStartedActivity returns null here because the game has started nothing.
            assertNull(shadowOf(game.get()).getNextStartedActivity());
            assertFalse(AdFactoryGDPRHandler.getInstance().getGdprDefaultReady().getValue());

            // The game asks for the register policy: the screen opens with that type.
            Rx.publish("show_register_policy_content", "test");
            // The request is handled asynchronously, so the test waits for the intent before
            // taking it.
            AppRun.idleUntil(() -> shadowOf(game.get()).peekNextStartedActivity() != null);
            Intent register = shadowOf(game.get()).getNextStartedActivity();
            assertEquals(GDPRBaseActivity.class.getName(), register.getComponent().getClassName());
            assertEquals("register", register.getBundleExtra("bundle").getString("type"));
        }
    }
}
