/*
 * Robolectric tests for ACSConfigManager. Each test launches the app through AppRun and registers
 * a listener that records every callback as a string in heard. It then drives fetches against a
 * StandInBackend on the main or the reserve ACS domain, and AppRun.idleUntil waits for the
 * expected string. Persistence is checked through the JSON kept in the acs_preference storage.
 */
package com.obrinex.acsconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obrinex.preferences.PreferenceStorage;
import com.quatadex.bacteriaar.AppRun;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class ACSConfigManagerTest {

    /**
     * idleUntil reads this list while listener callbacks add to it, and a copy-on-write list
     * allows that without locking.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    /**
     * Each callback is flattened to a string such as "fetched [smartads]" or "failed [unknown]
     * <message>", and the tests match these exactly or by prefix.
     */
    private final ACSConfigManagerListener listener = new ACSConfigManagerListener() {
        @Override
        public void didFetchConfigForProviders(AcsConfig acsConfig, List<ACSProvider> providers) {
            heard.add("fetched " + keys(providers));
        }

        @Override
        public void didFailToFetchConfigWithErrorForProviders(String message, List<ACSProvider> providers) {
            heard.add("failed " + keys(providers) + " " + message);
        }

        @Override
        public void didUpdateConfigForProviders(AcsConfig currentConfig, List<String> appliedProviders) {
            heard.add("updated " + appliedProviders);
        }
    };

    /**
     * Runs before each test, so every test starts with the app launched and the listener
     * registered. stopListening removes the listener, so one test's recorder never hears another
     * test's callbacks.
     */
    @Before
    public void listen() {
        AppRun.launch();
        ACSConfigManager.addListener(listener);
    }

    @After
    public void stopListening() {
        ACSConfigManager.removeListener(listener);
    }

    /**
     * Gives the provider keys in list order, for use inside the recorded callback strings.
     */
    private static List<String> keys(List<ACSProvider> providers) {
        List<String> keys = new ArrayList<>();
        for (ACSProvider provider : providers) {
            keys.add(provider.getKeyProvider());
        }
        return keys;
    }

    /**
     * Builds a mutable list holding one provider with the given key and an empty JSON body.
     */
    private static List<ACSProvider> providers(String key) {
        return new ArrayList<>(Collections.singletonList(new ACSProvider(key, new JSONObject())));
    }

    /**
     * No fetch happens here; the test passes once the current config already lists smartads.
     */
    @Test
    public void startAppliesBundledDefaultConfig() {
        AppRun.idleUntil(() -> ACSConfigManager.currentConfig().getProvidersKeys().contains("smartads"));
    }

    /**
     * A fetched config first lands in waitingConfig. Only applyWaitingConfigForProviders moves it
     * to current, returning the applied keys and firing didUpdateConfigForProviders.
     */
    @Test
    public void fetchedConfigIsStoredAsWaitingThenApplied() throws Exception {
        List<ACSProvider> providers = providers("smartads");
        try (StandInBackend backend = new StandInBackend(AppRun.acsDomain("main_acs_domain"), StandInBackend.DATA)) {
            ACSConfigManager.fetchConfigForProviders(providers);
            AppRun.idleUntil(() -> heard.contains("fetched [smartads]"));
        }
        assertTrue(ACSConfigManager.waitingConfig().getProvidersKeys().contains("smartads"));

        assertEquals(Collections.singletonList("smartads"), ACSConfigManager.applyWaitingConfigForProviders(providers));
        AppRun.idleUntil(() -> heard.contains("updated [smartads]"));
        // The applied config is read back from storage along the path smartads, then the smartads
        // array, then the first item's banner_id.
        String stored = PreferenceStorage.getString(RuntimeEnvironment.getApplication(), "acs_preference", "current_storage_config_json");
        JSONObject firstItem = new JSONObject(stored).getJSONObject("smartads").getJSONArray("smartads").getJSONObject(0);
        assertEquals("internal_1", firstItem.getString("banner_id"));
    }

    /**
     * Only the reserve domain is served, so a successful fetch shows that the request went on to
     * the reserve domain.
     */
    @Test
    public void mainDomainDownFallsBackToReserve() throws Exception {
        try (StandInBackend backend = new StandInBackend(AppRun.acsDomain("reserve_acs_domain"), StandInBackend.DATA)) {
            ACSConfigManager.fetchConfigForProviders(providers("smartads"));
            AppRun.idleUntil(() -> heard.contains("fetched [smartads]"));
        }
    }

    /**
     * No backend runs, so both domains fail, and the reported message must start with the reserve
     * domain's request.
     */
    @Test
    public void bothDomainsDownIsReportedAsFailed() {
        String reserve = AppRun.acsDomain("reserve_acs_domain");
        ACSConfigManager.fetchConfigForProviders(providers("smartads"));
        AppRun.idleUntil(() -> heard.stream().anyMatch(h -> h.startsWith("failed [smartads] ACS request to " + reserve)));
        // The connection's own message reaches the listener.
        assertFalse(heard.toString(), heard.stream().anyMatch(h -> h.endsWith("failed: null")));
    }

    /**
     * The backend answers unknown with an error. After a later good fetch, the failed provider
     * must leave no key in waitingConfig or in the stored waiting JSON.
     */
    @Test
    public void providerWithErrorIsReportedAsFailed() throws Exception {
        try (StandInBackend backend = new StandInBackend(AppRun.acsDomain("main_acs_domain"), StandInBackend.DATA)) {
            ACSConfigManager.fetchConfigForProviders(providers("unknown"));
            AppRun.idleUntil(() -> heard.contains("failed [unknown] unknown_provider: no config for unknown"));
            // A later fetch asks for its own providers only.
            ACSConfigManager.fetchConfigForProviders(providers("smartads"));
            AppRun.idleUntil(() -> heard.contains("fetched [smartads]"));
        }
        assertFalse(ACSConfigManager.waitingConfig().getProvidersKeys().contains("unknown"));
        String stored = PreferenceStorage.getString(RuntimeEnvironment.getApplication(), "acs_preference", "waiting_storage_config_json");
        assertFalse(new JSONObject(stored).has("unknown"));
    }

    /**
     * Builds a RequestProvider from an empty JSON object on a daemon thread, and the test fails if
     * this does not finish within 10 seconds. The daemon flag keeps a stuck thread from holding
     * the JVM open.
     */
    @Test
    public void appConfigWithoutAcsKeysDoesNotHang() throws Exception {
        FutureTask<RequestProvider> build = new FutureTask<>(() -> new RequestProvider(new JSONObject(), "uid"));
        Thread builder = new Thread(build);
        builder.setDaemon(true);
        builder.start();
        build.get(10, TimeUnit.SECONDS);
    }
}
