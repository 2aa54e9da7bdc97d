package com.quatadex.bacteriaar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.obrinex.preferences.PreferenceStorage;
import com.obrinex.rxbase.Wrapper;
import com.obrinex.unitysadmanager.UnitySadManager;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the app as the game does, for the tests and the start example.
 */
public final class AppRun extends Wrapper {

    /**
     * Only static helpers; extending Wrapper lets them read the inherited keysJson and
     * appConfigJson.
     */
    private AppRun() {
    }

    /** What the game received from the ad bridge, as "name message", in order. */
    public static final List<String> unityMessages = new CopyOnWriteArrayList<>();

    /**
     * The game's start for a player who accepted the privacy policy on an earlier run.
     */
    public static ActivityController<UnityPlayerActivity> launch() {
        // Stored before the activity is created so the start already sees the policy accepted.
        PreferenceStorage.putBoolean(RuntimeEnvironment.getApplication(), "data_preference", "policy_status", true);
        return firstLaunch();
    }

    /**
     * Does the game's first start: the manifest's launcher activity is created, the game's handler
     * joins the ad bridge with it (which lets the SDK see the activities), and the activity starts.
     */
    public static ActivityController<UnityPlayerActivity> firstLaunch() {
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).create();
        // Joined between create and start so the bridge knows the activity before its start and
        // resume callbacks.
        UnitySadManager.setDelegateHandler((name, message) -> unityMessages.add(name + " " + message), game.get());
        return game.start().postCreate(null).resume().visible();
    }

    /** Waits until the game has received a message that starts with the given text. */
    public static String awaitUnityMessage(String start) {
        idleUntil(() -> unityMessages.stream().anyMatch(message -> message.startsWith(start)));
        // Returns the first match, earlier ones included; unlike the purchase test's await,
        // nothing is removed.
        return unityMessages.stream().filter(message -> message.startsWith(start)).findFirst().get();
    }

    /** Runs the main looper until the condition holds; fails after 10 seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        // nanoTime is monotonic, so a change to the wall clock cannot stretch or cut the 10
        // seconds.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            // Runs what is posted to the main looper, then gives background threads 10 ms before
            // the next check.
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
        // The config is read asynchronously at the first activity, so its value may come after
        // launch returns.
        idleUntil(appConfigJson::hasValue);
        return appConfigJson.getValue();
    }

    /** An acs domain of the bundled app_config.json: where the stand-in backend listens. */
    public static String acsDomain(String key) {
        try {
            // The path is relative to the working directory, the module root when the tests run.
            String config = new String(Files.readAllBytes(Paths.get("src/main/assets/app_config.json")), StandardCharsets.UTF_8);
            return new JSONObject(config).getJSONObject("acs").getString(key);
        } catch (IOException | JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Draws the activity's window at 360x640 px, as a phone shows it, and keeps the picture in
     * target/screenshots/NAME.png.
     */
    public static Bitmap screenshot(Activity activity, String name) {
        View window = activity.getWindow().getDecorView();
        // EXACTLY fixes the size whatever the content asks for; layout must follow measure before
        // drawing.
        window.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 360, 640);
        Bitmap picture = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        new File("target/screenshots").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screenshots/" + name + ".png")) {
            // PNG is lossless, so the quality value has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return picture;
    }
}
