/*
 * Runs a show's options through CPVOptionsParser under Robolectric and checks the resulting
 * CPVOptionsCluster. handlerOptions builds the nested option maps, and parse feeds them to the
 * parser and blocks for the first result. The tests then either read the parsed kind, video path
 * and timer, or expect a failure that names the absent section.
 */
package com.obrinex.crosspromovideo.options.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obrinex.crosspromovideo.options.CPVOptionsCluster;
import com.obrinex.rxbase.exceptions.EcoParametersParsingException;
import com.quatadex.bacteriaar.AppRun;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CPVOptionsParserTest {

    /** The options FSVideoHandler builds for a show. */
    private static Map<String, Object> handlerOptions(boolean rewarded) {
        // Every level is a mutable HashMap, so a test can remove a section before parsing, as
        // missingVideoFailsTheShow does with video_options.
        Map<String, Object> options = new HashMap<>();
        Map<String, Object> ad = new HashMap<>();
        ad.put("banner_id", "video_1");
        ad.put("type", "fs_video");
        ad.put("smartads_behaviour", "2");
        ad.put("rewarded", rewarded);
        options.put("ad_options", ad);
        options.put("video_options", new HashMap<>(Collections.singletonMap("player_item", "file:///video.mp4")));
        options.put("touch_options", new HashMap<>(Collections.singletonMap("market_url", "market://details?id=x")));
        options.put("orientation", "portrait");
        return options;
    }

    private static CPVOptionsCluster parse(Map<String, Object> options) {
        // blockingFirst waits for the parser's first emission; an error from the stream surfaces
        // here as a RuntimeException whose cause is the original exception.
        return (CPVOptionsCluster) new CPVOptionsParser(AppRun.launch().get())
                .optionsWithDictionary(options, new CPVOptionsCluster()).blockingFirst();
    }

    @Test
    public void theRewardedFlagDecidesTheKind() {
        assertEquals("rewarded", parse(handlerOptions(true)).getCpvAdOptions().getAdKind());
        CPVOptionsCluster interstitial = parse(handlerOptions(false));
        assertEquals("interstitial", interstitial.getCpvAdOptions().getAdKind());
        assertEquals("file:///video.mp4", interstitial.getCpvVideoOptions().getVideoPath());
        // No timer section is passed, yet the cluster still carries a positive duration.
        assertTrue(interstitial.getCpvTimerOptions().getDurationTime() > 0);
    }

    @Test
    public void missingVideoFailsTheShow() {
        Map<String, Object> options = handlerOptions(true);
        options.remove("video_options");
        try {
            parse(options);
            // fail() throws an AssertionError, which is not a RuntimeException, so the catch below
            // does not swallow it.
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof EcoParametersParsingException);
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("video_options"));
        }
    }
}
