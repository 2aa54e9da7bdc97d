/*
 * Shared core of the purchase manager. It forwards product requests, purchases, restores and
 * status refreshes to a store helper, and stores purchase statuses as JSON strings in a preference
 * file keyed by product name. The protected purchaseManagerObserver passes each callback on to
 * every registered observer. Its status-update and restore callbacks save the statuses before
 * notifying, so observers can read them back through getPurchaseStatus. The observer set is
 * static, so every instance shares the same registrations.
 */
package com.obrinex.sadpurchase;

import android.app.Activity;

import com.obrinex.preferences.PreferenceStorage;
import com.obrinex.sadpurchase.structs.ProductRequest;
import com.obrinex.sadpurchase.structs.PurchaseProduct;
import com.obrinex.sadpurchase.structs.PurchaseStatus;
import com.obrinex.utils.Logger;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for the purchase mechanism.
 */
abstract class BasePurchaseManager implements ActivityCall {

    /**
     * Name of the preference file; within it, each key is a product name and each value the JSON
     * of that product's latest status.
     */
    private static final String BILLING_PREFERENCE = "billing_preference";

    private Activity activity;

    private static String TAG = "eco-iap-pm";

    /**
     * Static and insertion-ordered, so observers added through any instance are notified in the
     * order they were added, and duplicates are dropped.
     */
    private static final Set<PurchaseManagerObserver> observers =
            new LinkedHashSet<>();

    protected static PurchaseManager instance = null;



    // Sending messages to observers

    protected PurchaseManagerObserver purchaseManagerObserver =
            new PurchaseManagerObserver() {

                // Product lists are passed on to observers without being saved.
                public void updatePurchaseProduct(List<PurchaseProduct> products){
                    for (PurchaseManagerObserver observer : observers)
                        observer.updatePurchaseProduct(products);
                }

                public void updateStatusDidComplete(List<PurchaseStatus> purchaseStatusList) {
                    // Saving comes before notifying, so an observer that calls getPurchaseStatus
                    // from this callback sees the new status.
                    saveStatusToPreferenceStorage(purchaseStatusList);
                    for (PurchaseManagerObserver observer : observers) {
                        observer.updateStatusDidComplete(purchaseStatusList);
                    }
                }

                // A single purchase result is only passed on; only the list callbacks write to
                // preferences.
                public void purchaseDidComplete(PurchaseStatus purchaseStatus) {
                    for (PurchaseManagerObserver observer : observers) {
                        observer.purchaseDidComplete(purchaseStatus);
                    }
                }

                public void restoreDidComplete(List<PurchaseStatus> purchaseStatusList) {
                    // Restored statuses are saved the same way as updated ones, replacing any
                    // earlier entry for the same product name.
                    saveStatusToPreferenceStorage(purchaseStatusList);
                    for (PurchaseManagerObserver observer : observers) {
                        observer.restoreDidComplete(purchaseStatusList);
                    }
                }

            };

    /**
     * The store helper, set by PurchaseManager; while it is null the public calls only log and do
     * nothing.
     */
    protected Helper helper;



    protected BasePurchaseManager(Activity activity){
        // The activity is the context for every preference read and write in this class.
        this.activity = activity;
    }



    // Interface

    public void setProductRequest(List<ProductRequest> requests){
        // A null request list is logged and ignored rather than thrown, and the same holds when no
        // helper is set.
        if (requests == null){
            Logger.v(TAG, "setProductRequest is not called, because productRequest is null");
            return;
        }

        if (helper == null){
            Logger.v(TAG, "setProductRequest is not called, because helper is null");
            return;
        }

        helper.setProductRequest(requests);
    }

    public PurchaseProduct getPurchaseProduct(ProductRequest request){
        // Reads the key that saveStatusToPreferenceStorage writes, so the product is taken from
        // the "product" field of a saved status. Text that does not parse leaves jsonObject null,
        // and the method returns null.
        String jsonString = PreferenceStorage.getString(activity, BILLING_PREFERENCE, request.getName());
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonObject == null) {
            return null;
        }
        return PurchaseProduct.fromJson(jsonObject.optJSONObject("product"));
    }

    public PurchaseStatus getPurchaseStatus(PurchaseProduct product){
        // Returns null when the stored text fails to parse as JSON; otherwise it returns whatever
        // PurchaseStatus.fromJson builds from it.
        String jsonString = PreferenceStorage.getString(activity, BILLING_PREFERENCE, product.getName());
        PurchaseStatus purchaseStatus = null;
        try {
            purchaseStatus = PurchaseStatus.fromJson(new JSONObject(jsonString));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return purchaseStatus;
    }

    public void purchase(PurchaseProduct product, String purchaseType){
        if (helper != null)
            helper.purchase(product, purchaseType);
        else
            Logger.v(TAG, "purchase is not called, because helper is null");
    }

    public void purchase(PurchaseProduct product){
        // Behaves like the two-argument purchase with the type fixed to "custom".
        if (helper != null)
            helper.purchase(product, "custom");
        else
            Logger.v(TAG, "purchase is not called, because helper is null");
    }

    public void restore(){
        if (helper != null)
            helper.restore();
        else
            Logger.v(TAG, "restore is not called, because helper is null");
    }



    public void updatePurchaseStatus(){
        if (helper != null)
            helper.updatePurchaseStatus();
        else
            Logger.v(TAG, "updatePurchaseStatus is not called, because helper is null");
    }

    // Manage observers

    public void addObserver(PurchaseManagerObserver purchaseManagerObserver){
        // Adding and removing lock the shared set; null observers are ignored, and adding the same
        // observer twice keeps a single entry.
        synchronized (observers){
            if (purchaseManagerObserver != null){
                observers.add(purchaseManagerObserver);
            }
        }
    }

    public void removeObserver(PurchaseManagerObserver purchaseManagerObserver){
        synchronized (observers){
            if (purchaseManagerObserver != null){
                observers.remove(purchaseManagerObserver);
            }
        }
    }


    /**
     * Each status overwrites the entry for its product's name, so the file holds at most one
     * status per product name, the last one written.
     */
    private void saveStatusToPreferenceStorage(List<PurchaseStatus> purchaseStatusList) {
        for (PurchaseStatus purchaseStatus : purchaseStatusList) {
            PreferenceStorage.putString(activity, BILLING_PREFERENCE, purchaseStatus.getPurchaseProduct().getName(), purchaseStatus.toJson().toString());
        }
    }
}
