/*
 * Plain value holding an error code and message, converted to and from a JSON object with the keys
 * error_id and error_message, so fromJson followed by toJson keeps both values.
 */
package com.obrinex.sadpurchase.structs;

import org.json.JSONException;
import org.json.JSONObject;

public class Error {
    private final int errorId;
    private final String errorMessage;


    public Error(final int errorId, final String errorMessage) {
        this.errorId = errorId;
        this.errorMessage = errorMessage;
    }

    public int getErrorId() {
        return this.errorId;
    }

    public String getErrorMessage(){
        return this.errorMessage;
    }

    /**
     * Returns null for null input, and missing keys fall back to id 0 and the message "undefined".
     */
    public static Error fromJson(final JSONObject json){
        if (json == null) return null;

        final int errorId = json.optInt("error_id", 0);
        final String errorMessage = json.optString("error_message", "undefined");

        return new Error(errorId, errorMessage);
    }

    public JSONObject toJson(){
        final JSONObject json = new JSONObject();
        try {
            json.put("error_id", this.errorId);
            json.put("error_message", this.errorMessage);
        } catch (JSONException e){
            e.printStackTrace();
        }

        return json;
    }
}
