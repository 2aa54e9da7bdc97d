/*
 * Mutable result of a purchase check: a state, a trial flag, an optional expiration date and an
 * optional error, all attached to a fixed product. toJson and fromJson share the key names and the
 * yyyy/MM/dd HH:mm date pattern, so a status written by one can be read by the other, with the
 * date kept only to the minute.
 */
package com.obrinex.sadpurchase.structs;

import com.obrinex.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseStatus {

    public enum State {UNPURCHASED, PURCHASED, FAILED}

    /**
     * Stays null until setState or fromJson assigns it.
     */
    private State state;
    private boolean isTrialPeriod;
    private Date expirationDate;
    private final PurchaseProduct purchaseProduct;
    private Error error;


    public PurchaseStatus(final PurchaseProduct purchaseProduct) {
        this.purchaseProduct = purchaseProduct;
    }

    public PurchaseProduct getPurchaseProduct() {
        return this.purchaseProduct;
    }

    public State getState() {
        return this.state;
    }

    public void setState(final State state) {
        this.state = state;
    }

    public boolean isTrialPeriod() {
        return this.isTrialPeriod;
    }

    public void setTrialPeriod(final boolean isTrialPeriod){
        this.isTrialPeriod = isTrialPeriod;
    }

    public Date getExpirationDate() {
        return this.expirationDate;
    }

    public void setExpirationDate(Date date) {
        this.expirationDate = date;
    }

    public Error getError(){
        return this.error;
    }

    public void setError(final Error error){
        this.error = error;
    }

    /**
     * Any exception after the JSONObject is created is caught and printed, so the method returns
     * whatever keys were put before the failure; a null state, for example, makes the first put
     * throw and yields an empty object.
     */
    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            json.put("state", this.state.toString());
            json.put("is_trial", this.isTrialPeriod);
            if (this.expirationDate != null)
                json.put("expiration_date", new SimpleDateFormat("yyyy/MM/dd HH:mm").format(this.expirationDate));

            json.put("product", this.purchaseProduct.toJson());
            if (this.error != null) json.put("error", this.error.toJson());


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Logger.e("TAG", e.getMessage());
            e.printStackTrace();
        }

        return json;

    }

    public static PurchaseStatus fromJson(final JSONObject json) {
        final PurchaseProduct purchaseProduct = PurchaseProduct.fromJson(json.optJSONObject("product"));
        final PurchaseStatus purchaseStatus = new PurchaseStatus(purchaseProduct);
        // A missing state reads as FAILED, but a string that matches no constant makes valueOf
        // throw IllegalArgumentException, which is not caught here.
        purchaseStatus.state = State.valueOf(json.optString("state", State.FAILED.toString()));
        purchaseStatus.isTrialPeriod = json.optBoolean("is_trial", false);
        purchaseStatus.expirationDate = null;
        if (json.has("expiration_date")) {
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            try {
                // An unparsable date leaves the expiration null instead of failing the whole read.
                purchaseStatus.expirationDate = sdf.parse(json.optString("expiration_date", ""));
            } catch (ParseException e) {
                purchaseStatus.expirationDate = null;
                e.printStackTrace();
            }
        }
        // Without an error key, Error.fromJson receives null and returns null, so the error stays
        // unset.
        purchaseStatus.error = Error.fromJson(json.has("error") ? json.optJSONObject("error") : null);

        return purchaseStatus;

    }
}
