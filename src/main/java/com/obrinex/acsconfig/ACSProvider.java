package com.obrinex.acsconfig;

import org.json.JSONObject;

/**
 * A provider whose config is asked for: its key, and its data, whose "meta" goes with the request.
 */
public class ACSProvider {

    private final String keyProvider;
    /**
     * Neither field is checked or copied here, so later changes to the JSONObject show through.
     */
    private final JSONObject dataProvider;

    public ACSProvider(String keyProvider, JSONObject dataProvider) {
        this.keyProvider = keyProvider;
        this.dataProvider = dataProvider;
    }

    public String getKeyProvider() {
        return keyProvider;
    }

    public JSONObject getDataProvider() {
        return dataProvider;
    }
}
