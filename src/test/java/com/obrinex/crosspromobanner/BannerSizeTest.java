package com.obrinex.crosspromobanner;

import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.quatadex.bacteriaar.AppRun;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class BannerSizeTest {

    /** A tablet held upright has room for the 728x90 banner; a phone gets 320x50. */
    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp-port")
    public void uprightTabletLoadsTheWideBanner() throws Exception {
        loadsTheWideBanner();
    }

    /** The app runs once per test class, so each screen size has a class of its own. */
    static void loadsTheWideBanner() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Uses the external cache when the device has one, otherwise the internal cache dir.
        File cache = new File(app.getExternalCacheDir() != null ? app.getExternalCacheDir() : app.getCacheDir(), "eco_standard");
        try (StandInBackend backend = new StandInBackend(AppRun.acsDomain("main_acs_domain"), StandInBackend.DATA)) {
            AppRun.launch();
            AppRun.idleUntil(() -> new File(cache, "lab_728x90.gif").exists());
        }
        assertFalse(new File(cache, "lab_320x50.gif").exists());
    }
}
