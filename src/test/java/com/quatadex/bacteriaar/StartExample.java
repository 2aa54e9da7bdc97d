package com.quatadex.bacteriaar;

import com.obrinex.acsconfig.ACSConfigManager;
import com.obrinex.acsconfig.ACSProvider;
import com.obrinex.unityiternetcheck.UnityInternetCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInBackend;

/**
 * The start: Robolectric creates SsdApplication from the manifest, with the stand-in backend
 * listening where app_config.json points; this example does the Unity side's part and prints what
 * the app did. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    private final List<String> messages = new CopyOnWriteArrayList<>();

    @Test
    public void start() throws Exception {
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Framework.init ran with the integrations "
                + Arrays.toString(SsdApplication.integrationClass));
        System.out.println("app_json: " + AppRun.appJson());

        // Unity's part: the player activity starts and the bridges get their message handlers.
        UnityInternetCheck.setDelegateHandler((name, data) -> {
            System.out.println("Unity got " + name + " '" + data + "'");
            messages.add(name);
        });
        JSONObject appConfig = AppRun.appConfig();
        System.out.println("app_config_json read from assets: " + appConfig);
        AppRun.idleUntil(() -> ACSConfigManager.currentConfig().getProvidersKeys().contains("smartads"));
        System.out.println("config applied at start: " + ACSConfigManager.currentConfig().getProvidersKeys());

        try (StandInBackend backend = new StandInBackend(AppRun.acsDomain("main_acs_domain"), StandInBackend.DATA)) {
            UnityInternetCheck.checkInternetAccess();
            AppRun.idleUntil(() -> messages.contains("connectionSucceeded"));

            List<ACSProvider> providers = new ArrayList<>(Arrays.asList(new ACSProvider("smartads", new JSONObject())));
            ACSConfigManager.fetchConfigForProviders(providers);
            AppRun.idleUntil(() -> ACSConfigManager.waitingConfig().getProvidersKeys().contains("smartads"));
            System.out.println("config fetched from the stand-in: "
                    + ACSConfigManager.waitingConfig().getConfigForProvidersKeys("smartads").contentDictionary);
        }
    }
}
