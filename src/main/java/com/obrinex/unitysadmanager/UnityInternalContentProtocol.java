/*
 * Callback contract answering whether content with a given identifier should be shown.
 */
package com.obrinex.unitysadmanager;

public interface UnityInternalContentProtocol {
    public boolean shouldShowInternalContentWithID(String contentID);
}
