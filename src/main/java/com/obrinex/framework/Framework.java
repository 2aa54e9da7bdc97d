/*
 * Builds the set of Wrapper classes to start: the SDK's own modules in a fixed order, followed by
 * the app's integrations. It passes that set with the JSON to Wrapper.init and then creates the
 * purchase relay instance.
 */
package com.obrinex.framework;

import com.obrinex.acsconfig.ACSConfigManager;
import com.obrinex.analytics.Analytic;
import com.obrinex.crosspromobanner.CPStandardBannerManager;
import com.obrinex.crosspromofs.CPFSManager;
import com.obrinex.crosspromohtml.CPHtmlManager;
import com.obrinex.crosspromonative.NativeManager;
import com.obrinex.crosspromovideo.CPVManager;
import com.obrinex.internalfs.InternalFSManager;
import com.obrinex.launchscreen.LaunchScreenManager;
import com.obrinex.rxbase.Wrapper;
import com.obrinex.sadmanager.SadManager;
import com.obrinex.sadpurchase.MockPurchaseManager;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Entry point of the SDK: starts its own modules, then the app's integrations, in that order.
 */
public class Framework extends Wrapper {

    /**
     * The order of this list becomes the iteration order of the set handed to Wrapper.init.
     */
    private static final List<Class<? extends Wrapper>> MODULES = Arrays.asList(
            SadManager.class,
            ACSConfigManager.class,
            CPFSManager.class,
            CPHtmlManager.class,
            CPVManager.class,
            CPStandardBannerManager.class,
            NativeManager.class,
            LaunchScreenManager.class,
            InternalFSManager.class,
            Analytic.class
    );

    public static void init(String json, Class<? extends Wrapper>[] integrations) {
        // A LinkedHashSet keeps insertion order and drops duplicates, so an integration already
        // listed here, such as Analytic.class, keeps its module slot and is passed only once.
        Set<Class<? extends Wrapper>> classes = new LinkedHashSet<>(MODULES);
        // An empty array adds nothing, leaving only the modules.
        classes.addAll(Arrays.asList(integrations));
        Wrapper.init(json, classes);
        // The legacy purchase relay has a private constructor, so it is started here.
        MockPurchaseManager.getInstance();
    }
}
