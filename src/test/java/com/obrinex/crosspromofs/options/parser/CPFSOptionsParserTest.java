/*
 * Tests CPFSOptionsParser on option maps shaped like the ones a fullscreen offer show builds.
 * handlerOptions assembles the required ad, offer, purchase, preference and device sections, with
 * a fresh PublishSubject for every purchase and preference callback key. parse launches the app to
 * get a context and blocks for the parser's first cluster. The tests check the defaults used when
 * client sections are absent, the reading of a timer section, and the failure when offer_path is
 * missing.
 */
package com.obrinex.crosspromofs.options.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;
import android.widget.RelativeLayout;

import com.obrinex.crosspromofs.options.CPFSOptionsCluster;
import com.obrinex.rxbase.exceptions.EcoParametersParsingException;
import com.quatadex.bacteriaar.AppRun;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.subjects.PublishSubject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CPFSOptionsParserTest {

    /**
     * Each of these keys gets its own PublishSubject in purchase_extra_options.
     */
    private static final String[] EXTRAS = {"inAppDidUpdate", "subscriptionsDidUpdate", "inAppPurchaseDidComplete",
            "inAppRestoreDidComplete", "subscriptionPurchaseDidComplete", "subscriptionRestoreDidComplete",
            "restoreFailedWithError", "didFailToUpdateInAppsAndSubscriptionsWithError", "restore_product",
            "purchase_product", "update_purchase_product", "restore_did_complete", "purchase_did_complete"};

    /** The options FSOfferHandler builds for a show, without client options. */
    private static Map<String, Object> handlerOptions() {
        Map<String, Object> options = new HashMap<>();
        Map<String, Object> ad = new HashMap<>();
        ad.put("banner_id", "offer_1");
        ad.put("type", "offer");
        ad.put("smartads_behaviour", "2");
        options.put("ad_options", ad);
        // The singleton map is copied into a HashMap, so the offer_options section is mutable like
        // the others.
        options.put("offer_options", new HashMap<>(Collections.singletonMap("offer_path", "file:///offer.html")));
        Map<String, Object> purchase = new HashMap<>();
        purchase.put("inapps", new ArrayList<>());
        purchase.put("subscriptions", new ArrayList<>());
        options.put("purchase_options", purchase);
        Map<String, Object> extras = new HashMap<>();
        for (String key : EXTRAS) {
            extras.put(key, PublishSubject.create());
        }
        options.put("purchase_extra_options", extras);
        Map<String, Object> preferences = new HashMap<>();
        preferences.put("onCurrentPreferences", PublishSubject.<String>create());
        preferences.put("onPreferenceChange", PublishSubject.<String>create());
        options.put("preference_extra_options", preferences);
        Map<String, Object> device = new HashMap<>();
        device.put("locale", "en");
        device.put("region", "us");
        options.put("device_options", device);
        return options;
    }

    private static CPFSOptionsCluster parse(Map<String, Object> options) {
        // The launched activity is the parser's context. blockingFirst waits for the first emitted
        // cluster and wraps a checked error in a RuntimeException, which
        // missingOfferPathFailsTheShow relies on.
        return (CPFSOptionsCluster) new CPFSOptionsParser(AppRun.launch().get())
                .optionsWithDictionary(options, new CPFSOptionsCluster()).blockingFirst();
    }

    @Test
    public void missingClientOptionsGiveAWorkingScreen() {
        CPFSOptionsCluster cluster = parse(handlerOptions());
        assertEquals("undefined", cluster.getOrientation());
        // The ad kind is taken from the type value offer in ad_options.
        assertEquals("offer", cluster.getCpfsAdOptions().getAdKind());
        assertEquals(RelativeLayout.ALIGN_PARENT_RIGHT, cluster.getCpfsCrossOptions().getHorizontalPosition());
        assertTrue(cluster.getCpfsCrossOptions().isActive());
        assertTrue(cluster.getCpfsCrossOptions().getImageCross() != null);
        assertTrue(cluster.getCpfsTimerOptions().getDurationTime() > 0);
        assertTrue(cluster.getCpfsCustomOptions().getParams().isEmpty());
    }

    @Test
    public void clientOptionsAreRead() {
        Map<String, Object> options = handlerOptions();
        Map<String, Object> timer = new HashMap<>();
        timer.put("duration_time", 2);
        // bottom-left is split into a vertical ALIGN_PARENT_BOTTOM rule and a horizontal
        // ALIGN_PARENT_LEFT rule.
        timer.put("position", "bottom-left");
        // Read as #RRGGBBAA: FF, 00 and 00 for red, green and blue, then 80 for alpha, which gives
        // Color.argb(0x80, 0xFF, 0, 0), a half-transparent red.
        timer.put("color_of_timer_line", "#FF000080");
        options.put("timer_options", timer);
        CPFSOptionsCluster cluster = parse(options);
        assertEquals(2, cluster.getCpfsTimerOptions().getDurationTime());
        assertEquals(RelativeLayout.ALIGN_PARENT_BOTTOM, cluster.getCpfsTimerOptions().getVerticalPosition());
        assertEquals(RelativeLayout.ALIGN_PARENT_LEFT, cluster.getCpfsTimerOptions().getHorizontalPosition());
        assertEquals(Color.argb(0x80, 0xFF, 0, 0), cluster.getCpfsTimerOptions().getColorOfTimerLine());
    }

    @Test
    public void missingOfferPathFailsTheShow() {
        Map<String, Object> options = handlerOptions();
        // offer_options is present but empty, so the failure comes from the missing offer_path
        // key, and its message must name offer_options.
        options.put("offer_options", new HashMap<>());
        try {
            parse(options);
            fail();
        } catch (RuntimeException e) {
            // The parser's own exception reaches the caller as the cause of the RuntimeException
            // from blockingFirst.
            assertTrue(e.getCause() instanceof EcoParametersParsingException);
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("offer_options"));
        }
    }
}
