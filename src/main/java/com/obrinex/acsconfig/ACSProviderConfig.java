package com.obrinex.acsconfig;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One provider's config. Values stay as org.json gives them (nested JSONObject and JSONArray
 * included), so the config can be written back to JSON unchanged.
 */
public class ACSProviderConfig {

    public Map<String, Object> contentDictionary = new LinkedHashMap<>();

    public ACSProviderConfig(JSONObject json) {
        // The LinkedHashMap keeps the order in which json.keys() gives the keys.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // opt keeps a JSON null as JSONObject.NULL, so that key stays in the map instead of
            // being dropped.
            contentDictionary.put(key, json.opt(key));
        }
    }
}
