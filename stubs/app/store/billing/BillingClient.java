package store.billing;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app store's billing service, which is the store's own SDK and servers and is
 * not rebuilt here. It lists the products of its catalogue (catalogue.json beside this file, the
 * products registered in the store) that it is asked for, answers every purchase unpaid (the buyer
 * cancels), and owns nothing, so a restore finds nothing. Only a test's own call to
 * {@link #setPaying(boolean)} makes it take payments.
 */
public final class BillingClient {

    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int ITEM_UNAVAILABLE = 4;

    public interface PurchaseListener {
        void onPurchaseResult(int responseCode, String productKey);
    }

    /** One product as the store lists it. */
    public static final class Product {
        public final String key;
        public final String type;
        public final String price;
        public final String period;

        Product(JSONObject json) {
            key = json.optString("key");
            type = json.optString("type");
            price = json.optString("price");
            period = json.optString("period");
        }
    }

    private static final BillingClient INSTANCE = new BillingClient();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<String> owned = new LinkedHashSet<>();
    private volatile boolean paying;

    private BillingClient() {
    }

    public static BillingClient getInstance() {
        return INSTANCE;
    }

    /** For tests only: whether purchases are paid. */
    public void setPaying(boolean paying) {
        this.paying = paying;
    }

    public List<Product> queryProducts(Collection<String> keys) throws IOException, JSONException {
        List<Product> products = new ArrayList<>();
        JSONArray catalogue = catalogue();
        for (int i = 0; i < catalogue.length(); i++) {
            Product product = new Product(catalogue.getJSONObject(i));
            if (keys.contains(product.key)) {
                products.add(product);
            }
        }
        return products;
    }

    /** The store's purchase screen; the answer comes later, on the main thread. */
    public void purchase(String productKey, PurchaseListener listener) {
        main.post(() -> {
            int code;
            synchronized (owned) {
                code = !paying ? USER_CANCELED : owned.add(productKey) ? OK : ITEM_UNAVAILABLE;
            }
            listener.onPurchaseResult(code, productKey);
        });
    }

    /** The keys of the products this buyer owns. */
    public List<String> queryPurchases() {
        synchronized (owned) {
            return new ArrayList<>(owned);
        }
    }

    private static JSONArray catalogue() throws IOException, JSONException {
        try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return new JSONArray(out.toString(StandardCharsets.UTF_8.name()));
        }
    }
}
