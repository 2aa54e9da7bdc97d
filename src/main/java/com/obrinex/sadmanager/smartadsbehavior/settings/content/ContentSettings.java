/*
 * Builds a lookup of per-id settings from a parsed "items" list, returning a fresh empty map for
 * ids it does not hold. The constructor requires the "items" key and fills the lookup through
 * setItems, which passes each usable item to the map overload of setIdSettings. The JSONObject
 * overload converts the object to a map first. A later item with the same id replaces an earlier
 * one.
 */
package com.obrinex.sadmanager.smartadsbehavior.settings.content;

import com.obrinex.rxbase.exceptions.EcoParametersParsingException;
import com.obrinex.utils.DictionaryUtils;
import com.obrinex.utils.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentSettings implements IContentSettings {
    private static String TAG = "eco-settings-content";

    /**
     * Keyed by each item's "id" value; the map overload stores the item map itself under that key.
     */
    private Map<String, Map<String, Object>> idSettingsMap = new HashMap<>();

    public ContentSettings(Map<String, Object> data) {
        boolean hasItems = data.containsKey("items");
        if (!hasItems) {
            // A missing "items" key fails construction, so no object is returned without its item
            // list.
            throw new EcoParametersParsingException("items", "content_settings");
        }

        setItems((List<Object>) data.get("items"));

        Logger.v(TAG, "ContentSettings(" + idSettingsMap + ")");
    }

    @Override
    public void setItems(List<Object> items) {
        for (Object itemObj: items) {
            // Entries that are not maps, and maps without an "id" key, are skipped; for example,
            // items [{"id":"a"}, 5, {"x":1}] store only "a".
            if (itemObj instanceof Map<?, ?>) {
                Map<String, Object> item = (Map<String, Object>) itemObj;
                boolean isIdSet = item.containsKey("id");
                if (isIdSet) {
                    setIdSettings(item);
                }
            }
        }
    }

    @Override
    public void setIdSettings(JSONObject idSettings) {
        Map<String, Object> idSettingsMap = null;
        try {
            idSettingsMap = DictionaryUtils.toMap(idSettings);
        } catch (JSONException e) {
            Logger.e(TAG, "Error parsing setting:" + e.getMessage());
            e.printStackTrace();
            // On a conversion failure the id is still registered with an empty map, so lookups
            // give the same result as for an unknown id.
            idSettingsMap = new HashMap<>();
        }
        // The key is read from the original JSONObject, not from the converted map.
        this.idSettingsMap.put(idSettings.optString("id"), idSettingsMap);
    }

    @Override
    public void setIdSettings(Map<String, Object> idSettings) {
        idSettingsMap.put((String) idSettings.get("id"), idSettings);
    }

    @Override
    public Map<String, Object> getIdSettings(String id) {
        if (idSettingsMap.containsKey(id)) {
            return idSettingsMap.get(id);
        }

        // Unknown ids get a new empty map on each call, so callers need no null check, but writes
        // to that map are not kept.
        return new HashMap<String, Object>();
    }
}
