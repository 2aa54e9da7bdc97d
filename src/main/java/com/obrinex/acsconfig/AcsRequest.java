package com.obrinex.acsconfig;

import com.ssd.rest.Response;

/**
 * Service interfaces of the config server, for HttpRequester.
 */
interface AcsRequest {

    /**
     * Used as a service interface for HttpRequester, with the same shape as BeMetrics.Receiver.
     */
    interface GetConfigs {
        /** POSTs the JSON body to the get-config URL. */
        Response getAcsConfig(String url, String jsonBody);
    }
}
