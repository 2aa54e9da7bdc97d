package com.obrinex.acsconfig;

import java.util.List;

/**
 * Told about fetched, failed and applied configs; every call comes on the main thread.
 */
public interface ACSConfigManagerListener {

    void didFetchConfigForProviders(AcsConfig acsConfig, List<ACSProvider> providers);

    void didFailToFetchConfigWithErrorForProviders(String message, List<ACSProvider> providers);

    /**
     * currentConfig is the config after the update; appliedProviders holds provider keys, not
     * ACSProvider objects.
     */
    void didUpdateConfigForProviders(AcsConfig currentConfig, List<String> appliedProviders);
}
