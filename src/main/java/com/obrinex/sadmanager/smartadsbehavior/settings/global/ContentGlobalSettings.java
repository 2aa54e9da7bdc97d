/*
 * Builds a lookup of global settings keyed by content type from a parsed "items" list, answering
 * unknown types with a fresh empty map. The constructor insists on an "items" key and routes each
 * map entry carrying a "type" key through setItems into the map overload of setTypeSettings. The
 * JSONObject overload converts to a map before storing. Repeated types keep only the last entry.
 */
package com.obrinex.sadmanager.smartadsbehavior.settings.global;

import com.obrinex.rxbase.exceptions.EcoParametersParsingException;
import com.obrinex.utils.DictionaryUtils;
import com.obrinex.utils.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentGlobalSettings implements IContentGlobalSettings {
    private static String TAG = "eco-settings-global";

    /**
     * Holds one settings map per "type" value; the map overload stores the given map itself, not a
     * copy.
     */
    private Map<String, Map<String, Object>> typeSettingsMap = new HashMap<>();

    public ContentGlobalSettings(Map<String, Object> data) {
        boolean hasItems = data.containsKey("items");
        if (!hasItems) {
            // Without "items" the whole content_global_settings block is rejected by throwing,
            // instead of building an empty lookup.
            throw new EcoParametersParsingException("items", "content_global_settings");
        }

        setItems((List<Object>) data.get("items"));

        Logger.v(TAG, "ContentGlobalSettings(" + typeSettingsMap + ")");
    }

    @Override
    public void setItems(List<Object> items) {
        for (Object itemObj: items) {
            // Non-map entries and maps lacking "type" are ignored; for example,
            // [{"type":"banner"}, "x"] yields only the "banner" entry.
            if (itemObj instanceof Map<?, ?>) {
                Map<String, Object> item = (Map<String, Object>) itemObj;
                boolean isTypeSet = item.containsKey("type");
                if (isTypeSet) {
                    setTypeSettings(item);
                }
            }
        }
    }

    @Override
    public void setTypeSettings(JSONObject typeSettings) {
        Map<String, Object> typeSettingsMap = null;
        try {
            typeSettingsMap = DictionaryUtils.toMap(typeSettings);
        } catch (JSONException e) {
            Logger.e(TAG, "Error parsing setting:" + e.getMessage());
            e.printStackTrace();
            // A JSON conversion error still registers the type, mapped to an empty map, so the
            // error is only visible in the log.
            typeSettingsMap = new HashMap<>();
        }
        // The type key is taken from the JSONObject itself, independent of whether conversion
        // succeeded.
        this.typeSettingsMap.put(typeSettings.optString("type"), typeSettingsMap);
    }

    @Override
    public void setTypeSettings(Map<String, Object> typeSettings) {
        typeSettingsMap.put((String) typeSettings.get("type"), typeSettings);
    }

    @Override
    public Map<String, Object> getTypeSettings(String type) {
        if (typeSettingsMap.containsKey(type)) {
            return typeSettingsMap.get(type);
        }

        // Each miss returns a new empty map, so changes a caller makes to it are discarded.
        return new HashMap<String, Object>();
    }
}
