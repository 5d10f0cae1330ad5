/*
 * Connects the Amazon in-app purchasing callbacks to the app's BillingProvider contract.
 * loadProducts sends two asynchronous requests, one for product data and one for purchase updates.
 * Their responses fill the shared BillingState prices and hand the current subscription to the
 * subscription manager. Only after both have answered does notifyIfReady call state.deactivate().
 * startPurchase stores a weakly held callback and starts a purchase; the outcome arrives later in
 * onPurchaseResponse, where handlePurchase records it, shows a confirmation dialog, notifies the
 * callback and reports fulfillment.
 */
package app.billing;

import android.app.AlertDialog;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.R;

import analytics.AnalyticsTracker;
import analytics.SubscriptionManager;
import app.library.BillingState;
import app.library.ProductCatalog;
import app.library.PurchaseRecord;
import app.library.SubscriptionSku;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * The activity is used for dialogs, string resources and reaching the subscription manager through
 * its service container.
 */
public class AmazonBillingListener implements PurchasingListener, BillingProvider {
    private FarFariaActivity activity;
    private BillingState state = new BillingState();
    /**
     * Held weakly so a pending purchase does not keep the caller alive; if the caller has been
     * collected by the time the purchase finishes, no completion is reported. It is replaced on
     * every startPurchase, so only the latest caller hears back.
     */
    private WeakReference<PurchaseCallback> callback;

    /**
     * Set once the product-data response arrives, whatever its status. Together with
     * subscriptionsLoaded it gates notifyIfReady. Neither flag is ever cleared.
     */
    private boolean productsLoaded = false;
    private boolean subscriptionsLoaded = false;

    public AmazonBillingListener(FarFariaActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Wraps the store's display price and SKU, keeping the price string exactly as the store
     * formatted it.
     */
    private SubscriptionSku toPurchaseInfo(Product product) {
        return new SubscriptionSku(product.getPrice(), product.getSku());
    }

    /**
     * Called from both response handlers, so it does not matter which response comes first: the
     * second one to arrive triggers deactivate.
     */
    private void notifyIfReady() {
        if (productsLoaded && subscriptionsLoaded) {
            state.deactivate();
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) {
        Log.d("ABH", "+++ onProductDataResponse");
        final ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                // Unavailable SKUs are only logged, so their tier in the state keeps whatever
                // value it already had.
                final Set<String> unavailableSkus = productDataResponse.getUnavailableSkus();
                for (final String s : unavailableSkus) {
                    Log.d("ABH", "Unavailable SKU:" + s);
                }

                final Map<String, Product> productData = productDataResponse.getProductData();
                for (final String key : productData.keySet()) {
                    Product product = productData.get(key);
                    logProduct(product);
                    String sku = product.getSku();
                    // Each returned product is matched against the three catalog tiers by exact
                    // SKU. A product matching none of them is logged and otherwise ignored.
                    if (ProductCatalog.MONTHLY.getSku().equals(sku)) {
                        state.setMonthly(toPurchaseInfo(product));
                    } else if (ProductCatalog.YEARLY.getSku().equals(sku)) {
                        state.setYearly(toPurchaseInfo(product));
                    } else if (ProductCatalog.LIFETIME.getSku().equals(sku)) {
                        state.setLifetime(toPurchaseInfo(product));
                    }
                }
                break;
            case FAILED:
                Log.d("ABH", "ProductDataRequestStatus: FAILED");
                break;
        }
        // Reached for every status, including FAILED and any status without a case. A failed
        // lookup therefore still lets loading complete, with prices left unset.
        productsLoaded = true;
        notifyIfReady();
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        Log.d("ABH", "+++ onPurchaseResponse");
        final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
        switch (status) {
            // Only a successful purchase is acted on. Any other status records nothing and leaves
            // the callback uncalled.
            case SUCCESSFUL:
                final Receipt receipt = purchaseResponse.getReceipt();
                Log.d("ABH", "receipt json:" + receipt.toJSON());
                handlePurchase(receipt, purchaseResponse.getUserData());
                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        Log.d("ABH", "+++ onPurchaseUpdatesResponse");
        final PurchaseUpdatesResponse.RequestStatus status = purchaseUpdatesResponse.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                // The first active (non-cancelled, real) subscription wins; none found means null.
                PurchaseRecord subscription = null;
                for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                    if (receipt.isCanceled()) {
                        continue;
                    }
                    // Mapping goes through toPurchaseRecord, so a SKU containing '.parent' is
                    // matched by its stripped name.
                    PurchaseRecord record = toPurchaseRecord(receipt, purchaseUpdatesResponse.getUserData());
                    if (record.getProduct().getKind() != SubscriptionManager.SubscriptionType.NO_SUBSCRIPTION) {
                        subscription = record;
                        break;
                    }
                }

                // Each page of receipts is applied on its own, with a null record when that page
                // holds no active subscription. The false flag here differs from the true passed
                // after a live purchase in handlePurchase.
                activity.getServiceContainer().getSubscriptionManager().applyPurchase(subscription, false);

                // if there's more, continue pumping
                if (purchaseUpdatesResponse.hasMore()) {
                    PurchasingService.getPurchaseUpdates(true);
                } else {
                    // Only the last page marks subscriptions as loaded, so readiness waits for the
                    // whole receipt history.
                    subscriptionsLoaded = true;
                    notifyIfReady();
                }
                break;
            case FAILED:
                // A failed updates request still counts as loaded so the readiness gate can open.
                // Statuses other than SUCCESSFUL and FAILED set nothing.
                subscriptionsLoaded = true;
                notifyIfReady();
                break;
        }
    }

