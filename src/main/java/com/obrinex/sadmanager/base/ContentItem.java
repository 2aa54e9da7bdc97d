/*
 * One content entry holding an id, a type and an argument map, filled by BaseContent through the
 * package-private setters. The clone methods copy nested maps, so editing a copy's nested maps
 * leaves the original unchanged. map() flattens the entry back into a single map with id and type
 * added.
 */
package com.obrinex.sadmanager.base;

import com.obrinex.utils.DictionaryUtils;
import com.obrinex.utils.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentItem implements IContentItem{
    //region: Fileds
    private Map<String, Object> arguments;
    private String id;
    private String type;
    //endregion

    //region: Main methods
    void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    void setArguments(JSONObject arguments) {
        try {
            // JSON arguments are converted and held in a ConcurrentHashMap; on a parse error the
            // previous arguments stay in place, which is null for a new item.
            this.arguments = new ConcurrentHashMap<>(DictionaryUtils.toMap(arguments));
        } catch (JSONException e) {
            Logger.e("eco-ContentItem", "Error parsing arguments:" + e.getMessage());
            e.printStackTrace();
        }
    }

    void setArguments(Map<String, Object> arguments) {
        this.arguments = arguments;
    }
    //endregion

    //region: Access methods
    @Override
    public String id() {
        return id;
    }

    @Override
    public String type() {
        return type;
    }

    @Override
    public Map<String, Object> arguments() {
        return arguments;
    }
    //endregion

    //region: Clone methods

    @Override
    public IContentItem clone() {
        ContentItem item = new ContentItem();
        item.id = id;
        item.type = type;
        item.arguments = cloneMap(this.arguments);
        return item;
    }

    @Override
    public IContentItem cloneWithNewId(String newId) {
        ContentItem item = new ContentItem();
        item.id = newId;
        item.type = type;
        item.arguments = cloneMap(this.arguments);
        return item;
    }

    @Override
    public Map<String, Object> cloneMap(Map<String, Object> sourceMap) {
        Map<String, Object> newMap = new HashMap<>();
        // Only nested Maps are copied recursively, while lists and other values are shared. For
        // example, {a={b=1}, c=[1]} gets a new inner map for a but the same list for c.
        for (Map.Entry<String, Object> entry : sourceMap.entrySet()) {
            if(entry.getValue() instanceof Map) {
                newMap.put(entry.getKey(), cloneMap((Map) entry.getValue()));
            } else {
                newMap.put(entry.getKey(), entry.getValue());
            }
        }
        return newMap;
    }

    @Override
    public Map<String, Object> map() {
        // id and type are written after the arguments, so they override any argument keys with the
        // same names.
        Map<String, Object> map = new HashMap<>(arguments);
        map.put("id", id);
        map.put("type", type);
        return map;
    }
    //endregion

    @Override
    public String toString() {
        return id + ":" + type;
    }
}
