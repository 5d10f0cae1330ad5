package app.billing;

/**
 * Told when a store purchase has gone through.
 */
public interface PurchaseCallback {
    void onPurchaseCompleted();
}
