package com.obrinex.resourcemanager;

/**
 * Told when a file asked of SadResourceManager is ready, by its name, or could not be loaded.
 */
public interface SAdResourceListener {

    void didLoadResource(String resourceName);

    void didFailToLoadResource(String resourceName, Throwable error);
}
