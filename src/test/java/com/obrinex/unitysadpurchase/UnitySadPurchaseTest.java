/*
 * Tests the Unity purchase bridge with store.billing.BillingClient, whose paying flag decides
 * whether a purchase goes through. Before each test, the computation scheduler is swapped for a
 * TestScheduler, the delegate is bound to a freshly launched activity, and three product entries
 * are registered. The updatePurchaseProducts reply is parsed into products. Messages are kept as
 * "name message"; await takes out the first one with a given name, so the next await for that name
 * gets a newer one. After each test the store is set back to unpaid and the scheduler hook is
 * reset.
 */
package com.obrinex.unitysadpurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatadex.bacteriaar.AppRun;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import store.billing.BillingClient;

@RunWith(RobolectricTestRunner.class)
public class UnitySadPurchaseTest {

    /**
     * Products in the JSON form the bridge takes: store key, name, type (inapp or subs) and an
     * optional group.
     */
    private static final String REMOVE_ADS = "{\"key\":\"com.quatadex.bacteriaar.remove_ads\",\"name\":\"remove_ads\",\"type\":\"inapp\"}";
    private static final String PREMIUM = "{\"key\":\"com.quatadex.bacteriaar.premium_month\",\"name\":\"premium\",\"type\":\"subs\",\"group\":\"premium\"}";

    /** Time of the purchase screen's double-tap guard, which the store helper keeps from its start. */
    private static final TestScheduler time = new TestScheduler();
    /**
     * Per instance, so each test starts empty; copy-on-write lets the delegate add while await
     * reads and removes.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private JSONArray products;

    @Before
    public void unityRegistersProducts() {
        // Installed before the bridge is set up, so computation-scheduler timers it creates run on
        // the virtual clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> time);
        UnitySadPurchase.setDelegateHandler((name, message) -> messages.add(name + " " + message), AppRun.launch().get());
        // The middle entry has no key and must be left out of the product list.
        UnitySadPurchase.setProductRequest("[" + REMOVE_ADS + ",{\"name\":\"no key\"}," + PREMIUM + "]");
        products = awaitList("updatePurchaseProducts");
    }

    @After
    public void storeStaysUnpaid() {
        BillingClient.getInstance().setPaying(false);
        RxJavaPlugins.reset();
    }

    /**
     * Turns JSONException into AssertionError, so a malformed reply fails the test and callers
     * need no throws clause.
     */
    private JSONArray awaitList(String name) {
        try {
            return new JSONArray(await(name));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * For example, "purchaseDidComplete {...}" returns "{...}": the name and one space are cut
     * off. The message is removed so it is not returned twice.
     */
    private String await(String name) {
        AppRun.idleUntil(() -> messages.stream().anyMatch(m -> m.startsWith(name + " ")));
        String message = messages.stream().filter(m -> m.startsWith(name + " ")).findFirst().get();
        messages.remove(message);
        return message.substring(name.length() + 1);
    }

    @Test
    public void purchaseIsAnsweredUnpaidUnlessTheStoreTakesPayment() throws Exception {
        // The entry without a key is left out; the others are listed with the store's details.
        assertEquals(2, products.length());
        // The first listed product carries the store's price and a one-month period, P1M in ISO
        // 8601 duration form.
        assertEquals("$4.99", products.getJSONObject(0).getString("price"));
        assertEquals("P1M", products.getJSONObject(0).getString("period"));

        // While the store is not paying, the purchase completes as FAILED with USER_CANCELED as
        // error_id.
        UnitySadPurchase.purchase(REMOVE_ADS);
        JSONObject unpaid = new JSONObject(await("purchaseDidComplete"));
        assertEquals("FAILED", unpaid.getString("state"));
        assertEquals(BillingClient.USER_CANCELED, unpaid.getJSONObject("error").getInt("error_id"));

        BillingClient.getInstance().setPaying(true);
        // Three virtual seconds pass, so the double-tap guard no longer blocks the next purchase.
        time.advanceTimeBy(3, TimeUnit.SECONDS);
        // The product is passed back as the bridge listed it, so its group comes back in the
        // answer.
        UnitySadPurchase.purchase(products.getJSONObject(0).toString());
        JSONObject paid = new JSONObject(await("purchaseDidComplete"));
        assertEquals("PURCHASED", paid.getString("state"));
        assertEquals("premium", paid.getJSONObject("product").getString("group"));
    }

    @Test
    public void refreshedAndRestoredStatusesAreStoredAndReadBack() throws Exception {
        // One status per keyed product; each must match what getPurchaseStatus and
        // getPurchaseProduct read back.
        UnitySadPurchase.updatePurchaseStatus();
        JSONArray statuses = awaitList("updateStatusesDidComplete");
        assertEquals(2, statuses.length());
        for (int i = 0; i < statuses.length(); i++) {
            JSONObject product = statuses.getJSONObject(i).getJSONObject("product");
            JSONObject stored = new JSONObject(UnitySadPurchase.getPurchaseStatus(product.toString()));
            assertEquals(statuses.getJSONObject(i).getString("state"), stored.getString("state"));
            assertEquals(product.toString(), UnitySadPurchase.getPurchaseProduct(product.toString()));
        }

        // Restore must answer with one entry per purchase that the store reports.
        UnitySadPurchase.restore();
        JSONArray restored = awaitList("restoreDidComplete");
        assertEquals(BillingClient.getInstance().queryPurchases().size(), restored.length());
    }

    @Test
    public void productWithNothingStoredReadsAsEmpty() {
        // A product with nothing stored reads as the empty string, and so does text that is not
        // JSON.
        String unknown = "{\"key\":\"unknown\",\"name\":\"unknown\",\"type\":\"inapp\"}";
        assertEquals("", UnitySadPurchase.getPurchaseProduct(unknown));
        assertEquals("", UnitySadPurchase.getPurchaseStatus(unknown));
        assertTrue(UnitySadPurchase.getPurchaseProduct("not json").isEmpty());
    }
}
