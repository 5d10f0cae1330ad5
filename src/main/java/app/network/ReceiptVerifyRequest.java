/*
 * Sends a store purchase to the server for verification with a form-encoded POST. The runtime type
 * of the SkuProduct chooses both the endpoint and the key prefix of the form fields:
 * android_receipts for ProductDetails and amazon_receipts for PurchaseRecord. The auth token goes
 * in the query string, and the receipt details go in the body.
 */
package app.network;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

import app.library.ProductDetails;
import app.library.PurchaseRecord;
import app.library.SkuProduct;
import app.model.ReceiptVerifyResponse;

public class ReceiptVerifyRequest extends GsonRequest<ReceiptVerifyResponse> {
    private final String device;
    private final String userId;
    private final String sku;
    private final SkuProduct receipt;

    /**
     * Picks the verification path from the concrete receipt type; any other type yields null.
     */
    private static String receiptEndpoint(SkuProduct receipt) {
        if (receipt instanceof ProductDetails) {
            return "android_receipts/verify.json";
        } else if (receipt instanceof PurchaseRecord) {
            return "amazon_receipts/verify.json";
        } else {
            return null;
        }
    }

    public ReceiptVerifyRequest(String userId, String authToken, String device, SkuProduct receipt, Response.Listener<ReceiptVerifyResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, ApiRequest.getBaseUri().buildUpon()
                .appendEncodedPath(receiptEndpoint(receipt))
                .appendQueryParameter("auth_token", authToken)
                .toString(),
                ReceiptVerifyResponse.class, null, listener, errorListener);
        this.userId = userId;
        this.device = device;
        this.receipt = receipt;
        // The SKU is read once here, so getParams sends the value that held at construction.
        this.sku = receipt.getProduct().getSku();
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        String prefix = "";
        // Any receipt that is not a PurchaseRecord gets the android prefix.
        if (receipt instanceof PurchaseRecord) { prefix = "[amazon_receipt]"; }
        else { prefix = "[android_receipt]"; }
        params.put(prefix + "[device]", device);
        params.put(prefix + "[user_id]", userId);
        params.put(prefix + "[sku]", sku);
        // The local variables shadow the field with a narrowed type. Each branch adds only the
        // fields of its own store, taken from the getters shown.
        if (receipt instanceof ProductDetails) {
            ProductDetails receipt = (ProductDetails) this.receipt;
            params.put(prefix + "[data]", receipt.getTitle());
            params.put(prefix + "[signature]", receipt.getDescription());
        }
        if (receipt instanceof PurchaseRecord) {
            PurchaseRecord receipt = (PurchaseRecord) this.receipt;
            params.put(prefix + "[receipt_id]", receipt.getToken());
            params.put(prefix + "[purchase_time]", receipt.getDate().toString());
            params.put(prefix + "[user_data]", receipt.getUserData().toJSON().toString());
        }
        return params;
    }
}
