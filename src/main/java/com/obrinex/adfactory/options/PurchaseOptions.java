package com.obrinex.adfactory.options;

import com.obrinex.adfactory.AdFactory;
import com.obrinex.sadmanager.utils.RxUtils;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The "purchase_options" of an offer or a native item: the "inapps" and "subscriptions" lists of
 * product maps (each with "name", "price", "price_with_sale"). Both keys are required; the lists are
 * never null, and the setters replace a null list with an empty one.
 */
public abstract class PurchaseOptions extends AdOption {

    private List<Map<String, Object>> inapps;
    private List<Map<String, Object>> subscriptions;

    protected PurchaseOptions(String tag, Map<String, Object> optionsMap) {
        super(tag);
        Observable<Map<String, Object>> source = RxUtils.parseMapFromMap(optionsMap);
        // A missing key yields null and throwIfFailed then throws, so the empty-list fallback of
        // the setter never applies here.
        setInapps(required(source, AdFactory.OPT_INAPPS, PurchaseOptions::asProductList));
        setSubscriptions(required(source, AdFactory.OPT_SUBSCRIPTIONS, PurchaseOptions::asProductList));
        throwIfFailed();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> asProductList(Object value) {
        // Unchecked: a list of other elements passes here and fails only when an item is read as a
        // map.
        return (List<Map<String, Object>>) value;
    }

    public List<Map<String, Object>> getInapps() {
        return inapps;
    }

    public void setInapps(List<Map<String, Object>> inapps) {
        // Held as given, not copied, so a caller that changes the list changes these options.
        this.inapps = inapps == null ? new ArrayList<>() : inapps;
    }

    public List<Map<String, Object>> getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(List<Map<String, Object>> subscriptions) {
        this.subscriptions = subscriptions == null ? new ArrayList<>() : subscriptions;
    }
}
