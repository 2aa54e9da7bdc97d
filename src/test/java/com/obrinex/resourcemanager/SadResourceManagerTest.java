package com.obrinex.resourcemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatadex.bacteriaar.AppRun;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class SadResourceManagerTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    /**
     * Keyed by resource name; holds "loaded" or the Throwable a callback reported. A concurrent
     * map, as the callbacks may come from another thread.
     */
    private final Map<String, Object> results = new ConcurrentHashMap<>();

    private final SAdResourceListener listener = new SAdResourceListener() {
        @Override
        public void didLoadResource(String resourceName) {
            results.put(resourceName, "loaded");
        }

        @Override
        public void didFailToLoadResource(String resourceName, Throwable error) {
            results.put(resourceName, error);
        }
    };

    /** A zip with no folder entries, as many packers write them. */
    private void writeArchive(File zip) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<html/>".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("img/icons/star.txt"));
            out.write("star".getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void downloadLandsInCacheAndArchiveUnpacksWithItsFolders() throws Exception {
        // The archive sits in the files subfolder of the backend's data root, from which
        // host/pack.zip is answered.
        writeArchive(new File(data.newFolder("files"), "pack.zip"));
        SadResourceManager manager = new SadResourceManager(RuntimeEnvironment.getApplication(), "eco_fs");
        String host = AppRun.acsDomain("main_acs_domain");
        try (StandInBackend backend = new StandInBackend(host, data.getRoot())) {
            manager.loadFile(host + "/pack.zip", listener);
            // Callbacks report the file name, not the URL, so the key is pack.zip.
            AppRun.idleUntil(() -> results.containsKey("pack.zip"));
        }
        assertEquals("loaded", results.get("pack.zip"));
        assertEquals("file://" + new File(manager.getCachePath(), "pack.zip").getPath(), manager.getPath("pack.zip"));

        // Two files come out, index.html and star.txt, under a folder named after the archive
        // without .zip; img/icons is created on the way.
        List<String> unpacked = manager.getIOExtension().unzip("pack.zip");
        assertEquals(2, unpacked.size());
        File star = new File(manager.getCachePath(), "pack/img/icons/star.txt");
        assertEquals("star", new String(Files.readAllBytes(star.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void missingFileIsReportedAsFailed() throws Exception {
        // The files folder exists but is empty, so the request finds nothing.
        data.newFolder("files");
        SadResourceManager manager = new SadResourceManager(RuntimeEnvironment.getApplication(), "eco_fs");
        String host = AppRun.acsDomain("main_acs_domain");
        try (StandInBackend backend = new StandInBackend(host, data.getRoot())) {
            manager.loadFile(host + "/absent.png", listener);
            AppRun.idleUntil(() -> results.containsKey("absent.png"));
        }
        assertTrue(results.get("absent.png") instanceof Throwable);
        // A resource that failed to load has no path: an empty string, not null.
        assertEquals("", manager.getPath("absent.png"));
    }
}
