package com.obrinex.acsconfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Configs by provider key, in the order they were added; shared by the io and main threads.
 */
public class AcsConfig {

    private final Map<String, ACSProviderConfig> configs = new LinkedHashMap<>();

    /**
     * A copy, so callers may remove providers while they iterate.
     */
    public synchronized List<String> getProvidersKeys() {
        return new ArrayList<>(configs.keySet());
    }

    public synchronized ACSProviderConfig getConfigForProvidersKeys(String key) {
        return configs.get(key);
    }

    /**
     * Stores the config under the key, replacing an earlier one; a null config is not stored.
     */
    public synchronized boolean addAcsProvider(String key, ACSProviderConfig config) {
        if (config == null) {
            return false;
        }
        // Replacing an existing key keeps its first position in the LinkedHashMap order.
        configs.put(key, config);
        return true;
    }

    public synchronized void removeAcsProvider(String key) {
        configs.remove(key);
    }

    /**
     * Not synchronized: each get and add locks on its own. Keys from other replace the same keys
     * here, and a key removed from other meanwhile gives a null config, which addAcsProvider
     * skips.
     */
    public void joinAcsConfig(AcsConfig other) {
        for (String key : other.getProvidersKeys()) {
            addAcsProvider(key, other.getConfigForProvidersKeys(key));
        }
    }
}
