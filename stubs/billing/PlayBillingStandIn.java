// Stands in for Google Play's in-app billing service (InAppBillingService, API version 3). It
// answers "unpaid": the app's products are listed with prices, the user owns nothing, and
// getBuyIntent refuses unless a test has called allowPurchases(true).
package billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import app.library.ProductCatalog;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlayBillingStandIn extends InAppBillingService.Stub {
    private static final String[][] PRICES = {
            {ProductCatalog.MONTHLY.getSku(), "$4.99"},
            {ProductCatalog.YEARLY.getSku(), "$49.99"},
            {ProductCatalog.LIFETIME.getSku(), "$74.99"},
            {ProductCatalog.getTrialProduct().getSku(), "$0.99"},
    };

    private static boolean purchasesAllowed = false;
    private static Intent purchaseResult;

    private final Context context;
    /** Purchase data of the sales a test allowed, until consumed. */
    private final List<JSONObject> owned = new ArrayList<>();

    public PlayBillingStandIn(Context context) {
        this.context = context;
        // Makes InAppBillingService.Stub.asInterface hand back this object instead of a Proxy.
        attachInterface(this, "com.android.vending.billing.IInAppBillingService");
    }

    /** For tests only: true lets getBuyIntent sell, false (the default) makes it refuse. */
    public static void allowPurchases(boolean allowed) {
        purchasesAllowed = allowed;
    }

    /**
     * For tests only: what the purchase screen of the last allowed sale returns, to be passed to
     * the activity's onActivityResult(22405, Activity.RESULT_OK, ...). Null before any sale.
     */
    public static Intent purchaseResultIntent() {
        return purchaseResult;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String price = priceOf(sku);
            if (price != null && type.equals(typeOf(sku))) {
                Map<String, Object> json = new HashMap<>();
                json.put("productId", sku);
                json.put("type", type);
                json.put("price", price);
                details.add(new JSONObject(json).toString());
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (JSONObject purchase : owned) {
            String sku = purchase.optString("productId");
            if (type.equals(typeOf(sku))) {
                skus.add(sku);
                data.add(purchase.toString());
                signatures.add("");
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (!purchasesAllowed) {
            result.putInt("RESPONSE_CODE", 3); // BILLING_UNAVAILABLE
            return result;
        }
        if (priceOf(sku) == null) {
            result.putInt("RESPONSE_CODE", 4); // ITEM_UNAVAILABLE
            return result;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("packageName", packageName);
        data.put("productId", sku);
        data.put("purchaseTime", System.currentTimeMillis());
        data.put("purchaseState", 0);
        data.put("developerPayload", developerPayload);
        data.put("purchaseToken", UUID.randomUUID().toString());
        JSONObject purchase = new JSONObject(data);
        owned.add(purchase);
        // The stand-in has no signing key, so the signature is empty.
        purchaseResult = new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", "");
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        result.putInt("RESPONSE_CODE", 0);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (JSONObject purchase : owned) {
            if (purchase.optString("purchaseToken").equals(purchaseToken)) {
                owned.remove(purchase);
                return 0;
            }
        }
        return 8; // ITEM_NOT_OWNED
    }

    private static String priceOf(String sku) {
        for (String[] price : PRICES) {
            if (price[0].equals(sku)) {
                return price[1];
            }
        }
        return null;
    }

    /** Recurring subscriptions are "subs", the lifetime product and the pass "inapp", as the app asks. */
    private static String typeOf(String sku) {
        return ProductCatalog.findProduct(sku).getKind().isGooglePlay() ? "subs" : "inapp";
    }
}
