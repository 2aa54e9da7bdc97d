/*
 * Checks that an update reported by the store's UpdateClient leads to a dialog after launch.
 * idleUntil waits for any alert dialog, and the test then asserts that it is showing.
 */
package com.obrinex.appgalleryupdatehandler;

import static org.junit.Assert.assertTrue;

import com.quatadex.bacteriaar.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import store.update.UpdateClient;

@RunWith(RobolectricTestRunner.class)
public class AppGalleryUpdateManagerTest {

    @Test
    public void anUpdateInTheStoreShowsItsPromptOverTheFirstActivity() {
        UpdateClient.setUpdateAvailable(true);
        AppRun.launch();
        AppRun.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
