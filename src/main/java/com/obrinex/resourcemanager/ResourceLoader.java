package com.obrinex.resourcemanager;

import com.ssd.rest.Response;

/**
 * Service interface of the file host, for HttpRequester.
 */
interface ResourceLoader {

    interface Loader {
        /** GETs the file at the URL. */
        Response getResource(String url);
    }
}
