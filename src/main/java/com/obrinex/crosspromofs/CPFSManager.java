/*
 * Plugs the full-screen offer ad type into the AdFactory base. The constructor builds an
 * FSOfferHandler from the shared purchase and preference managers, registers it, and starts
 * loading resources for three placements. The overrides then give the base class what it needs for
 * each ad: an FSEntity built from each entry's JSON, the CPFS options parser and cluster, the file
 * names to fetch, and the engine name. The managers come from getInstance calls, so the handler
 * shares them with any other code that uses the same getters.
 */
package com.obrinex.crosspromofs;

import com.obrinex.adfactory.AdFactory;
import com.obrinex.adfactory.LegacyPurchaseManager;
import com.obrinex.adfactory.NewPurchaseManager;
import com.obrinex.adfactory.PreferenceStorageManager;
import com.obrinex.adfactory.base.IBaseEntity;
import com.obrinex.adfactory.options.AdOptionsCluster;
import com.obrinex.adfactory.options.parser.AdOptionsParser;
import com.obrinex.crosspromofs.options.CPFSOptionsCluster;
import com.obrinex.crosspromofs.options.parser.CPFSOptionsParser;
import com.obrinex.sadmanager.loading.SmartAdLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class CPFSManager extends AdFactory {
    private final static String TAG = "eco-cpfs-manager";
    /**
     * FSEntity and HtmlLoadListener also pass "eco_fs" to SadResourceManager as a literal, so
     * changing this field alone leaves those unchanged.
     */
    private final String engine = "eco_fs";

    /**
     * Registers the handler with initAdHandler before loadResources starts. Three placements,
     * "offer", "start_offer" and "special_offer", are loaded under the same engine, while the set
     * passed first holds only "offer".
     */
    public CPFSManager() {
        super();
        NewPurchaseManager newPurchaseManager = NewPurchaseManager.getInstance(activity);
        LegacyPurchaseManager legacyPurchaseManager = LegacyPurchaseManager.getInstance();
        PreferenceStorageManager preferenceStorageManager = PreferenceStorageManager.getInstance(activity);
        FSOfferHandler handler = new FSOfferHandler(activity, legacyPurchaseManager, newPurchaseManager, preferenceStorageManager );
        initAdHandler(handler);
        loadResources(new HashSet<String>(){{this.add("offer");}},
                SmartAdLoader.load("offer", engine),
                SmartAdLoader.load("start_offer", engine),
                SmartAdLoader.load("special_offer", engine));
    }


    @Override
    protected IBaseEntity getEntity(Map<String, Object> json) {
        // Orientation is read from the current keysJson value when each entity is created, so
        // entities built from one configuration all carry the same orientation string.
        return new FSEntity(json, keysJson.getValue().optString("orientation"));
    }

    @Override
    protected AdOptionsParser getParser() {
        return new CPFSOptionsParser(activity.getValue());
    }

    @Override
    protected AdOptionsCluster getOptionsCluster() {
        return new CPFSOptionsCluster();
    }

    @Override
    protected List<String> getResourceNames(Map.Entry<String, Map<String, Object>> entry) {
        List<String> result = new ArrayList<>();
        String html = (String) entry.getValue().get("html");
        // Keeps only the last path segment of the entry's html value, so "offers/promo.zip" gives
        // "promo.zip". The entry must hold an html string, because a missing one makes split throw
        // a NullPointerException.
        result.add(html.split("/")[html.split("/").length - 1]);
        return result;
    }

    @Override
    protected String getEngine() {
        return engine;
    }
}
