/*
 * Redeems a promo code with a GET to admin/promo_codes/<id>/redeem.json and decodes the reply as a
 * PromoCodeList. appendPath encodes the id as a single segment, so an id such as "a b" becomes
 * "a%20b".
 */
package app.network;

import com.android.volley.Response;

import app.model.PromoCodeList;

public class PromoCodeRedeemRequest extends GsonRequest<PromoCodeList> {
    public PromoCodeRedeemRequest(String promoCodeId, Response.Listener<PromoCodeList> listener, Response.ErrorListener errorListener) {
        super(Method.GET,
                ApiRequest.getBaseUri().buildUpon()
                        .appendEncodedPath("admin/promo_codes")
                        .appendPath(promoCodeId)
                        .appendPath("redeem.json")
                        .toString(),
                PromoCodeList.class, null, listener, errorListener);
    }
}
