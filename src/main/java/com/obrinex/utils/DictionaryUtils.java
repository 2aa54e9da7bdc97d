/*
 * Converts between org.json trees and Java maps and lists at every depth. toJSONObject and
 * toJSONArray send each value through toJson, which recurses back into them for nested containers.
 * toMap sends each value through fromJson, which recurses into toMap and toList. Java null and
 * JSONObject.NULL are swapped only at the leaves.
 */
package com.obrinex.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deep conversion between org.json containers and Java collections: Map is JSONObject and
 * List (any Collection) is JSONArray, at every level.
 */
public final class DictionaryUtils {

    private DictionaryUtils() {
    }

    /**
     * A null value is stored as JSONObject.NULL, so its key stays in the output instead of being
     * dropped.
     */
    public static JSONObject toJSONObject(Map<String, Object> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            json.put(entry.getKey(), toJson(entry.getValue()));
        }
        return json;
    }

    /**
     * Items keep the collection's iteration order, and null items become JSONObject.NULL, so every
     * position is kept.
     */
    public static JSONArray toJSONArray(Collection<?> list) throws JSONException {
        JSONArray json = new JSONArray();
        for (Object item : list) {
            json.put(toJson(item));
        }
        return json;
    }

    /**
     * A null object gives an empty map. JSON nulls are dropped, so the map holds no null value.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        if (object == null) {
            return map;
        }
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = fromJson(object.get(key));
            if (value != null) {
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Unlike toMap, a JSON null element is kept here as a Java null, so list indexes still match
     * the array's.
     */
    private static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private static Object toJson(Object value) throws JSONException {
        if (value instanceof Map) {
            return toJSONObject((Map<String, Object>) value);
        }
        if (value instanceof Collection) {
            return toJSONArray((Collection<?>) value);
        }
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * The inverse of toJson: JSONObject.NULL becomes null, and the caller decides whether to keep
     * it.
     */
    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        return value == JSONObject.NULL ? null : value;
    }
}
