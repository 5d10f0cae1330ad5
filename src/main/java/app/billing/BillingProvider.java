/*
 * Store-neutral billing contract: shared state, product loading, and purchase start with a
 * completion callback.
 */
package app.billing;

import app.library.BillingState;
import app.library.SubscriptionSku;

public interface BillingProvider {
    BillingState getState();

    void loadProducts();

    boolean startPurchase(SubscriptionSku sku, PurchaseCallback callback);
}
