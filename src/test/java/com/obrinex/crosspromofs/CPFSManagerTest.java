/*
 * Checks that a config update deletes cached fullscreen offers that the new config does not name.
 * winter_offer.zip is planted in the eco_fs cache before launch. The test waits until
 * summer_offer.zip exists and SmartAdsBehavior has reported version 2. It then waits for the
 * planted file to be deleted while the new offer stays.
 */
package com.obrinex.crosspromofs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obrinex.sadmanager.SadManager;
import com.obrinex.sadmanager.smartadsbehavior.SmartAdsBehavior;
import com.quatadex.bacteriaar.AppRun;

import java.io.File;

import io.reactivex.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class CPFSManagerTest {

    @Test
    public void configUpdateDeletesCachedOffersThatNoItemNames() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Uses the external cache dir when there is one, else the internal cache, so the planted
        // file lands beside the downloaded offers.
        File cache = new File(app.getExternalCacheDir() != null ? app.getExternalCacheDir() : app.getCacheDir(), "eco_fs");
        cache.mkdirs();
        File stale = new File(cache, "winter_offer.zip");
        assertTrue(stale.createNewFile());

        // Subscribed before launch so that the version emitted while the config loads is recorded.
        TestObserver<String> versions = SadManager.getSmartAdsBehavior().map(SmartAdsBehavior::getVersion).test();
        try (StandInBackend backend = new StandInBackend(AppRun.acsDomain("main_acs_domain"), StandInBackend.DATA)) {
            AppRun.launch();
            AppRun.idleUntil(() -> new File(cache, "summer_offer.zip").exists() && versions.values().contains("2"));
        }
        // Deletion can come after both earlier conditions hold, so it is awaited on its own after
        // the backend is closed.
        AppRun.idleUntil(() -> !stale.exists());
        assertFalse(stale.exists());
        assertTrue(new File(cache, "summer_offer.zip").exists());
    }
}
