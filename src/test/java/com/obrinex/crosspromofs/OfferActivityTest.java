/*
 * Tests the fullscreen offer screen: its countdown and cross, the timer's text size, and the
 * JavaScript bridge the offer page uses for purchases and preferences. Before each test, openOffer
 * launches the app against a StandInBackend, triggers level_complete, builds the started
 * OfferActivity from its recorded intent and finishes loading its page. stopBackend closes the
 * backend after each test. pageCalls and awaitPageCall act as the page: the first invokes the
 * Android bridge object by reflection, the second waits for the app's javascript: reply to be
 * loaded into the WebView.
 */
package com.obrinex.crosspromofs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.obrinex.adfactory.ui.ProgressTimer;
import com.obrinex.rxbase.Rx;
import com.obrinex.unitysadmanager.UnitySadManager;
import com.obrinex.unitysadpurchase.UnitySadPurchase;
import com.quatadex.bacteriaar.AppRun;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInBackend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfferActivityTest {

    private StandInBackend backend;
    private ActivityController<OfferActivity> offer;
    private WebView page;

    /** The game raises "level_complete"; the offer screen opens and its page finishes loading. */
    @Before
    public void openOffer() throws Exception {
        backend = new StandInBackend(AppRun.acsDomain("main_acs_domain"), StandInBackend.DATA);
        AppRun.launch();
        AppRun.idleUntil(() -> UnitySadManager.isContentReadyForEventWithName("level_complete", "{}"));
        // Events of content that has no ad kind do not stop the game's appear and disappear calls.
        Rx.publish("item_shown", "Native", "type", "native");
        Rx.publish("item_closed", "Native", "type", "native");
        Rx.publish("analytic_inner_log_event", "Game", "event_name", "level_complete");
        // Robolectric records the intent instead of starting the activity, so that intent is built
        // into a controller and taken through setup here.
        AppRun.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        offer = Robolectric.buildActivity(OfferActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        page = offer.get().findViewById(R.id.mywebview);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://") && url.endsWith("/summer_offer.html"));
        // The page-finished callback is called by hand on the app's own WebViewClient, since the
        // Robolectric WebView loads nothing.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
    }

    @After
    public void stopBackend() {
        backend.close();
    }

    @Test
    public void countdownThenCrossClosesTheOffer() {
        AppRun.awaitUnityMessage("fullscreenContentWillAppear {\"contentType\":\"offer\"}");
        ProgressTimer timer = offer.get().findViewById(R.id.progress_timer);
        View cross = offer.get().findViewById(R.id.close);
        // The screenshot waits until the timer is shown and its progress passes a third of its
        // maximum, for example above 100 when the maximum is 300, while the cross is still hidden.
        AppRun.idleUntil(() -> timer.getVisibility() == View.VISIBLE && timer.getProgress() > timer.getMax() / 3);
        Bitmap counting = AppRun.screenshot(offer.get(), "offer_countdown");
        assertEquals(View.GONE, cross.getVisibility());

        AppRun.idleUntil(() -> cross.getVisibility() == View.VISIBLE);
        Bitmap closable = AppRun.screenshot(offer.get(), "offer_cross");
        int[] at = new int[2];
        cross.getLocationInWindow(at);
        // getLocationInWindow gives the cross's top-left corner in window coordinates. Adding half
        // its width and height finds its centre pixel, which is compared in both screenshots.
        int crossCentre = closable.getPixel(at[0] + cross.getWidth() / 2, at[1] + cross.getHeight() / 2);
        // The cross is drawn over the page at its place, which showed the countdown before.
        assertNotEquals(counting.getPixel(at[0] + cross.getWidth() / 2, at[1] + cross.getHeight() / 2), crossCentre);
        assertEquals(View.GONE, timer.getVisibility());

        cross.performClick();
        // The controller takes the activity to destroyed after the click, and only then is the
        // disappear message awaited.
        offer.pause().stop().destroy();
        AppRun.awaitUnityMessage("fullscreenContentDidDisappear {\"contentType\":\"offer\"}");
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void timerKeepsTheTextSizeThatALayoutGives() {
        // At xhdpi, 10sp becomes 10 times scaledDensity pixels, for example 20px with a
        // scaledDensity of 2. The timer's inner TextView must keep that size.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.textSize, "10sp").build();
        ProgressTimer timer = new ProgressTimer(offer.get(), attrs);
        TextView number = timer.findViewById(com.obrinex.adfactory.R.id.textView);
        assertEquals(10 * offer.get().getResources().getDisplayMetrics().scaledDensity, number.getTextSize(), 0.01f);
    }

    private void pageCalls(String method, String argument) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("Android");
        // A null argument selects the method that takes no parameters, so needClose is found by
        // its name alone. setAccessible lets the reflective call work even if the bridge class is
        // not public.
        Method call = argument == null ? bridge.getClass().getMethod(method) : bridge.getClass().getMethod(method, String.class);
        call.setAccessible(true);
        if (argument == null) {
            call.invoke(bridge);
        } else {
            call.invoke(bridge, argument);
        }
    }

    private void awaitPageCall(String start) {
        // String.valueOf turns a null last URL into the text null, so the check simply fails until
        // a URL has been loaded.
        AppRun.idleUntil(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith("javascript:" + start));
    }

    @Test
    public void pageBuysAndStoresPreferencesThroughTheApp() throws Exception {
        UnitySadPurchase.setDelegateHandler((name, message) -> { }, offer.get());
        // The product list is given as JSON, and the page is then expected to receive
        // setPurchasesInformation naming remove_ads under inapps.
        UnitySadPurchase.setProductRequest("[{\"key\":\"com.quatadex.bacteriaar.remove_ads\",\"name\":\"remove_ads\",\"type\":\"inapp\"}]");
        awaitPageCall("setPurchasesInformation(\"{\\\"subscriptions\\\":{},\\\"inapps\\\":{\\\"com.quatadex.bacteriaar.remove_ads\\\"");

        pageCalls("purchase", "com.quatadex.bacteriaar.remove_ads");
        awaitPageCall("purchaseDidComplete(");
        String answer = shadowOf(page).getLastLoadedUrl();
        // The purchase is expected to come back unsuccessful here. The check is that
        // purchaseDidComplete reaches the page carrying success false.
        assertTrue(answer, answer.contains("\\\"success\\\":false"));

        pageCalls("setPreferences", "{\"seen_offer\":\"summer\"}");
        pageCalls("getPreferences", "[\"seen_offer\"]");
        // The value written by setPreferences is read back by its key through getPreferences, so
        // both bridge calls must use the same stored preferences.
        awaitPageCall("currentPreferences(\"{\\\"seen_offer\\\":\\\"summer\\\"}\")");

        // needClose takes no argument and must end with the activity finishing.
        pageCalls("needClose", null);
        AppRun.idleUntil(() -> offer.get().isFinishing());
    }
}
