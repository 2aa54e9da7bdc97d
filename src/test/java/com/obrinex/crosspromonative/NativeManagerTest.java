/*
 * Runs the native item shop_open through three showings in one container. The first round shows
 * it, asks to close it through the page's JavaScript callback and dismisses it. The second closes
 * it with the cross once its countdown ends. The third presents a new item over the still-shown
 * second one, then dismisses all native content. Unity messages are cleared before each later
 * round so awaited messages belong to that round, and closes counts the nativeContentDidDisappear
 * messages recorded since the last clear.
 */
package com.obrinex.crosspromonative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.obrinex.crosspromonative.javascript.JavaScriptCallbackNative;
import com.obrinex.rxbase.Rx;
import com.obrinex.sadmanager.SadManager;
import com.quatadex.bacteriaar.AppRun;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class NativeManagerTest {

    @Test
    public void nativeContentIsPreparedPresentedAndDismissed() throws Exception {
        UnityPlayerActivity game;
        try (StandInBackend backend = new StandInBackend(AppRun.acsDomain("main_acs_domain"), StandInBackend.DATA)) {
            game = AppRun.launch().get();
            AppRun.idleUntil(() -> AppRun.unityMessages.stream().anyMatch(m -> m.startsWith("contentIsReady") && m.contains("shop_open")));
        }
        Rx.publish("analytic_inner_log_event", "Game", "event_name", "shop_open");
        AppRun.awaitUnityMessage("nativeContentIsReadyToShow [[\"shop_open\"]]");

        // The container becomes the activity's content, so the presented item is attached to a
        // window.
        FrameLayout container = new FrameLayout(game);
        game.setContentView(container);
        SadManager.presentNativeContent("shop_open", container);
        AppRun.awaitUnityMessage("nativeContentWillAppear {\"event\":\"shop_open\"}");
        assertEquals(1, container.getChildCount());
        SubstrateLayout shown = (SubstrateLayout) container.getChildAt(0);
        // The item's banner view is the WebView, which must have loaded lab_shop.html.
        WebView page = (WebView) shown.getBanner();
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith("/lab_shop.html"));

        // The page's close request is reported as nativeContentNeedClose. Removal follows the
        // explicit dismiss and is checked through the empty container.
        JavaScriptCallbackNative.getInstance().needClose();
        AppRun.awaitUnityMessage("nativeContentNeedClose {\"event\":\"shop_open\"}");
        SadManager.dismissNativeContent("shop_open");
        AppRun.awaitUnityMessage("nativeContentDidDisappear {\"event\":\"shop_open\"}");
        assertEquals(0, container.getChildCount());

        // Prepared again: its cross, once the countdown ends, is told to the game; dismissing all
        // native content closes it too.
        AppRun.unityMessages.clear();
        Rx.publish("analytic_inner_log_event", "Game", "event_name", "shop_open");
        AppRun.awaitUnityMessage("nativeContentIsReadyToShow [[\"shop_open\"]]");
        SadManager.presentNativeContent("shop_open", container);
        AppRun.idleUntil(() -> container.getChildCount() == 1);
        SubstrateLayout again = (SubstrateLayout) container.getChildAt(0);
        // The cross is hidden until the countdown ends, so it is awaited before the click.
        AppRun.idleUntil(() -> again.getCross().getVisibility() == View.VISIBLE);
        again.getCross().performClick();
        AppRun.awaitUnityMessage("nativeCloseButtonClicked {\"event\":\"shop_open\"}");

        // Presented once more in the same container, the newer item replaces it; dismissing all
        // native content then closes the newer one alone.
        AppRun.unityMessages.clear();
        Rx.publish("analytic_inner_log_event", "Game", "event_name", "shop_open");
        AppRun.awaitUnityMessage("nativeContentIsReadyToShow [[\"shop_open\"]]");
        SadManager.presentNativeContent("shop_open", container);
        // Presenting into the same container closes the second item, which gives this round's
        // first disappear message.
        AppRun.awaitUnityMessage("nativeContentDidDisappear {\"event\":\"shop_open\"}");
        SadManager.dissmissAllNativeContent();
        // Waits for the second disappear, which comes from dismissing all. It then drains the main
        // looper and requires the count to stay at 2, so the replaced item is not closed a second
        // time.
        AppRun.idleUntil(() -> closes() >= 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, closes());
        assertEquals(0, container.getChildCount());
    }

    private static long closes() {
        return AppRun.unityMessages.stream().filter(m -> m.startsWith("nativeContentDidDisappear")).count();
    }
}
