/*
 * Store listing for a SKU. The SKU goes through the catalog lookup in SkuProduct, and the title
 * and description are kept as given.
 */
package app.library;

public class ProductDetails extends SkuProduct
{
    private final String title;
    private final String description;

    public ProductDetails(String sku, String title, String description)
    {
        super(sku);
        this.title = title;
        this.description = description;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }
}
