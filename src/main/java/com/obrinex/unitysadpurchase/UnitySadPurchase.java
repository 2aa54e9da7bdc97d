/*
 * Bridges a purchase manager to Unity: Unity calls static methods with JSON strings or maps, and
 * purchase results come back as named events carrying JSON. setDelegateHandler feeds the first
 * activity into a subject whose static pipeline obtains the PurchaseManager, stores it and
 * attaches one observer; until that happens every request method does nothing or returns an empty
 * string. The observer turns product and status lists into JSON arrays and posts them through a
 * Handler to the registered JavaMessageHandler. Incoming requests become ProductRequest or
 * PurchaseProduct objects, and request entries lacking key, name or type are skipped.
 */
package com.obrinex.unitysadpurchase;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.obrinex.sadpurchase.PurchaseManager;
import com.obrinex.sadpurchase.PurchaseManagerObserver;
import com.obrinex.sadpurchase.structs.ProductRequest;
import com.obrinex.sadpurchase.structs.PurchaseProduct;
import com.obrinex.sadpurchase.structs.PurchaseStatus;
import com.obrinex.utils.DictionaryUtils;
import com.obrinex.utils.Logger;

import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitySadPurchase {
    final static String TAG = "eco-unity-sadpurchase";

    /**
     * Read when each posted event runs, not when it is posted.
     */
    private static JavaMessageHandler javaMessageHandler;
    /**
     * Set only by the activity pipeline; each public method checks it for null and otherwise does
     * nothing or returns an empty string.
     */
    private static PurchaseManager purchaseManager;
    private static Context curActivity;
    /**
     * Created on the thread of the first setDelegateHandler call; until then runOnUnityThread
     * discards events.
     */
    private static Handler unityMainThreadHandler;
    /**
     * Receives every activity passed to setDelegateHandler; the static pipeline takes only the
     * first.
     */
    private static BehaviorSubject<Context> activitySubject = BehaviorSubject.create();

    public enum NativeEventName {
        updatePurchaseProducts,
        updateStatusesDidComplete,
        purchaseDidComplete,
        restoreDidComplete
    }

    private static String NATIVE_EVENT_NAME = "nativeEventName";

    static {
        // The purchase manager is created once, for the first activity handed over
        activitySubject
                .take(1)
                .doOnNext(UnitySadPurchase::logActivity)
                .map(UnitySadPurchase::getPurchaseManagerForActivity)
                .doOnNext(UnitySadPurchase::storePurchaseManager)
                .subscribe(UnitySadPurchase::addPurchaseManagerObserver);
    }

    /**
     * Each pipeline stage declares throws Exception to fit RxJava's functional interfaces. The
     * context must be an Activity: anything else fails this cast, the pipeline errors, and because
     * take(1) has already used its item no manager is ever created.
     */
    static void logActivity(Context activity) throws Exception {
        Logger.d(TAG, " activity = " + ((Activity)activity).getLocalClassName());
    }

    /**
     * Gets the manager through PurchaseManager.getInstance for that activity.
     */
    static PurchaseManager getPurchaseManagerForActivity(Context activity) throws Exception {
        return PurchaseManager.getInstance((Activity) activity);
    }

    static void storePurchaseManager(PurchaseManager manager) throws Exception {
        purchaseManager = manager;
    }

    /**
     * Ignores its argument and uses the field set by storePurchaseManager in the previous stage,
     * so that stage must run first.
     */
    static void addPurchaseManagerObserver(PurchaseManager manager) throws Exception {
        purchaseManager.addObserver(purchaseManagerObserver);
    }

    /**
     * The pipeline has no schedulers, so on the first call it runs synchronously inside onNext and
     * purchaseManager is set when onNext returns; later activities replace curActivity but not the
     * manager.
     */
    public static void setDelegateHandler(JavaMessageHandler handler, Context activity) {
        javaMessageHandler = handler;
        curActivity = activity;
        Logger.d(TAG, "setDelegateHandler :  activity = " + activity);
        activitySubject.onNext(activity);
        // The Handler is created after the observer is attached, so an event the manager reports
        // during addObserver finds no Handler and is dropped.
        if(unityMainThreadHandler == null) {
            unityMainThreadHandler = new Handler();
        }

    }

    /**
     * Example: [{"key":"a","name":"A","type":"t","group":"g"},{"key":"b"}] submits one four-field
     * request, because the second entry lacks name and type. Without a manager the parsed list is
     * discarded.
     */
    public static void setProductRequest(String productRequests) {
        Logger.d(TAG, "setProductRequest: " + productRequests);
        List<ProductRequest> requests = new ArrayList<>();
        // Entries lacking key, name or type are skipped; a parse error midway keeps the entries
        // read so far and still submits them.
        if(productRequests != null) {
            try {
                JSONArray prJSONArray = new JSONArray(productRequests);
                for (int i = 0; i < prJSONArray.length(); i++) {
                    // getJSONObject throws for an element that is not an object, which ends the
                    // loop through the catch below.
                    ProductRequest request = getProductRequestFromJson(prJSONArray.getJSONObject(i));
                    if (request != null) requests.add(request);
                }
            } catch (JSONException e) {
                Logger.e(TAG, "Parsing error productRequests jsonarray");
                e.printStackTrace();
            }
            if(purchaseManager != null)
                purchaseManager.setProductRequest(requests);
        } else {
            Logger.e(TAG, "productRequest is null");
        }
    }

    /**
     * Map entries never carry a group, and a null list is ignored without logging.
     */
    public static void setProductRequest(List<Map<String, String>> productRequest) {
        Logger.d(TAG, "setProductRequest(List<Map<String, String>> ) : " + productRequest);
        if(productRequest != null) {
            List<ProductRequest> prList = new ArrayList<>();
            for(Map<String, String> productRequestMap : productRequest) {
                ProductRequest request = getProductRequest(productRequestMap);
                if (request != null) prList.add(request);
            }
            if(purchaseManager != null)
                purchaseManager.setProductRequest(prList);
        }
    }

    /**
     * Invalid JSON, or nothing stored for the product, gives an empty string.
     */
    public static String getPurchaseProduct(String productRequestJO) {
        Logger.d(TAG, "getPurchaseProduct : " + productRequestJO);
        ProductRequest productRequestForProduct = null;
        try {
            // Requires key, name and type; a group key is used here but not by the map overload.
            productRequestForProduct = getProductRequestFromJson(new JSONObject(productRequestJO));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PurchaseProduct purchaseProduct=null;
        if(purchaseManager!=null && productRequestForProduct != null) {
            purchaseProduct = purchaseManager.getPurchaseProduct(productRequestForProduct);
        }
        // Example: with no manager yet the result is "", the same as for a product with nothing
        // stored.
        return purchaseProduct != null ? purchaseProduct.toJson().toString() : "";
    }

    public static String getPurchaseProduct(Map<String, String> productRequest) {
        Logger.d(TAG, "getPurchaseProduct(Map<String, String> productRequest): " + productRequest);
        // Built without a group, since getProductRequest reads only key, name and type.
        ProductRequest productRequestForProduct = getProductRequest(productRequest);
        PurchaseProduct purchaseProduct=null;
        if(purchaseManager!=null && productRequestForProduct != null) {
            purchaseProduct = purchaseManager.getPurchaseProduct(productRequestForProduct);
        }
        String result = purchaseProduct != null ? purchaseProduct.toJson().toString() : "";
        Logger.d(TAG, "result getPurchaseProduct(Map<String, String> productRequest): " + result);
        return result;
    }


    /**
     * Returns an empty string when there is no manager, no input or nothing stored; invalid JSON
     * falls back to an empty object rather than aborting.
     */
    public static String getPurchaseStatus(String purchaseProductJO) {
        Logger.d(TAG, "getPurchaseStatus(String purchaseProductJO): " + purchaseProductJO);
        PurchaseStatus purchaseStatus = null;
        String result = "";
        if(purchaseManager!=null && purchaseProductJO != null) {
            // Starts as an empty object, so unparsable input still yields a product built from {}
            // and the manager is still queried with it.
            JSONObject pJO = new JSONObject();
            try {
                pJO = new JSONObject(purchaseProductJO);
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.e(TAG, "Parsing error purchaseProductJO");
            }
            PurchaseProduct product = purchaseProductFromJson(pJO);
            purchaseStatus = purchaseManager.getPurchaseStatus(product);
            result = purchaseStatus != null ? purchaseStatus.toJson().toString() : "";
        }
        Logger.d(TAG, "result getPurchaseStatus(String purchaseProductJO) : " + result);
        return result;
    }

    public static String getPurchaseStatus(Map<String, Object> purchaseProductMap) {
        Logger.d(TAG, "getPurchaseStatus(Map<String, Object> purchaseProductMap: " + purchaseProductMap);
        PurchaseStatus purchaseStatus = null;
        String result = "";
        if(purchaseManager != null && purchaseProductMap != null) {
            // The map is turned into JSON by purchaseProductFromMap, so it follows the same
            // product parsing as the string overload.
            PurchaseProduct product = purchaseProductFromMap(purchaseProductMap);
            purchaseStatus = purchaseManager.getPurchaseStatus(product);
            result = purchaseStatus != null ? purchaseStatus.toJson().toString() : "";
        }
        Logger.d(TAG, "result getPurchaseStatus(Map<String, Object> purchaseProductMap: " + result);
        return result;
    }

    public static void purchase(String purchaseProductJO) {
        // Defaults the purchase method to "custom".
        purchase(purchaseProductJO, "custom");
    }

    public static void purchase(String purchaseProductJO, String method) {
        if (purchaseManager == null) return;
        if(purchaseProductJO == null) return;
        // As in getPurchaseStatus, malformed JSON is logged and the purchase proceeds with a
        // product built from an empty object.
        JSONObject pJO = new JSONObject();
        try {
            pJO = new JSONObject(purchaseProductJO);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(TAG, "Parsing error purchaseProductJO");
        }
        PurchaseProduct product = purchaseProductFromJson(pJO);
        purchaseManager.purchase(product, method);
    }

    public static void purchase(Map<String, Object> purchaseProductMap) {
        if (purchaseManager == null) return;
        if(purchaseProductMap == null) return;
        PurchaseProduct product = purchaseProductFromMap(purchaseProductMap);
        // This overload passes no method argument, unlike the string overload, which defaults to
        // "custom".
        purchaseManager.purchase(product);
    }

    public static void restore() {
        if (purchaseManager == null) return;
        // Returns silently until the first activity has produced a manager.
        purchaseManager.restore();
    }

    public static void updatePurchaseStatus() {
        if (purchaseManager == null) return;
        purchaseManager.updatePurchaseStatus();
    }

    private static PurchaseProduct purchaseProductFromJson(JSONObject product) {
        return PurchaseProduct.fromJson(product);
    }

    private static PurchaseProduct purchaseProductFromMap(Map<String, Object> product) {
        // A null map and a failed conversion both end up as a product built from an empty JSON
        // object.
        if(product == null) return PurchaseProduct.fromJson(new JSONObject());
        JSONObject productJO = new JSONObject();
        try {
            productJO = DictionaryUtils.toJSONObject(product);
        } catch (JSONException e) {
            Logger.e(TAG, "Ошибка конвертации purchaseStatusToMap");
            e.printStackTrace();
        }
        return PurchaseProduct.fromJson(productJO);
    }

    private static ProductRequest getProductRequestFromJson(JSONObject product) throws JSONException {
        ProductRequest result = null;
        // An entry qualifies only when key, name and type are all present; anything else returns
        // null, and callers skip null.
        if(!(product == null ||
                !product.has("key") || !product.has("name") || !product.has("type"))) {
            String key = product.getString("key");
            String name = product.getString("name");
            String type = product.getString("type");
            // The optional group selects the four-argument constructor.
            if(product.has("group")) {
                String group = product.getString("group");
                result = new ProductRequest(key, name, type, group);
            } else {
                result = new ProductRequest(key, name, type);
            }
        }
        return result;
    }

    private static ProductRequest getProductRequest(Map<String, String> product) {
        ProductRequest result = null;
        // Same presence test as the JSON version but without group; a key mapped to null still
        // passes containsKey.
        if(!(product == null ||
                !product.containsKey("key") || !product.containsKey("name") || !product.containsKey("type"))) {
            String key = product.get("key");
            String name = product.get("name");
            String type = product.get("type");
            result = new ProductRequest(key, name, type);
        }
        return result;
    }

    public static void runOnUnityThread(Runnable action) {
        // Drops the action when no Handler exists yet or the action is null.
        if(unityMainThreadHandler != null && action != null)
            unityMainThreadHandler.post(action);
    }

    protected static void sendToUnity(final String name, final String message) {
        // Delivery is deferred to the Handler thread; dispatchToUnity checks the handler only when
        // the task runs.
        runOnUnityThread(() -> dispatchToUnity(name, message));
    }


    static void dispatchToUnity(String name, String message) {
        if (javaMessageHandler != null) {
            javaMessageHandler.onMessage(name, message);
        }
    }

    /**
     * Attached once by the activity pipeline; each callback logs and drops a null argument,
     * otherwise serialises each item with toJson and sends one event.
     */
    private static PurchaseManagerObserver purchaseManagerObserver = new PurchaseManagerObserver() {
        @Override
        public void updatePurchaseProduct(List<PurchaseProduct> purchaseProduct) {
            if (purchaseProduct == null) {
                Logger.e(TAG, "updatePurchaseProduct error.  purchaseProduct = null");
                return;
            }
            JSONArray jsonArray = new JSONArray();
            for (PurchaseProduct pp : purchaseProduct) {
                jsonArray.put(pp.toJson());
            }
            // Sent under the plural name updatePurchaseProducts as a JSON array with one object
            // per product; an empty list sends [].
            sendToUnity(NativeEventName.updatePurchaseProducts.name(), jsonArray.toString());
        }

        @Override
        public void updateStatusDidComplete(List<PurchaseStatus> purchaseStatus) {
            if (purchaseStatus == null) {
                Logger.e(TAG, "updateStatusDidComplete error.  purchaseStatus = null");
                return;
            }
            JSONArray jsonArray = new JSONArray();
            for(PurchaseStatus ps : purchaseStatus) {
                jsonArray.put(ps.toJson());
            }
            // The event name differs from the callback name: Unity receives
            // updateStatusesDidComplete.
            sendToUnity(NativeEventName.updateStatusesDidComplete.name(), jsonArray.toString());
        }

        @Override
        public void purchaseDidComplete(PurchaseStatus purchaseStatus) {
            if (purchaseStatus == null) {
                Logger.e(TAG, "purchaseDidComplete error.  purchaseStatus = null");
                return;
            }
            // A single status is sent as one JSON object, not an array.
            sendToUnity(NativeEventName.purchaseDidComplete.name(), purchaseStatus.toJson().toString());
        }

        @Override
        public void restoreDidComplete(List<PurchaseStatus> purchaseStatus) {
            if (purchaseStatus == null) {
                Logger.e(TAG, "restoreDidComplete error.  purchaseStatus = null");
                return;
            }
            JSONArray jsonArray = new JSONArray();
            for (PurchaseStatus ps : purchaseStatus) {
                jsonArray.put(ps.toJson());
            }
            // Same array form as status updates, sent under restoreDidComplete.
            sendToUnity(NativeEventName.restoreDidComplete.name(), jsonArray.toString());
        }
    };

}
