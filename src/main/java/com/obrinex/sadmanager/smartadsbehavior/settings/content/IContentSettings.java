/*
 * Holds content settings for each id, loaded from a list of items or from a JSON object or map,
 * and read back by id.
 */
package com.obrinex.sadmanager.smartadsbehavior.settings.content;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface IContentSettings {

    void setItems(List<Object> items);

    void setIdSettings(JSONObject idSettings);

    void setIdSettings(Map<String, Object> idSettings);

    Map<String, Object> getIdSettings(String id);
}
