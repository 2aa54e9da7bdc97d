/*
 * Immutable description of a purchasable product (key, name, type and group) that round-trips
 * through JSON under purchase_* keys. Both fromJson overloads end in the four-argument
 * constructor, so the group falls back to the name when it is absent or empty.
 */
package com.obrinex.sadpurchase.structs;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductRequest {
    private final String key;
    private final String name;
    private final String type;
    private final String group;

    /**
     * An empty or null group becomes the product name, the same fallback the three-argument
     * constructor and fromJson apply.
     */
    public ProductRequest(final String key,
                          final String name,
                          final String type,
                          final String group) {
        this.key = key;
        this.name = name;
        this.type = type;
        this.group = group == null || group.isEmpty() ? name : group;
    }

    /**
     * The group is always the name here, as if null had been passed as the group to the
     * four-argument constructor.
     */
    public ProductRequest(final String key,
                          final String name,
                          final String type){
        this.key = key;
        this.name = name;
        this.group = name;
        this.type = type;
    }

    public String getKey() {
        return this.key;
    }

    public String getName(){
        return this.name;
    }

    public String getType(){
        return this.type;
    }

    public String getGroup() {
        return this.group;
    }

    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            json.put("purchase_key", this.key);
            json.put("purchase_name", this.name);
            json.put("purchase_type", this.type);
            json.put("purchase_group", this.group);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Parses the string and delegates, so malformed text throws JSONException from the JSONObject
     * constructor.
     */
    public static ProductRequest fromJson(final String jsonString) throws JSONException {
        final JSONObject json = new JSONObject(jsonString);
        return fromJson(json);
    }

    public static ProductRequest fromJson(final JSONObject json) throws JSONException {

        // getString throws JSONException when key, name or type is missing, so those three are
        // required while group is optional.
        final String key = json.getString("purchase_key");
        final String name = json.getString("purchase_name");
        final String type = json.getString("purchase_type");
        // A purchase_group that is present but empty is still replaced by the name in the
        // constructor, e.g. purchase_name "Pro" with purchase_group "" gives the group "Pro".
        final String group = json.has("purchase_group") ? json.getString("purchase_group") : name;

        return new ProductRequest(key, name, type, group);
    }

}
