/*
 * Shows the HTML cross-promo screen for open_gallery and closes it with Back. Before launch, the
 * fs_html cache is seeded with a cell_tour folder that lacks its page and an other_tour folder
 * that holds one, so the page loaded must be cell_tour.html and not other_tour.html. The test then
 * builds the started CPHtmlActivity, completes its page load and waits for setConfig carrying
 * html_1. After Back and destruction it expects one item_closed for html_1 and a fullscreen
 * disappear message.
 */
package com.obrinex.crosspromohtml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.obrinex.resourcemanager.SadResourceManager;
import com.obrinex.rxbase.Rx;
import com.obrinex.unitysadmanager.UnitySadManager;
import com.quatadex.bacteriaar.AppRun;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
        // An earlier run left cell_tour's folder without its page, beside another archive's page,
        // which must not be taken for cell_tour.
        File cache = new SadResourceManager(RuntimeEnvironment.getApplication(), "fs_html") {
            File folder() {
                return getCachePath();
            }
        }.folder();
        new File(cache, "cell_tour").mkdirs();
        new File(cache, "other_tour").mkdirs();
        Files.write(new File(cache, "other_tour/other_tour.html").toPath(), "<html/>".getBytes(StandardCharsets.UTF_8));
        try (StandInBackend backend = new StandInBackend(AppRun.acsDomain("main_acs_domain"), StandInBackend.DATA)) {
            AppRun.launch();
            AppRun.idleUntil(() -> UnitySadManager.isContentReadyForEventWithName("open_gallery", "{}"));
        }
        // Subscribed before the event is published, so the single close is counted.
        TestObserver<Map<String, Object>> closed = Rx.subscribe("item_closed").test();
        Rx.publish("analytic_inner_log_event", "Game", "event_name", "open_gallery");
        AppRun.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ActivityController<CPHtmlActivity> html = Robolectric.buildActivity(CPHtmlActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();

        WebView page = html.get().findViewById(R.id.mywebview);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://") && url.endsWith("/cell_tour.html"));
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        // The config call comes after the finished callback, and html_1 in it identifies the item
        // being shown.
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
