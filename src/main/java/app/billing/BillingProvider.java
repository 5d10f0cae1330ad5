package app.billing;

import app.library.Playlist;
import app.library.SubscriptionSku;

public interface BillingProvider {
    Playlist getState();

    void loadProducts();

    boolean startPurchase(SubscriptionSku sku, PurchaseCallback callback);
}
