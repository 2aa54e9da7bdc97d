package com.obrinex.sadmanager;

import org.json.JSONObject;

/**
 * Asked before internal content is shown; the app draws that content itself.
 */
public interface InternalContentProtocol {

    boolean shouldShowInternalContentWithID(String contentID, JSONObject contentOptions);
}
