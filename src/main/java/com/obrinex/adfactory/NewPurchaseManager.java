/*
 * Bridges a billing PurchaseManager and the rest of the app through RxJava subjects. getInstance
 * takes the first Activity from a BehaviorSubject and only then runs init, which wires the input
 * subjects purchase, restore and updatePurchaseStatus to the PurchaseManager and registers an
 * observer. The observer turns billing callbacks into JSON objects grouped under "subscriptions"
 * and "inapps" and emits them on the output subjects. Along the way each purchase status feeds a
 * trial flag into hasTrial, which two chains persist to PreferenceStorage, and the stored flag is
 * read back into hasTrial at the end of init.
 */
package com.obrinex.adfactory;

import android.app.Activity;
import android.util.Pair;

import com.obrinex.preferences.PreferenceStorage;
import com.obrinex.rxbase.Rx;
import com.obrinex.sadpurchase.PurchaseManager;
import com.obrinex.sadpurchase.PurchaseManagerObserver;
import com.obrinex.sadpurchase.structs.PurchaseProduct;
import com.obrinex.sadpurchase.structs.PurchaseStatus;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPurchaseManager {
    private static final String TAG = "eco-fs-purchase";

    private static NewPurchaseManager instance;

    /**
     * Each pair carries a product key in first, matched against PurchaseProduct.getKey, and a
     * second string handed unchanged to PurchaseManager.purchase.
     */
    private final PublishSubject<Pair<String, String>> purchase = PublishSubject.create();
    private final PublishSubject<String> restore = PublishSubject.create();
    private final PublishSubject<String> updatePurchaseStatus = PublishSubject.create();
    private final PublishSubject<JSONObject> updateStatusDidComplete = PublishSubject.create();
    private final PublishSubject<JSONObject> purchaseDidComplete = PublishSubject.create();
    private final PublishSubject<JSONObject> restoreDidCompete = PublishSubject.create();
    /**
     * BehaviorSubjects replay their latest value, so a late subscriber still gets the last catalog
     * JSON, and the purchase chain can look products up in the last list.
     */
    private final BehaviorSubject<JSONObject> updatePurchaseProduct = BehaviorSubject.create();
    private final BehaviorSubject<List<PurchaseProduct>> purchaseProduct = BehaviorSubject.create();

    /**
     * Fed with each status's trial flag by getResultPurchaseStatus and with the stored preference
     * by checkTrialInPreferenceStorage.
     */
    private final BehaviorSubject<Boolean> hasTrial = BehaviorSubject.create();

    /**
     * The Activity subject is used only on the first call; later calls return the existing
     * instance and ignore the argument.
     */
    public static synchronized NewPurchaseManager getInstance(BehaviorSubject<Activity> activityBehaviorSubject) {
        if (instance == null) {
            instance = new NewPurchaseManager(activityBehaviorSubject);
        }
        return instance;
    }

    /**
     * take(1) runs init with the first Activity only, synchronously here if the subject already
     * holds one. Until it emits, nothing subscribes to purchase, restore or updatePurchaseStatus,
     * so values pushed into them are dropped.
     */
    private NewPurchaseManager(BehaviorSubject<Activity> activityBehaviorSubject) {
        activityBehaviorSubject.take(1)
                .subscribe(this::init);
    }

    private void init(Activity activity) {

        // This local named instance is the billing PurchaseManager and shadows the static field;
        // every call on instance below goes to the billing manager.
        PurchaseManager instance = PurchaseManager.getInstance(activity);

        // Writes {"hasTrial":true} once, on the first true, unless a false comes first, in which
        // case takeUntil completes the chain. Example: a stored false read at the end of init is
        // written by the chain below and ends this one, so a later true from a purchase is never
        // persisted. JSONObject.put failures reach the error handler, which only logs.
        hasTrial
                .filter(hasTrial -> hasTrial)
                .take(1)
                .takeUntil(hasTrial.filter(hasTrial -> !hasTrial))
                .map(hasTrial -> new JSONObject())
                .doOnNext(trialJson -> trialJson.put("hasTrial", true))
                .doOnNext(trialJson ->
                        PreferenceStorage.putString(activity,
                                PreferenceStorage.CROSSPROMO_FS_ENVIRONMENT,
                                "trial",
                                trialJson.toString())
                )
                .subscribe(
                        jsonObject -> Logger.d(TAG, "save trial value: " + jsonObject.toString()),
                        throwable -> Logger.e(TAG, "Error ave trial value"));

        // Writes {"hasTrial":false} on the first false only; after that nothing more is written.
        // Example: a true status then a false status writes true, then false; a further false
        // writes nothing.
        hasTrial
                .filter(hasTrial -> !hasTrial)
                .take(1)
                .map(hasTrial -> new JSONObject())
                .doOnNext(trialJson -> trialJson.put("hasTrial", false))
                .doOnNext(trialJson ->
                        PreferenceStorage.putString(activity,
                                PreferenceStorage.CROSSPROMO_FS_ENVIRONMENT,
                                "trial",
                                trialJson.toString())
                )
                .subscribe(
                        jsonObject -> Logger.d(TAG, "save trial value: " + jsonObject.toString()),
                        throwable -> Logger.e(TAG, "Error ave trial value"));

        // withLatestFrom drops any request made before the first product list arrives. The flatMap
        // scans that list for the first product whose key equals the requested key; an unknown key
        // yields nothing, so no purchase starts and no error is emitted.
        purchase
                .withLatestFrom(purchaseProduct, (purchase, productList) -> Pair.create(purchase, productList))
                .flatMap(
                        purchaseListPair -> Observable.fromIterable(purchaseListPair.second)
                                .filter(purchaseProduct -> purchaseListPair.first.first.equals(purchaseProduct.getKey()))
                                .take(1)
                                .map(purchaseProduct -> Pair.create(purchaseProduct, purchaseListPair.first.second))
                )
                .subscribe(purchaseProductStringPair ->
                        instance.purchase(purchaseProductStringPair.first, purchaseProductStringPair.second));

        // The emitted string is ignored; any value triggers a restore.
        restore
                .subscribe(s -> instance.restore());

        // Any value only triggers a status refresh; results come back through the observer's
        // updateStatusDidComplete.
        updatePurchaseStatus
                .subscribe(s -> instance.updatePurchaseStatus());

        // Field initializers run before the constructor body, so the observer is non-null here
        // even when init runs synchronously from the constructor.
        instance.addObserver(purchaseManagerObserver);

        // Runs after both persistence chains are subscribed, so the stored flag passes through
        // them and uses up their single write for that value.
        checkTrialInPreferenceStorage(activity);
    }

    private void checkTrialInPreferenceStorage(Activity activity) {
        // The default "{}" has no "hasTrial" key, so with nothing stored hasTrial stays empty; a
        // stored empty string is skipped and malformed JSON is only logged.
        final String json = PreferenceStorage.getString(activity, PreferenceStorage.CROSSPROMO_FS_ENVIRONMENT, "trial", "{}");
        if (!json.isEmpty()) {
            try {
                JSONObject trialJson = new JSONObject(json);
                if (trialJson.has("hasTrial")) {
                    hasTrial.onNext(trialJson.getBoolean("hasTrial"));
                    Logger.d(TAG, "parse trial in preference" + trialJson.getBoolean("hasTrial"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.d(TAG, "error parce trial ");
            }
        }
    }

    PurchaseManagerObserver purchaseManagerObserver = new PurchaseManagerObserver() {
        @Override
        public void updatePurchaseProduct(List<PurchaseProduct> products) {

            JSONObject resultProducts = new JSONObject();
            JSONObject inapps = new JSONObject();
            JSONObject subscription = new JSONObject();


            // The raw list is pushed first, so purchase lookups already see the new catalog when
            // the JSON is emitted.
            purchaseProduct.onNext(products);

            try {
                // Type "subs" goes under "subscriptions" and every other type under "inapps",
                // keyed by product key; a repeated key keeps the last product. Example: a "subs"
                // product "premium" with price "4.99" and period "P1M" gives
                // {"subscriptions":{"premium":{"price":"4.99","period":{"name":"month","value":"1"}}},"inapps":{}}.
                for (PurchaseProduct product : products) {
                    JSONObject obj;
                    if ("subs".equals(product.getType())) {
                        obj = subscription;
                    } else {
                        obj = inapps;
                    }
                    JSONObject purchaseProductData = getPurchaseProductData(product);
                    obj.put(product.getKey(), purchaseProductData);
                }

                resultProducts.put("subscriptions", subscription);
                resultProducts.put("inapps", inapps);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Emitted even after a JSONException, with whatever was built before it.
            updatePurchaseProduct.onNext(resultProducts);
        }

        @Override
        public void updateStatusDidComplete(List<PurchaseStatus> list) {
            JSONObject result = new JSONObject();
            JSONObject inapps = new JSONObject();
            JSONObject subscription = new JSONObject();

            try {
                for (PurchaseStatus status : list) {
                    JSONObject obj;
                    if ("subs".equals(status.getPurchaseProduct().getType())) {
                        obj = subscription;
                    } else {
                        obj = inapps;
                    }
                    // getResultPurchaseStatus already wraps the status under the product key, so
                    // the key appears twice, e.g. {"inapps":{"coins":{"coins":{"success":true}}}};
                    // it also pushes the trial flag into hasTrial for each status.
                    JSONObject resultPurchaseStatus = getResultPurchaseStatus(status);
                    obj.put(status.getPurchaseProduct().getKey(), resultPurchaseStatus);
                }
                result.put("subscriptions", subscription);
                result.put("inapps", inapps);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            updateStatusDidComplete.onNext(result);
        }

        @Override
        public void purchaseDidComplete(PurchaseStatus purchaseStatus) {
            JSONObject resultPurchaseStatus = getResultPurchaseStatus(purchaseStatus);
            JSONObject result = new JSONObject();
            String keyType;
            // The non-subscription key here is "inapp", not the "inapps" of the list callbacks, so
            // listeners of purchaseDidComplete must read "inapp".
            if ("subs".equals(purchaseStatus.getPurchaseProduct().getType())) {
                keyType = "subscriptions";
            } else {
                keyType = "inapp";
            }

            try {
                result.put(keyType, resultPurchaseStatus);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            purchaseDidComplete.onNext(result);
            Logger.d(TAG, "purchaseDidComplete with key " +
                    purchaseStatus.getPurchaseProduct().getKey() +
                    ",\t type = " +
                    purchaseStatus.getPurchaseProduct().getType());
        }

        @Override
        public void restoreDidComplete(List<PurchaseStatus> list) {
            JSONObject result = new JSONObject();
            JSONObject inapps = new JSONObject();
            JSONObject subscription = new JSONObject();

            try {
                // Same grouping and double-keyed nesting as updateStatusDidComplete; the result
                // goes to restoreDidCompete.
                for (PurchaseStatus purchaseStatus : list) {
                    JSONObject obj;
                    if ("subs".equals(purchaseStatus.getPurchaseProduct().getType())) {
                        obj = subscription;
                    } else {
                        obj = inapps;
                    }
                    JSONObject resultPurchaseStatus = getResultPurchaseStatus(purchaseStatus);
                    obj.put(purchaseStatus.getPurchaseProduct().getKey(), resultPurchaseStatus);
                }

                result.put("subscriptions", subscription);
                result.put("inapps", inapps);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            restoreDidCompete.onNext(result);
        }
    };

    private JSONObject getPurchaseProductData(PurchaseProduct purchaseProduct) {
        JSONObject result = new JSONObject();
        String price = purchaseProduct.getPrice();
        try {
            result.put("price", price);
            // Only subscriptions get a "period". If the period string has no "P",
            // getSubscriptionPeriod throws StringIndexOutOfBoundsException; the error is published
            // on the bus with the raw period and the result keeps only the price.
            if ("subs".equals(purchaseProduct.getType())) {
                result.put("period", getSubscriptionPeriod(purchaseProduct.getSubscriptionPeriod()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
            Rx.publish("eco_error", "eco-fs-purchase", "module", "adfactory", "throwable", e, "params", new HashMap<String, String>(){{put("period", purchaseProduct.getSubscriptionPeriod());}});
        }

        return result;
    }

    /**
     * Reads an ISO 8601 duration such as "P1M" or "P1DT12H". Text before "P" is dropped, then the
     * string is split at "T" because "M" means month in the date part but minute in the time part.
     */
    private JSONObject getSubscriptionPeriod(String phrase) {
        JSONObject periodJson = new JSONObject();

        // Group 1 takes the digits before a unit letter and group 2 that letter, so "P3D" yields
        // "3" and "D"; "P" and "T" have no digits before them and are not matched.
        String pattern = "(['0-9']+)(['a-z,'A-Z])";

        String period = phrase.substring(phrase.indexOf("P"));
        String date = "";
        String time = "";
        if (period.indexOf("T") != -1) {
            date = period.substring(0, period.indexOf("T"));
            time = period.substring(period.indexOf("T"));
        } else {
            date = period;
        }

// Create a Pattern object
        Pattern regexDate = Pattern.compile(pattern);
        Pattern regexTime = Pattern.compile(pattern);

// Now create matcher object.
        Matcher matcherDate = regexDate.matcher(date);
        Matcher matcherTime = regexTime.matcher(time);

        // Both passes write into the same object and each match overwrites "name" and "value", so
        // only the last component survives: "P1DT12H" gives {"name":"hour","value":"12"} and
        // "P1Y2M" gives {"name":"month","value":"2"}, with value kept as a string.
        JSONObject dateJson = getPeriodJson(matcherDate, periodJson);
        JSONObject json = getTimeJson(matcherTime, dateJson);

        return json;

    }


    /**
     * With no match the object comes back unchanged, e.g. empty for a time part of "".
     */
    private JSONObject getPeriodJson(Matcher matcher, JSONObject json) {
        while (matcher.find()) {
            String value = matcher.group(1);
            String periodValue = getNamePeriodUnit(matcher.group(2));
            try {
                json.put("name", periodValue);
                json.put("value", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return json;
    }

    private JSONObject getTimeJson(Matcher matcher, JSONObject json) {
        while (matcher.find()) {
            String value = matcher.group(1);
            String periodValue = getNameTimeUnit(matcher.group(2));
            try {
                json.put("name", periodValue);
                json.put("value", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Case-insensitive; any letter other than W, M or Y, including D, maps to "day".
     */
    private String getNamePeriodUnit(String letter) {
        String s = "day";
        switch (letter) {
            case "d":
            case "D":
                break;
            case "w":
            case "W":
                s = "week";
                break;
            case "m":
            case "M":
                s = "month";
                break;
            case "y":
            case "Y":
                s = "year";
                break;
            default:
                break;
        }
        return s;
    }

    /**
     * Case-insensitive; any letter other than H or M, including S, maps to "second".
     */
    private String getNameTimeUnit(String letter) {
        String s = "second";
        switch (letter) {
            case "s":
            case "S":
                break;
            case "H":
            case "h":
                s = "hour";
                break;
            case "M":
            case "m":
                s = "minute";
                break;
            default:
                break;
        }
        return s;
    }

    private JSONObject getResultPurchaseStatus(PurchaseStatus purchaseStatus) {
        PurchaseProduct purchaseProduct = purchaseStatus.getPurchaseProduct();
        com.obrinex.sadpurchase.structs.Error error = purchaseStatus.getError();
        PurchaseStatus.State state = purchaseStatus.getState();
        JSONObject result = new JSONObject();
        JSONObject status = new JSONObject();
        boolean isSuccess = false;

        // Runs for every status, so each purchase, restore or status update can trigger the trial
        // persistence chains in init.
        hasTrial.onNext(purchaseStatus.isTrialPeriod());

        // PURCHASED gives {"success":true}; FAILED gives the mapped error id and the billing
        // message, or an empty object when no error is attached; UNPURCHASED gives error_id 1 with
        // a fixed message; any other state leaves status empty. "success" is then set in every
        // case.
        if (state == PurchaseStatus.State.PURCHASED) {
            status = getSuccessData();
            isSuccess = true;
        } else if (state == PurchaseStatus.State.FAILED) {
            if (error != null) {
                int errorId = error.getErrorId();
                String errorMessage = error.getErrorMessage();
                // Example: a billing error id of 1 becomes error_id 0, while 3 becomes 1.
                status = getErrorsData(getErrorId(errorId, 1), errorMessage);
            }
            isSuccess = false;
        } else if (state == PurchaseStatus.State.UNPURCHASED) {
            status = getErrorsData(1, "unpurchase or expirated subscription ");
            isSuccess = false;
        }
        try {
            status.put("success", isSuccess);
            // The status is wrapped under the product key, so callers always receive {key:{...}}.
            result.put(purchaseProduct.getKey(), status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private JSONObject getSuccessData() {
        JSONObject result = new JSONObject();
        try {
            result.put("success", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private JSONObject getErrorsData(int errorId, String errorMessage) {
        JSONObject result = new JSONObject();
        try {
            result.put("error_id", errorId);
            result.put("error_message", errorMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    // Maps a source error id to 0 when it equals successInd, otherwise to 1
    private int getErrorId(int errorIdSource, int successInd) {
        return (errorIdSource == successInd) ? 0 : 1;
    }

    /**
     * Callers start a purchase by pushing a pair of product key and the string for
     * PurchaseManager.purchase; it takes effect only after init has run and a product list has
     * arrived.
     */
    public PublishSubject<Pair<String, String>> getPurchase() {
        return purchase;
    }

    public PublishSubject<String> getRestore() {
        return restore;
    }

    public PublishSubject<String> getUpdatePurchaseStatus() {
        return updatePurchaseStatus;
    }

    public PublishSubject<JSONObject> getUpdateStatusDidComplete() {
        return updateStatusDidComplete;
    }

    public PublishSubject<JSONObject> getPurchaseDidComplete() {
        return purchaseDidComplete;
    }

    public PublishSubject<JSONObject> getRestoreDidCompete() {
        return restoreDidCompete;
    }

    /**
     * A BehaviorSubject, so a new subscriber gets the last catalog JSON at once.
     */
    public BehaviorSubject<JSONObject> getUpdatePurchaseProduct() {
        return updatePurchaseProduct;
    }
}
