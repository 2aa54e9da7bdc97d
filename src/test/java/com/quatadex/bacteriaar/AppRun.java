package com.quatadex.bacteriaar;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obrinex.rxbase.Wrapper;
import com.unity3d.player.UnityPlayerActivity;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the app as the game does, for the tests and the start example.
 */
public final class AppRun extends Wrapper {

    private AppRun() {
    }

    /** Launches the manifest's launcher activity. */
    public static ActivityController<UnityPlayerActivity> launch() {
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    /** Runs the main looper until the condition holds; fails after 10 seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(10));
        }
    }

    /** The app JSON that Framework.init was given. */
    public static JSONObject appJson() {
        return keysJson.getValue();
    }

    /** The bundled app_config.json, as the app read it at its first activity. */
    public static JSONObject appConfig() {
        launch();
        idleUntil(appConfigJson::hasValue);
        return appConfigJson.getValue();
    }

    /** An acs domain of app_config.json: where the stand-in backend listens. */
    public static String acsDomain(String key) {
        return appConfig().optJSONObject("acs").optString(key);
    }
}
