package com.obrinex.crosspromobanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class BannerSizeLandscapeTest {

    /** Held sideways, a tablet more than 1.34 banners wide keeps the 728x90 banner too. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void wideLandscapeTabletLoadsTheWideBanner() throws Exception {
        // This is the same check as the upright tablet in BannerSizeTest; only the screen
        // qualifiers differ.
        BannerSizeTest.loadsTheWideBanner();
    }
}
