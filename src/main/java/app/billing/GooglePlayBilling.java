/*
 * Drives Google Play in-app billing through a bound service connection. Once the service connects,
 * loadProducts runs an AsyncTask. In the background it fetches subscription prices and owned
 * subscriptions, waits on the catalog latch, then fetches one-time item prices and purchases. On
 * the main thread it writes the prices into the shared BillingState, consumes owned temporary
 * passes, applies the first real subscription and calls deactivate. startPurchase launches the
 * store's buy flow, and its result must be passed to handleSubscriptionResult, which checks the
 * payload against the device id and either grants a timed pass or records a subscription.
 */
package app.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.R;

import analytics.AnalyticsTracker;
import analytics.SubscriptionManager;
import app.core.AppContext;
import app.library.BillingState;
import app.library.ProductCatalog;
import app.library.ProductDetails;
import app.library.SubscriptionSku;

import billing.InAppBillingService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayBilling implements ServiceConnection, BillingProvider {
    /**
     * volatile because the connection callbacks write it and the background task reads it. Readers
     * copy it to a local first, so a disconnect mid-call cannot null it between the check and the
     * use.
     */
    private volatile InAppBillingService billingService;
    private FarFariaActivity activity;
    private BillingState state = new BillingState();

    private AppContext host;
    /**
     * The weak reference is replaced on every startPurchase, even when the purchase then fails to
     * launch.
     */
    private WeakReference<PurchaseCallback> listener;

    public GooglePlayBilling(FarFariaActivity activity) {
        super();
        this.activity = activity;
        this.host = activity.getServiceContainer();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // A null binder leaves any previous service in place, yet loading still proceeds; each
        // query then returns early if no service is bound.
        if (service != null) {
            billingService = InAppBillingService.Stub.asInterface(service);
        }
        // Only the GOOGLE and NONE store flavors load automatically on connect. Other stores rely
        // on an explicit loadProducts call.
        if (FlavorConfig.getStore() == FlavorConfig.StoreType.GOOGLE || FlavorConfig.getStore() == FlavorConfig.StoreType.NONE) {
            loadProducts();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        billingService = null;
    }

    @Override
    public BillingState getState() {
        return state;
    }

    public boolean isBound() {
        return billingService != null;
    }

    @Override
    public void loadProducts() {
        // The returned value is discarded here; onPostExecute and handleSubscriptionResult fetch
        // it again when they need it.
        ProductCatalog.getTrialProduct();
        new AsyncTask<Void, Void, Void>() {
            // These fields live on the task instance: they are written only during doInBackground
            // and read in onPostExecute, which AsyncTask runs after the background work finishes.
            private SubscriptionSku monthlyPurchase = null;
            private SubscriptionSku yearlyPurchase = null;
            private SubscriptionSku lifetimePurchase = null;
            private SubscriptionSku temporaryPurchase = null;
            private List<ProductDetails> purchases = new ArrayList<>();

            // Fetches price details for the given SKUs and item type ('subs' or 'inapp'). Any
            // failure returns quietly and leaves the matching fields null: no service, a remote
            // error, a non-zero code or a missing list.
            private void queryDetails(String type, ArrayList<String> subSkuList) {
                InAppBillingService service = billingService;
                if (service == null) {
                    return;
                }
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", subSkuList);
                Bundle skuDetails;
                try {
                    skuDetails = service.getSkuDetails(3, activity.getPackageName(), type, querySkus);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return;
                }
                int response = skuDetails.getInt("RESPONSE_CODE");
                if (response != 0) {
                    Log.e("BSC", "Non-zero response code fetching " + type + ": " + response);
                    return;
                }
                ArrayList<String> resultList = skuDetails.getStringArrayList("DETAILS_LIST");
                if (resultList == null) {
                    Log.e("BSC", "DETAILS_LIST is null!");
                    return;
                }

                // Each JSON entry becomes a SubscriptionSku routed by its catalog kind. The checks
                // are independent ifs, and a later entry of the same kind overwrites an earlier
                // one. A malformed entry is skipped without stopping the loop.
                for (String thisResponse : resultList) {
                    try {
                        JSONObject object = new JSONObject(thisResponse);
                        String sku = object.getString("productId");
                        String price = object.getString("price");
                        SubscriptionSku subscription = new SubscriptionSku(price, sku);

                        if (subscription.getProduct().getKind() == SubscriptionManager.SubscriptionType.GOOGLE_PLAY_LIFETIME_SUBSCRIPTION) {
                            Log.i("BSC", "Lifetime subscription purchase information updated");
                            lifetimePurchase = subscription;
                        }
                        if (subscription.getProduct().getKind() == SubscriptionManager.SubscriptionType.GOOGLE_PLAY_MONTHLY_SUBSCRIPTION) {
                            Log.i("BSC", "Monthly subscription purchase information updated");
                            monthlyPurchase = subscription;
                        }
                        if (subscription.getProduct().getKind() == SubscriptionManager.SubscriptionType.GOOGLE_PLAY_YEARLY_SUBSCRIPTION) {
                            Log.i("BSC", "Yearly subscription purchase information updated");
                            yearlyPurchase = subscription;
                        }
                        if (subscription.getProduct().getKind() == SubscriptionManager.SubscriptionType.TEMPORARY_SUBSCRIPTION) {
                            Log.i("BSC", "Temporary pass purchase information updated");
                            temporaryPurchase = subscription;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Collects owned items of the given type into purchases. The three parallel lists are
            // read index by index, bounded by the purchase-data list's length.
            private void queryPurchases(String isConsumable) {
                InAppBillingService service = billingService;
                if (service == null) {
                    return;
                }
                Bundle ownedItems = null;
                try {
                    ownedItems = service.getPurchases(3, activity.getPackageName(), isConsumable, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return;
                }
                int response = ownedItems.getInt("RESPONSE_CODE");
                if (response != 0) {
                    Log.e("BSC", "getActiveProducts(" + isConsumable + ") Non-zero response code: " + response);
                    return;
                }
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                if (ownedSkus == null || purchaseDataList == null || signatureList == null) {
                    Log.e("BSC", "getActiveProducts() One of INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST is null");
                    return;
                }
                // Index i ties together one SKU, its raw purchase JSON and its signature.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    String sku = ownedSkus.get(i);
                    purchases.add(new ProductDetails(sku, purchaseData, signature));
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                    // The subscription queries do not wait on the catalog; only the one-time item
                    // queries run after ProductCatalog.loadLatch opens.
                    queryDetails("subs", SubscriptionSku.getSubscriptionSkus());
                    queryPurchases("subs");
                try {
                    // An interrupt ends the wait early, and the one-time queries run anyway.
                    ProductCatalog.loadLatch.await();
                } catch (InterruptedException e) {
                }
                queryDetails("inapp", SubscriptionSku.getLifetimeAndTrialSkus());
                queryPurchases("inapp");
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // A tier whose lookup failed is passed as null here, in place of any earlier
                // value.
                state.setMonthly(monthlyPurchase);
                state.setYearly(yearlyPurchase);
                state.setLifetime(lifetimePurchase);
                state.setTemporaryPass(temporaryPurchase);

                // Temporary passes are consumed; the first real subscription wins, none found means null.
                ProductDetails sm = null;
                // Purchases are scanned in collection order, subscriptions before one-time items.
                // Every temporary pass met before the first real subscription is consumed and
                // granted, and scanning stops at that subscription.
                for (ProductDetails purchase : this.purchases) {
                    SubscriptionManager.SubscriptionType kind = purchase.getProduct().getKind();
                    if (kind == SubscriptionManager.SubscriptionType.TEMPORARY_SUBSCRIPTION) {
                        // getTitle is parsed as the purchase JSON to obtain the purchaseToken that
                        // consumption needs.
                        String purchaseJson = purchase.getTitle();
                        try {
                            JSONObject json = new JSONObject(purchaseJson);
                            String purchaseToken = json.getString("purchaseToken");
                            grantTimedPass(purchaseToken, ProductCatalog.getTrialProduct());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (kind != SubscriptionManager.SubscriptionType.NO_SUBSCRIPTION) {
                        sm = purchase;
                        break;
                    }
                }
                // Called even when no subscription was found, passing null with the restore flag
                // false. deactivate comes after, so the subscription manager is updated first.
                host.getSubscriptionManager().applyPurchase(sm, false);
                state.deactivate();
            }
        }.execute();
    }

    @Override
    public boolean startPurchase(SubscriptionSku sku, PurchaseCallback callback) {
        // Stored before the service check, so a failed start still replaces the previous callback.
        this.listener = new WeakReference<>(callback);
        InAppBillingService service = billingService;
        if (service == null) {
            return false;
        }

        Bundle buyIntentBundle = null;
        try {
            // Kinds whose isGooglePlay() is true are bought as 'subs', and every other kind as
            // 'inapp'.
            SubscriptionManager.SubscriptionType type = sku.getProduct().getKind();
            String itemType;
            if (type.isGooglePlay()) {
                itemType = "subs";
            } else {
                itemType = "inapp";
            }
            // The device id is sent as the developer payload, which handleSubscriptionResult later
            // compares against the returned purchase.
            buyIntentBundle = service.getBuyIntent(3, activity.getPackageName(), sku.getProduct().getSku(), itemType, host.getDeviceIdentityManager().getDeviceId());
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
        int response = buyIntentBundle.getInt("RESPONSE_CODE");
        if (response != 0) {
            Log.e("BSC", "startSubscription() Non-zero response code from getBuyIntent: " + response);
            return false;
        }

        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        if (pendingIntent == null) {
            Log.e("BSC", "Buy intent was null.");
            return false;
        }

        try {
            // The store UI's result returns to the activity's onActivityResult under request code
            // 22405. true means only that the flow was launched.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 22405, new Intent(), 0, 0, 0);
            return true;
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Must be given the activity result of the buy flow. A cancelled flow (not RESULT_OK) or a
     * non-zero code returns silently, and a missing RESPONSE_CODE counts as 0.
     */
    public void handleSubscriptionResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return;
        int response = data.getIntExtra("RESPONSE_CODE", 0);
        if (response != 0) {
            Log.e("BSC", "onSubscriptionResult() Non-zero response code: " + response);
            return;
        }

        String purchaseDataRaw = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        try {
            JSONObject json = new JSONObject(purchaseDataRaw);
            String skuId = json.getString("productId");
            String payloadCheck = json.getString("developerPayload");
            String purchaseToken = json.getString("purchaseToken");

            // Case-insensitive match of the payload against this device's id. A mismatch throws an
            // unchecked exception that the JSONException catch does not handle, so nothing is
            // granted, tracked or reported.
            if (!payloadCheck.equalsIgnoreCase(host.getDeviceIdentityManager().getDeviceId())) {
                throw new RuntimeException("Purchase information validation failed.");
            }

            ProductDetails purchaseRecord = new ProductDetails(skuId, purchaseDataRaw, dataSignature);

            Log.i("BSC", "Purchase complete for sku: " + purchaseRecord.getProduct().getSku());

            ProductCatalog.TrialProduct product = ProductCatalog.getTrialProduct();
            // The trial SKU is a consumable pass granted by time. Any other SKU is applied as a
            // subscription with the new-purchase flag and gets the subscribed dialog.
            if (skuId.equals(product.getSku())) {
                grantTimedPass(purchaseToken, product);
            } else {
                host.getSubscriptionManager().applyPurchase(purchaseRecord, true);
                new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.subscribed_title))
                        .setMessage(activity.getString(R.string.subscribed_message))
                        .setPositiveButton(activity.getString(R.string.subscribed_button), null)
                        .show();
            }
            // Analytics and the callback run in both branches; a pass shows only its own dialog
            // from grantTimedPass.
            AnalyticsTracker.INSTANCE.trackSubscribed(activity, purchaseRecord, json);

            // if anyone is listening, tell them...
            if (listener != null) {
                PurchaseCallback purchaseCallback = listener.get();
                if (purchaseCallback != null) {
                    purchaseCallback.onPurchaseCompleted();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Consumes the purchase, then sets the expiry to now plus the trial hours: with 48 hours, a
     * pass bought at 10:00 Monday expires at 10:00 Wednesday. If consumption throws
     * RemoteException, no expiry is set and no dialog appears.
     */
    private void grantTimedPass(String purchaseToken, ProductCatalog.TrialProduct product) {
        try {
            billingService.consumePurchase(3, activity.getPackageName(), purchaseToken);
            DateTime expiry = new DateTime().plusHours(product.getTrialHours());
            host.getSubscriptionManager().setTemporaryExpiry(expiry);
            String body = "Your pass is good for the next " + product.getTrialHours() + " hours.\n\n" +
                    "Enjoy unlimited reading from our full library!";
            new AlertDialog.Builder(activity)
                    .setTitle("You've unlocked unlimited reading!")
                    .setMessage(body)
                    .setPositiveButton( "Start Reading", null)
                    .show();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
