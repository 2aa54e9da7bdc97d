package com.obrinex.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.obrinex.adfactory.gdpr.AdFactoryGDPRHandler;
import com.obrinex.gdpr.activity.GDPRBaseActivity;
import com.obrinex.gdpr.activity.GDPRRegisterActivity;
import com.obrinex.rxbase.Rx;
import com.quatadex.bacteriaar.AppRun;
import com.unity3d.player.UnityPlayerActivity;

import io.reactivex.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInBackend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GDPRManagerTest {

    @Test
    public void consentScreenOpensOverTheGameAndItsPrivacyPageAgreeReleasesAdsAndAnalytics() throws Exception {
        try (StandInBackend backend = new StandInBackend(AppRun.acsDomain("main_acs_domain"), StandInBackend.DATA)) {
            ActivityController<UnityPlayerActivity> game = AppRun.firstLaunch();
            AppRun.idleUntil(() -> shadowOf(game.get()).peekNextStartedActivity() != null);
            Intent consent = shadowOf(game.get()).getNextStartedActivity();
            assertEquals(GDPRBaseActivity.class.getName(), consent.getComponent().getClassName());
            assertEquals("base", consent.getBundleExtra("bundle").getString("type"));
            // Waits for the default-ready flag to turn true before the screen is opened; the end
            // of the test expects it false again.
            AppRun.idleUntil(() -> AdFactoryGDPRHandler.getInstance().getGdprDefaultReady().getValue());

            // The game stays paused while the consent screen is in front and is resumed only after
            // both screens finish.
            game.pause();
            GDPRBaseActivity screen = Robolectric.buildActivity(GDPRBaseActivity.class, consent).setup().get();
            AppRun.screenshot(screen, "consent_screen");
            TextView text = screen.findViewById(R.id.gdpr_activity_text);
            Spanned shown = (Spanned) text.getText();
            ClickableSpan link = shown.getSpans(0, shown.length(), ClickableSpan.class)[0];
            // The link text joins its words with a non-breaking space, so the expected string must
            // use the same character.
            assertEquals("Privacy\u00a0Policy", shown.subSequence(shown.getSpanStart(link), shown.getSpanEnd(link)).toString());
            // No event has reached the backend before consent is given.
            assertTrue(backend.events.isEmpty());

            link.onClick(text);
            Intent privacy = shadowOf(screen).getNextStartedActivity();
            GDPRRegisterActivity page = Robolectric.buildActivity(GDPRRegisterActivity.class, privacy).setup().get();
            assertEquals("http://127.0.0.1:18080/privacy/policy.html", shadowOf((android.webkit.WebView) page.findViewById(R.id.gdpr_webview)).getLastLoadedUrl());
            // Subscribed before the agree click so its value is captured.
            TestObserver<String> accepted = Rx.subscribe("policy_accepted", String.class).test();
            page.findViewById(R.id.policy_agree_button).performClick();

            AppRun.idleUntil(() -> screen.isFinishing() && page.isFinishing());
            accepted.assertValue("base");
            game.resume();
            AppRun.idleUntil(() -> AdFactoryGDPRHandler.getInstance().getGdprClosed().hasValue());
            AppRun.idleUntil(() -> backend.events.stream().anyMatch(event -> "sdk_info".equals(event.optString("event_name"))));
            assertFalse(AdFactoryGDPRHandler.getInstance().getGdprDefaultReady().getValue());
        }
    }
}
