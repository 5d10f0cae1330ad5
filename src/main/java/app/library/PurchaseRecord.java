/*
 * Record of one purchase. The SKU is resolved through the catalog lookup, and the token, purchase
 * date and the store's UserData are kept as given and exposed read-only.
 */
package app.library;

import com.amazon.device.iap.model.UserData;

import org.joda.time.DateTime;

public class PurchaseRecord extends SkuProduct
{
    private final DateTime date;
    private final String token;
    private final UserData userData;

    public PurchaseRecord(String sku, String token, DateTime date, UserData userData)
    {
        super(sku);
        this.token = token;
        this.date = date;
        this.userData = userData;
    }

    public DateTime getDate()
    {
        return date;
    }

    public String getToken()
    {
        return token;
    }

    public UserData getUserData()
    {
        return userData;
    }
}
