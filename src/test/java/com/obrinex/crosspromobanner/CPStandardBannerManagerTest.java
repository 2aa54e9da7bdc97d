/*
 * Drives a standard banner the way the Unity side would: it becomes ready, is presented, has its
 * cross clicked and is dismissed, and it is rendered to a PNG along the way. The backend only has
 * to be open until main_menu content is ready. TestObservers on item_shown, standard_closed and
 * standard_ready_to_show are subscribed before main_menu is published, so events sent after that
 * publish are recorded. The banner view is taken from the ready event's map, and that one view is
 * checked for window gravity, drawn pixels, the cross click and detachment.
 */
package com.obrinex.crosspromobanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.WindowManager;

import com.obrinex.rxbase.Rx;
import com.obrinex.standardbannerbase.SubstrateLayout;
import com.obrinex.unitysadmanager.UnitySadManager;
import com.quatadex.bacteriaar.AppRun;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Map;

import io.reactivex.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInBackend;

/**
 * Native graphics plus ShadowGifMovie give the banner's GIF real pixels to draw, which the pixel
 * check below depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowGifMovie.class)
public class CPStandardBannerManagerTest {

    @Test
    public void unityGetsPresentsClosesAndDismissesTheBanner() throws Exception {
        // A device with no language set (the root locale) still gets the banner.
        Locale.setDefault(Locale.ROOT);
        try (StandInBackend backend = new StandInBackend(AppRun.acsDomain("main_acs_domain"), StandInBackend.DATA)) {
            AppRun.launch();
            AppRun.idleUntil(() -> UnitySadManager.isContentReadyForEventWithName("main_menu", "{}"));
        }
        TestObserver<Map<String, Object>> shown = Rx.subscribe("item_shown").test();
        TestObserver<Map<String, Object>> closed = Rx.subscribe("standard_closed").test();
        TestObserver<Map<String, Object>> prepared = Rx.subscribe("standard_ready_to_show").test();
        Rx.publish("analytic_inner_log_event", "Game", "event_name", "main_menu");
        String ready = AppRun.awaitUnityMessage("standardBannerIsReady");
        assertTrue(ready, ready.contains("banner_1"));
        // The ready event carries the banner view under the view key; index 0 takes the first
        // prepared banner.
        SubstrateLayout banner = (SubstrateLayout) prepared.values().get(0).get("view");

        UnitySadManager.presentStandardBannerWithParameters("{\"bannerPosition\":{\"x\":\"left\",\"y\":\"top\"}}");
        AppRun.idleUntil(() -> shown.values().stream().anyMatch(item -> "standard".equals(item.get("ad_kind"))));
        // Attachment is awaited before getRootView().getLayoutParams() is read, because those are
        // window layout params only once the view is in a window.
        AppRun.idleUntil(banner::isAttachedToWindow);
        // The banner's window sits where the game asked.
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) banner.getRootView().getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.LEFT, window.gravity);
        // The bitmap takes the banner's laid-out size and is filled dark grey first. Any pixel
        // still dark grey after draw is one where the banner drew nothing.
        Bitmap picture = Bitmap.createBitmap(banner.getWidth(), banner.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.DKGRAY);
        banner.draw(canvas);
        // The PNG is written under target/screenshots for a person to look at; no assertion reads
        // it back.
        new File("target/screenshots").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screenshots/standard_banner.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The GIF's art fills the banner, not the grey behind it.
        assertNotEquals(Color.DKGRAY, picture.getPixel(picture.getWidth() / 4, picture.getHeight() / 2));

        // The cross click is expected to produce a Unity message. Removal is checked only after
        // dismissStandardBanner, through the closed event and the view leaving its window.
        banner.getCrossButton().performClick();
        AppRun.awaitUnityMessage("standardBannerCloseButtonClicked");
        UnitySadManager.dismissStandardBanner();
        AppRun.idleUntil(() -> closed.valueCount() > 0);
        assertFalse(banner.isAttachedToWindow());
    }
}
