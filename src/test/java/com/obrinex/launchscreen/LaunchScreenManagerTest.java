package com.obrinex.launchscreen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.PopupWindow;

import com.obrinex.crosspromofs.OfferActivity;
import com.obrinex.launchscreen.ui.WebViewLayout;
import com.obrinex.preferences.PreferenceStorage;
import com.obrinex.rxbase.Rx;
import com.quatadex.bacteriaar.AppRun;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Stream;

import io.reactivex.observers.TestObserver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class LaunchScreenManagerTest {

    /**
     * The config cached by an earlier run: the bundled one plus a launch screen, whose archive
     * cannot be had, so the bundled splash page shows; after it, "launch_screen_offer" opens the
     * offer.
     */
    static String cachedConfigWithLaunchScreen(int maxDurationTime) throws Exception {
        // The path is relative to the working directory, so this only resolves when run from the
        // module root.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(
                Paths.get("src/main/assets/default_storage_config.json")), StandardCharsets.UTF_8));
        config.getJSONObject("smartads").getJSONArray("smartads").put(new JSONObject(
                "{banner_id:'launch_1',type:'launch_screen',engine:'launch_screen',updated:1,priority:1,name:'Launch',"
                        + "archive_html:'/launch/launch_1.zip'}"));
        JSONArray spaces = config.getJSONObject("smartads_behaviour").getJSONObject("banner_space").getJSONArray("items");
        // First space: the present_launch_screen event shows launch_1 for at most maxDurationTime
        // seconds, then raises launch_screen_offer.
        spaces.put(new JSONObject("{events:[{key:'present_launch_screen'}],content:{items:[{id:'launch_1',"
                + "type:'launch_screen',order:{priority:1},options:{max_duration_time:" + maxDurationTime
                + ",event:'launch_screen_offer'}}],"
                + "settings:{forced:true}}}"));
        // Second space answers launch_screen_offer with an offer item whose id is empty.
        spaces.put(new JSONObject("{events:[{key:'launch_screen_offer'}],content:{items:[{id:'',type:'offer',"
                + "order:{priority:1}}],settings:{forced:true}}}"));
        return config.toString();
    }

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    /** The stand-in backend's data in the folder, with the same config as the cache. */
    static File backendData(File root, JSONObject config) throws Exception {
        Path stubs = Paths.get(StandInBackend.DATA.getPath());
        try (Stream<Path> files = Files.walk(stubs)) {
            // Files.walk lists each directory before its contents, and Files.copy on a directory
            // creates it empty, so subfolders exist before their files arrive. The root itself
            // maps to an existing directory and is skipped.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = root.toPath().resolve(stubs.relativize(file).toString());
                if (!Files.isDirectory(copy)) {
                    Files.copy(file, copy);
                }
            }
        }
        // Overwrites the two copied get-config answers so the backend returns the same sections as
        // the cached config.
        for (String provider : new String[]{"smartads", "smartads_behaviour"}) {
            Files.write(root.toPath().resolve("get-config/" + provider + ".json"),
                    config.getJSONObject(provider).toString().getBytes(StandardCharsets.UTF_8));
        }
        return root;
    }

    /** Starts the app with the launch screen cached, and the backend serving the same config. */
    static StandInBackend startWithLaunchScreen(File data, int maxDurationTime) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String config = cachedConfigWithLaunchScreen(maxDurationTime);
        // The version and the stored config in acs_preference make this launch look like a later
        // run with the config already cached.
        PreferenceStorage.putString(app, "acs_preference", "version", "1.0.0");
        PreferenceStorage.putString(app, "acs_preference", "current_storage_config_json", config);
        return new StandInBackend(AppRun.acsDomain("main_acs_domain"), backendData(data, new JSONObject(config)));
    }

    @Test
    public void launchScreenShowsOverTheGameClosesAndItsOfferFollows() throws Exception {
        // Two seconds keeps the wait for the close short.
        StandInBackend backend = startWithLaunchScreen(data.getRoot(), 2);
        TestObserver<Map<String, Object>> shown = Rx.subscribe("item_shown").test();
        TestObserver<Map<String, Object>> closed = Rx.subscribe("item_closed").test();

        AppRun.launch();
        AppRun.idleUntil(() -> shown.values().stream().anyMatch(item -> "launch_screen".equals(item.get("ad_kind"))));
        // The popup is taken from the application's shadow and must hold the launch screen's
        // WebViewLayout.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertTrue(popup.getContentView() instanceof WebViewLayout);

        AppRun.idleUntil(() -> closed.values().stream().anyMatch(item -> "launch_screen".equals(item.get("ad_kind"))));
        // The offer's intent is read from the application's shadow once the launch screen has
        // closed.
        AppRun.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getComponent().getClassName().equals(OfferActivity.class.getName()));
        backend.close();
    }
}
