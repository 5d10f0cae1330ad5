/*
 * Catalog entry with a display label, plus static helpers that list the SKUs of the current
 * monthly, yearly, lifetime and trial products.
 */
package app.library;

import java.util.ArrayList;

public class SubscriptionSku extends ProductCatalog
{
    private final String label;

    public SubscriptionSku(String label, String sku)
    {
        super(sku);
        this.label = label;
    }

    /**
     * Builds a new list on each call, ordered monthly, yearly, lifetime, trial. The other SKUs in
     * the catalog arrays are not included.
     */
    public static ArrayList<String> getAllSkus()
    {
        ArrayList<String> skus = new ArrayList<String>();
        skus.addAll(getSubscriptionSkus());
        skus.addAll(getLifetimeAndTrialSkus());
        return skus;
    }

    public static ArrayList<String> getLifetimeAndTrialSkus()
    {
        ArrayList<String> skus = new ArrayList<String>();
        skus.add(ProductCatalog.LIFETIME.getSku());
        skus.add(ProductCatalog.getTrialProduct().getSku());
        return skus;
    }

    public static ArrayList<String> getSubscriptionSkus()
    {
        ArrayList<String> skus = new ArrayList<String>();
        skus.add(ProductCatalog.MONTHLY.getSku());
        skus.add(ProductCatalog.YEARLY.getSku());
        return skus;
    }

    public String getLabel()
    {
        return label;
    }
}
