package com.quatadex.bacteriaar;

import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric creates SsdApplication from the manifest, and this example does the Unity
 * side's part, launching the player activity, then prints what the app did.
 * Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Framework.init ran with the integrations "
                + Arrays.toString(SsdApplication.integrationClass));
        System.out.println("app_json: " + SsdApplicationTest.Started.appJson());

        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        System.out.println("launched " + UnityPlayerActivity.class.getName());
        System.out.println("app_config_json read from assets: " + SsdApplicationTest.Started.appConfigJson());
    }
}
