/*
 * Holds an array of Redemption values and exposes the first one, or null when the array is null or
 * empty.
 */
package app.model;

import com.dorlero.farfaria.data.json.Redemption;

public class PromoCodeList {
    private Redemption[] promo_codes;

    public Redemption getFirstPromoCode() {
        if (promo_codes != null && promo_codes.length > 0) {
            return promo_codes[0];
        }

        return null;
    }
}
