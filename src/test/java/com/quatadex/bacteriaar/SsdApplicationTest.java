/*
 * Checks that Robolectric creates SsdApplication from the manifest and that Framework.init
 * received the app JSON with the expected inner_id. It also checks that the bundled
 * app_config.json read at the first activity is a release build whose main acs domain is on the
 * loopback address.
 */
package com.quatadex.bacteriaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SsdApplicationTest {

    @Test
    public void startFromManifestRunsFrameworkAndReadsBundledConfig() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SsdApplication);
        assertEquals("android.578083.appgallery", AppRun.appJson().getString("inner_id"));

        // appConfig launches the activity and waits until the app has read the config.
        JSONObject appConfig = AppRun.appConfig();
        assertEquals("release", appConfig.getJSONObject("build_params").getString("build_type"));
        assertTrue(appConfig.getJSONObject("acs").getString("main_acs_domain").startsWith("http://127.0.0.1:"));
    }
}
