/*
 * Checks that one item failing to parse in the smartads config does not stop the others from
 * loading. The test copies the StandInBackend data into a temporary folder and inserts a broken
 * item and an extra good one. It then serves that copy on the main ACS domain and watches
 * SmartAdLoader.loaded() for banner ids.
 */
package com.obrinex.adfactory;

import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.obrinex.sadmanager.loading.SmartAdLoader;
import com.obrinex.utils.Logger;
import com.quatadex.bacteriaar.AppRun;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import io.reactivex.observers.TestObserver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class LoadResourcesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The stand-in data with an offer that has no html, then a second good offer, after offer_1.
     */
    private File dataWithBadOffer() throws Exception {
        // Edits touch only the temporary copy. Files.walk yields a directory before its contents,
        // so createDirectories always runs before any file is copied into it.
        Path data = folder.getRoot().toPath();
        try (Stream<Path> files = Files.walk(StandInBackend.DATA.toPath())) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = data.resolve(StandInBackend.DATA.toPath().relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy);
                }
            }
        }
        // offer_2 needs an archive of its own, made here as a copy of the summer offer.
        Files.copy(data.resolve("files/offers/summer_offer.zip"), data.resolve("files/offers/autumn_offer.zip"));
        Path config = data.resolve("get-config/smartads.json");
        JSONObject smartads = new JSONObject(new String(Files.readAllBytes(config), StandardCharsets.UTF_8));
        JSONArray items = smartads.getJSONArray("smartads");
        JSONArray withBadOffer = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            withBadOffer.put(item);
            if ("offer_1".equals(item.getString("banner_id"))) {
                // Cloning through toString means removing html or changing banner_id leaves the
                // original offer_1 entry untouched.
                JSONObject badOffer = new JSONObject(item.toString()).put("banner_id", "offer_bad");
                badOffer.remove("html");
                withBadOffer.put(badOffer);
                withBadOffer.put(new JSONObject(item.toString()).put("banner_id", "offer_2").put("html", "/offers/autumn_offer.zip"));
            }
        }
        // The rebuilt array replaces smartads, so offer_bad and then offer_2 follow offer_1
        // directly and the rest keep their order.
        Files.write(config, smartads.put("smartads", withBadOffer).toString().getBytes(StandardCharsets.UTF_8));
        return data.toFile();
    }

    @Test
    public void anItemThatFailsToParseIsReportedAndTheOthersLoad() throws Exception {
        // Subscribed before AppRun.launch, ahead of any loading that the launch starts; only
        // banner ids are kept.
        TestObserver<Object> loaded = SmartAdLoader.loaded().map(item -> item.get("banner_id")).test();
        try (StandInBackend backend = new StandInBackend(AppRun.acsDomain("main_acs_domain"), dataWithBadOffer())) {
            AppRun.launch();
            // The loader reports a failed item in its log, which a release build keeps quiet.
            Logger.setLogLevel(Log.VERBOSE);
            // Waiting for offer_2 as well proves that loading went on past offer_bad.
            AppRun.idleUntil(() -> loaded.values().contains("offer_1") && loaded.values().contains("offer_2"));
        }
        // The failure is seen only through this log line of the queue, which appears because the
        // log level was lowered above.
        assertTrue(ShadowLog.getLogsForTag("eco-smartads-queue").stream().anyMatch(log -> log.msg.equals("notifyError(offer_bad)")));
    }
}
