/*
 * Holds global content settings for each type, loaded from a list of items or from a JSON object
 * or map, and read back by type.
 */
package com.obrinex.sadmanager.smartadsbehavior.settings.global;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface IContentGlobalSettings {

    void setItems(List<Object> items);

    void setTypeSettings(JSONObject typeSettings);

    void setTypeSettings(Map<String, Object> typeSettings);

    Map<String, Object> getTypeSettings(String type);
}
