package com.obrinex.sadpurchase.structs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it: the request's key, name, type and group, with the store's
 * price and, for a subscription, its ISO-8601 period (e.g. "P1M").
 */
public class PurchaseProduct extends ProductRequest {
    private final String price;
    private final String subscriptionPeriod;

    /**
     * Copies the request's four fields, so a null request throws.
     */
    public PurchaseProduct(ProductRequest request, String price, String subscriptionPeriod) {
        super(request.getKey(), request.getName(), request.getType(), request.getGroup());
        this.price = price;
        this.subscriptionPeriod = subscriptionPeriod;
    }

    public String getPrice() {
        return price;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    /**
     * Returns the request's group.
     */
    public String getSubscriptionGroup() {
        return getGroup();
    }

    /**
     * Uses the keys that the game's product requests use, so the game can hand it back.
     */
    @Override
    public JSONObject toJson() {
        // JSONObject.put removes a key whose value is null, so a null price or period is left out.
        JSONObject json = new JSONObject();
        try {
            json.put("key", getKey());
            json.put("name", getName());
            json.put("type", getType());
            json.put("group", getGroup());
            json.put("price", price);
            json.put("period", subscriptionPeriod);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * A null or empty object gives a product whose fields are empty.
     */
    public static PurchaseProduct fromJson(JSONObject json) {
        JSONObject product = json != null ? json : new JSONObject();
        // optString gives "" for a missing key. A product written with a null price therefore
        // reads back with price "".
        ProductRequest request = new ProductRequest(product.optString("key"), product.optString("name"),
                product.optString("type"), product.optString("group"));
        return new PurchaseProduct(request, product.optString("price"), product.optString("period"));
    }
}
