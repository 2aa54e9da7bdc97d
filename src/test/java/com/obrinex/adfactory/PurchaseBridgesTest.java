/*
 * Robolectric tests of the purchase and preference bridges. A page purchase goes through
 * NewPurchaseManager and PurchaseManager and comes back as a result. Legacy Rx bus events pass
 * through LegacyPurchaseManager and MockPurchaseManager to a host observer. Page preferences are
 * set and read through PreferenceStorageManager. Inputs go in through Rx.publish or a subject's
 * onNext, and AppRun.idleUntil waits for each effect.
 */
package com.obrinex.adfactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.util.Pair;

import com.obrinex.rxbase.Rx;
import com.obrinex.sadpurchase.MockPurchaseManager;
import com.obrinex.sadpurchase.MockPurchaseManagerObserver;
import com.obrinex.sadpurchase.PurchaseManager;
import com.obrinex.sadpurchase.structs.ProductRequest;
import com.quatadex.bacteriaar.AppRun;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.observers.TestObserver;
import io.reactivex.subjects.BehaviorSubject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseBridgesTest {

    private static final String REMOVE_ADS = "com.quatadex.bacteriaar.remove_ads";

    @Test
    public void pagePurchaseRequestReachesTheStoreAndItsAnswerComesBack() throws Exception {
        Activity activity = AppRun.launch().get();
        // The manager gets the activity through a BehaviorSubject that already holds it.
        NewPurchaseManager manager = NewPurchaseManager.getInstance(BehaviorSubject.createDefault(activity));
        TestObserver<JSONObject> results = manager.getPurchaseDidComplete().test();
        // Requesting remove_ads fills getUpdatePurchaseProduct, and the test waits for that before
        // reading the price under inapps and the product id.
        PurchaseManager.getInstance(activity).setProductRequest(
                Collections.singletonList(new ProductRequest(REMOVE_ADS, "remove_ads", "inapp")));
        AppRun.idleUntil(() -> manager.getUpdatePurchaseProduct().hasValue());
        assertEquals("$2.99", manager.getUpdatePurchaseProduct().getValue()
                .getJSONObject("inapps").getJSONObject(REMOVE_ADS).getString("price"));

        // The purchase request is a pair of the product id and "offer". Its answer arrives on
        // getPurchaseDidComplete, under inapp and the product id, with success false and error_id
        // 0.
        manager.getPurchase().onNext(Pair.create(REMOVE_ADS, "offer"));
        AppRun.idleUntil(() -> results.valueCount() == 1);
        JSONObject status = results.values().get(0).getJSONObject("inapp").getJSONObject(REMOVE_ADS);
        assertFalse(status.getBoolean("success"));
        // The buyer's cancel is told to the page as error 0.
        assertEquals(0, status.getInt("error_id"));
    }

    @Test
    public void legacyBusEventsReachTheHostAndThePages() {
        List<String> hostCalls = new CopyOnWriteArrayList<>();
        // Proxy host that records each observer call as "methodName firstArg". Object methods are
        // answered by hand, with identity hashCode, identity equals and "host" for toString, so
        // the manager can store the proxy and compare it.
        MockPurchaseManagerObserver host = (MockPurchaseManagerObserver) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{MockPurchaseManagerObserver.class},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                                : method.getName().equals("equals") ? proxy == args[0] : "host";
                    }
                    // args is null for a method without parameters, which is why the last call is
                    // recorded as a bare "didUpdateInApps".
                    hostCalls.add(method.getName() + (args != null ? " " + args[0] : ""));
                    return null;
                });
        MockPurchaseManager.getInstance().addObserver(host);
        LegacyPurchaseManager pages = LegacyPurchaseManager.getInstance();
        TestObserver<List<Map<String, Object>>> inApps = pages.getDidUpdateInApps().test();

        Map<String, Object> product = new HashMap<>();
        product.put("key", REMOVE_ADS);
        // A purchaseInApp event from a page must reach the host as shouldPurchaseInApp with the
        // same product map.
        Rx.publish("purchaseInApp", "page", product);
        AppRun.idleUntil(() -> hostCalls.contains("shouldPurchaseInApp " + product));

        List<Map<String, Object>> list = Collections.singletonList(product);
        // setInApps must notify pages through getDidUpdateInApps, leave the list in getInapps, and
        // make didUpdateInApps the host's latest call.
        MockPurchaseManager.getInstance().setInApps(list);
        AppRun.idleUntil(() -> inApps.valueCount() == 1);
        assertEquals(list, pages.getInapps());
        assertEquals("didUpdateInApps", hostCalls.get(hostCalls.size() - 1));
    }

    @Test
    public void pagePreferencesAreWrittenAndRead() {
        Activity activity = AppRun.launch().get();
        PreferenceStorageManager manager = PreferenceStorageManager.getInstance(BehaviorSubject.createDefault(activity));
        TestObserver<String> current = manager.getOnCurrentPreferences().test();

        // set_preference takes a JSON string and get_preference takes the keys to read. Only hero
        // comes back, so level, which was not asked for, stays out of the answer.
        Rx.publish("set_preference", "page", "{\"level\":3,\"hero\":\"cell\"}");
        Rx.publish("get_preference", "page", Collections.singletonList("hero"));
        AppRun.idleUntil(() -> current.valueCount() == 1);
        assertEquals("{\"hero\":\"cell\"}", current.values().get(0));
    }
}
