/*
 * Runs the whole app once as the game would and prints each stage. StandInBackend serves the
 * configured acs domain for the entire run. The test sets the bridges' handlers, launches the
 * activity and waits for config version 2 and a non-empty contentIsReady message. It then runs an
 * internet check, the internal-content round trip after a background return, four logged events
 * that each open a screen, a standard banner, and product registration with one purchase. Every
 * wait polls through AppRun and fails after 10 s, so each step begins only once the previous one
 * has had its effect.
 */
package com.quatadex.bacteriaar;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;

import com.obrinex.acsconfig.ACSConfigManager;
import com.obrinex.rxbase.Rx;
import com.obrinex.sadmanager.SadManager;
import com.obrinex.sadmanager.smartadsbehavior.SmartAdsBehavior;
import com.obrinex.unityiternetcheck.UnityInternetCheck;
import com.obrinex.unitysadmanager.UnitySadManager;
import com.obrinex.unitysadpurchase.UnitySadPurchase;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.observers.TestObserver;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInBackend;

/**
 * The start: Robolectric creates SsdApplication from the manifest, with the stand-in backend
 * listening where app_config.json points; this example does the Unity side's part and prints what
 * the app did and what the game received. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Filled by the bridge delegates; copy-on-write lets callbacks add while the test polls.
     */
    private final List<String> internetMessages = new CopyOnWriteArrayList<>();
    private final List<String> purchaseMessages = new CopyOnWriteArrayList<>();

    @Test
    public void start() throws Exception {
        // try-with-resources closes the backend when the run ends, even if a step fails.
        try (StandInBackend backend = new StandInBackend(AppRun.acsDomain("main_acs_domain"), StandInBackend.DATA)) {
            System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
            System.out.println("Framework.init ran with the integrations "
                    + Arrays.toString(SsdApplication.integrationClass));
            System.out.println("app_json: " + AppRun.appJson());
            // Subscribed before launch so versions and item events emitted during start are
            // recorded.
            TestObserver<String> versions = SadManager.getSmartAdsBehavior().map(SmartAdsBehavior::getVersion).test();
            TestObserver<Map<String, Object>> shown = Rx.subscribe("item_shown").test();
            TestObserver<Map<String, Object>> closed = Rx.subscribe("item_closed").test();

            // Unity's part: the bridges get their handlers and the player activity starts.
            UnityInternetCheck.setDelegateHandler((name, data) -> internetMessages.add(name + " " + data));
            // Unity answers that any internal content may be shown.
            UnitySadManager.setInternalContent(contentID -> true);
            ActivityController<UnityPlayerActivity> game = AppRun.launch();
            System.out.println("app_config_json read from assets: " + AppRun.appConfig());

            // Once version 2 is present, the printed list shows the bundled version followed by
            // the fetched one.
            AppRun.idleUntil(() -> versions.values().contains("2"));
            System.out.println("config applied, smartads_behaviour versions: " + versions.values()
                    + " (the bundled one, then the one fetched from the stand-in)");
            System.out.println("providers: " + ACSConfigManager.currentConfig().getProvidersKeys());
            // The prefix requires at least one ready event in the list.
            AppRun.awaitUnityMessage("contentIsReady [[{");

            UnityInternetCheck.checkInternetAccess();
            // The first reply, success or failure, is enough to print.
            AppRun.idleUntil(() -> !internetMessages.isEmpty());
            System.out.println("internet check: " + internetMessages);

            // The game goes to the background and back: "app_visible_sys" asks for internal content.
            RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
            // The trim event followed by pause and resume is what raises app_visible_sys.
            game.pause().resume();
            AppRun.awaitUnityMessage("shouldShowInternalContent");
            AppRun.idleUntil(() -> shown.valueCount() > 0);
            UnitySadManager.closeInternalContent();
            // Closing the content publishes item_closed, whose fields are printed.
            AppRun.idleUntil(() -> closed.valueCount() > 0);
            System.out.println("internal content closed: " + closed.values().get(0));

            // The game logs its events: each opens the screen its banner space names.
            for (String event : new String[]{"level_complete", "open_gallery", "watch_video", "level_failed"}) {
                // Each event is published only once its content is ready, and the loop then waits
                // for the activity start that Robolectric records.
                AppRun.idleUntil(() -> UnitySadManager.isContentReadyForEventWithName(event, "{}"));
                Rx.publish("analytic_inner_log_event", "Game", "event_name", event);
                AppRun.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
                // getNextStartedActivity also takes the intent off Robolectric's queue, so the
                // next event's peek sees only its own screen.
                Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // The class comes from the intent's component name; asSubclass fails unless it is
                // an Activity.
                Class<? extends Activity> screenClass = Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class);
                // setup creates, starts, resumes and shows the screen with its intent; it is torn
                // down after printing, before the next event.
                ActivityController<? extends Activity> screenActivity = Robolectric.buildActivity(screenClass, screen).setup();
                System.out.println(event + " opened " + screenClass.getSimpleName());
                screenActivity.pause().stop().destroy();
            }

            // The game shows the standard banner it is given, then dismisses it.
            AppRun.idleUntil(() -> UnitySadManager.isContentReadyForEventWithName("main_menu", "{}"));
            Rx.publish("analytic_inner_log_event", "Game", "event_name", "main_menu");
            // The banner is presented at bottom centre only after the game has been told one is
            // ready.
            AppRun.awaitUnityMessage("standardBannerIsReady");
            UnitySadManager.presentStandardBannerWithParameters("{\"bannerPosition\":{\"x\":\"center\",\"y\":\"bottom\"}}");
            UnitySadManager.dismissStandardBanner();

            // The game registers its products and buys one: the store's answer is unpaid.
            UnitySadPurchase.setDelegateHandler((name, data) -> purchaseMessages.add(name + " " + data), game.get());
            UnitySadPurchase.setProductRequest("[{\"key\":\"com.quatadex.bacteriaar.remove_ads\",\"name\":\"remove_ads\",\"type\":\"inapp\"},"
                    + "{\"key\":\"com.quatadex.bacteriaar.premium_month\",\"name\":\"premium\",\"type\":\"subs\"}]");
            // The first message answers the product registration.
            AppRun.idleUntil(() -> !purchaseMessages.isEmpty());
            UnitySadPurchase.purchase("{\"key\":\"com.quatadex.bacteriaar.remove_ads\",\"name\":\"remove_ads\",\"type\":\"inapp\"}");
            // The purchase's answer is the second message.
            AppRun.idleUntil(() -> purchaseMessages.size() == 2);
            System.out.println("purchases:");
            for (String message : purchaseMessages) {
                System.out.println("  " + message);
            }

            System.out.println("the game's ad bridge received:");
            for (String message : AppRun.unityMessages) {
                System.out.println("  " + message);
            }
        }
    }
}
