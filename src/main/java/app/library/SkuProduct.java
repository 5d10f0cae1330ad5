/*
 * Catalog entry built from a SKU string through the catalog lookup.
 */
package app.library;

public class SkuProduct extends ProductCatalog
{
    public SkuProduct(String sku)
    {
        super(sku);
    }
}
