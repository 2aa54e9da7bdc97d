/*
 * Checks that a PreferenceStorage listener hears a key change, and that after removeListener its
 * wrapper is dropped and later writes no longer reach it.
 */
package com.obrinex.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.quatadex.bacteriaar.AppRun;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStorageTest {

    @Test
    public void listenerHearsChangesUntilRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        // A thread-safe list, since the test reads it while the listener appends from whichever
        // thread delivers changes.
        List<String> changed = new CopyOnWriteArrayList<>();
        // The same listener instance must be passed to removeListener, as wrappersByListener is
        // keyed by it.
        PreferenceStorageListener listener = changed::add;
        PreferenceStorage.addListener(context, "ad_preferences", listener);

        PreferenceStorage.putString(context, "ad_preferences", "ad_status", "all");
        AppRun.idleUntil(() -> changed.contains("ad_status"));
        assertEquals("all", PreferenceStorage.getString(context, "ad_preferences", "ad_status"));

        PreferenceStorage.removeListener(context, "ad_preferences", listener);
        assertFalse(PreferenceStorage.wrappersByListener.containsKey(listener));
        PreferenceStorage.putString(context, "ad_preferences", "other", "x");
        PreferenceStorage.putString(context, "ad_preferences", "ad_status", "none");
        // Waiting for the last write to land before counting gives a removed listener the chance
        // to be called; changed must still hold only the first "ad_status".
        AppRun.idleUntil(() -> "none".equals(PreferenceStorage.getString(context, "ad_preferences", "ad_status")));
        assertEquals(1, changed.size());
    }
}
