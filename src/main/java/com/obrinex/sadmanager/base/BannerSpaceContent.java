/*
 * Banner-space content: item parsing comes from BaseContent, and only the map overload of
 * setContent also keeps the "settings" sub-map.
 */
package com.obrinex.sadmanager.base;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BannerSpaceContent extends BaseContent implements IBannerSpaceContent {
    private Map<String, Object> settings;

    public void setSettings(Map<String, Object> settings) {
        this.settings = settings;
    }




    @Override
    public void setContent(JSONObject jsonObject) {
        super.setContent(jsonObject);
    }

    @Override
    public void setContent(Map<String, Object> dict) {
        super.setContent(dict);
        // A missing "settings" key yields an empty map rather than null.
        settings = (Map<String, Object>) dict.get("settings");
        settings = settings == null ? new HashMap() : settings;
    }

    @Override
    public Map<String, Object> settings() {
        return settings;
    }

    @Override
    public JSONObject jsonSettings() {
        return null;
    }
}
