/*
 * Receives the key of a preference that changed.
 */
package com.obrinex.preferences;

public interface PreferenceStorageListener {

    void onPreferenceChange(String key);
}