    /**
     * Every status is accepted and ignored. The user data used elsewhere comes attached to
     * purchase and update responses instead.
     */
    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
        Log.d("ABH", "+++ onUserDataResponse");
        final UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                break;

            case FAILED:
            case NOT_SUPPORTED:
                break;
        }
    }

    private void handlePurchase(Receipt receipt, UserData userData) {
        // A cancelled receipt is dropped before anything is granted or fulfilled.
        if (receipt.isCanceled()) {
            return;
        }
        PurchaseRecord purchaseRecord = toPurchaseRecord(receipt, userData);
        Log.i("ABH", "Purchase complete for sku: " + purchaseRecord.getProduct().getSku());

        // The true flag marks this as a fresh purchase, unlike the restore path in
        // onPurchaseUpdatesResponse.
        activity.getServiceContainer().getSubscriptionManager().applyPurchase(purchaseRecord, true);

        AnalyticsTracker.INSTANCE.trackSubscribed(activity, purchaseRecord, null);

        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.subscribed_title))
                .setMessage(activity.getString(R.string.subscribed_message))
                .setPositiveButton(activity.getString(R.string.subscribed_button), null)
                .show();

        if (callback != null) {
            PurchaseCallback purchaseCallback = callback.get();
            if (purchaseCallback != null) {
                purchaseCallback.onPurchaseCompleted();
            }
        }
        // Fulfillment is reported last, after the grant, analytics, dialog and callback. If any
        // earlier step throws, the receipt is left unfulfilled.
        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
    }

    private static void logProduct(Product product) {
        Log.d("ABH", String.format(
                "Product: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
                product.getTitle(),
                product.getProductType(),
                product.getSku(),
                product.getPrice(),
                product.getDescription()));
    }

    private PurchaseRecord toPurchaseRecord(Receipt receipt, UserData userData) {
        String sku = receipt.getSku();
        // replace removes every '.parent' occurrence, not only a suffix: 'abc.parent' becomes
        // 'abc'. The stripped SKU is what the record's product lookup sees.
        sku = sku.replace(".parent","");
        return new PurchaseRecord(
                sku,
                receipt.getReceiptId(),
                new DateTime(receipt.getPurchaseDate()),
                userData
        );
    }

    @Override
    public BillingState getState() {
        return state;
    }

    @Override
    public void loadProducts() {
        // Both requests are asynchronous and may answer in either order. Sending purchase updates
        // first does not order the responses.
        PurchasingService.getPurchaseUpdates(true);
        PurchasingService.getProductData(new HashSet<>(SubscriptionSku.getAllSkus()));
    }

    @Override
    public boolean startPurchase(SubscriptionSku purchase, PurchaseCallback callback) {
        // The callback is stored before the purchase starts, so the response that arrives later
        // can find it.
        this.callback = new WeakReference<>(callback);
        PurchasingService.purchase(purchase.getProduct().getSku());
        Log.d("ABH", "+++ purchasing subscription: " + purchase.getProduct().getSku());
        // Always true: whether the store accepted the request is not known here, and a failure
        // shows up only as a non-successful response.
        return true;
    }
}
