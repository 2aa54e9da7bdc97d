package com.quatadex.bacteriaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obrinex.rxbase.Wrapper;
import com.unity3d.player.UnityPlayerActivity;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SsdApplicationTest {

    /** Reads what Wrapper.init kept from the start. */
    static class Started extends Wrapper {
        static JSONObject appJson() {
            return keysJson.getValue();
        }

        static JSONObject appConfigJson() throws InterruptedException {
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            while (!appConfigJson.hasValue() && System.nanoTime() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return appConfigJson.getValue();
        }
    }

    @Test
    public void startFromManifestRunsFrameworkAndReadsBundledConfig() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SsdApplication);
        assertEquals("android.578083.appgallery", Started.appJson().getString("inner_id"));

        Robolectric.buildActivity(UnityPlayerActivity.class).setup();

        JSONObject appConfig = Started.appConfigJson();
        assertEquals("release", appConfig.getJSONObject("build_params").getString("build_type"));
        assertTrue(appConfig.getJSONObject("acs").getString("main_acs_domain").startsWith("http://127.0.0.1:"));
    }
}
