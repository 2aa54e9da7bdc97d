package com.obrinex.crosspromohtml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.obrinex.rxbase.Rx;
import com.obrinex.unitysadmanager.UnitySadManager;
import com.quatadex.bacteriaar.AppRun;

import java.util.Map;

import io.reactivex.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInBackend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CPHtmlActivityTest {

    @Test
    public void eventShowsTheHtmlContentWithItsConfigAndBackClosesIt() throws Exception {
        try (StandInBackend backend = new StandInBackend(AppRun.acsDomain("main_acs_domain"), StandInBackend.DATA)) {
            AppRun.launch();
            AppRun.idleUntil(() -> UnitySadManager.isContentReadyForEventWithName("open_gallery", "{}"));
        }
        TestObserver<Map<String, Object>> closed = Rx.subscribe("item_closed").test();
        Rx.publish("analytic_inner_log_event", "Game", "event_name", "open_gallery");
        AppRun.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ActivityController<CPHtmlActivity> html = Robolectric.buildActivity(CPHtmlActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();

        WebView page = html.get().findViewById(R.id.mywebview);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://") && url.endsWith("/cell_tour.html"));
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        AppRun.idleUntil(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:setConfig("));
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("html_1"));
        AppRun.screenshot(html.get(), "html_content");

        html.get().onBackPressed();
        html.pause().stop().destroy();
        AppRun.idleUntil(() -> closed.valueCount() == 1);
        assertEquals("html_1", closed.values().get(0).get("banner_id"));
        AppRun.awaitUnityMessage("fullscreenContentDidDisappear {\"contentType\":\"video\"}");
    }
}
