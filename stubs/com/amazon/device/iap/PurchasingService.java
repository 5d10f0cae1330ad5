// Stands in for the Amazon Appstore IAP SDK (com.amazon.device.iap): only the members the app calls.
// It answers "unpaid": the app's products are listed with prices, the user owns nothing, and every
// purchase fails unless a test has called allowPurchases(true).
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import app.library.ProductCatalog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
    private static final Product[] PRODUCTS = {
            new Product(ProductCatalog.MONTHLY.getSku(), ProductType.SUBSCRIPTION, "Monthly subscription", "Every story, renewed monthly", "$4.99"),
            new Product(ProductCatalog.YEARLY.getSku(), ProductType.SUBSCRIPTION, "Yearly subscription", "Every story, renewed yearly", "$49.99"),
            new Product(ProductCatalog.LIFETIME.getSku(), ProductType.ENTITLED, "Lifetime access", "Every story, for good", "$74.99"),
            new Product(ProductCatalog.getTrialProduct().getSku(), ProductType.CONSUMABLE, "Reading pass", "Every story for 24 hours", "$0.99"),
    };
    private static final UserData USER = new UserData("stand-in-user", "US");

    private static PurchasingListener listener;
    private static boolean purchasesAllowed = false;
    /** Receipts of the sales a test allowed; a fulfilled consumable is used up and leaves the list. */
    private static final List<Receipt> receipts = new ArrayList<>();

    private PurchasingService() {
    }

    /** For tests only: true lets purchase() sell, false (the default) makes every purchase fail. */
    public static void allowPurchases(boolean allowed) {
        purchasesAllowed = allowed;
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /** The stand-in sends every receipt in one page, so reset makes no difference. */
    public static void getPurchaseUpdates(boolean reset) {
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<>(receipts), USER, false);
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseUpdatesResponse(response);
            }
        });
    }

    public static void getProductData(Set<String> skus) {
        Map<String, Product> productData = new HashMap<>();
        Set<String> unavailableSkus = new HashSet<>();
        for (String sku : skus) {
            Product product = findProduct(sku);
            if (product != null) {
                productData.put(sku, product);
            } else {
                unavailableSkus.add(sku);
            }
        }
        final ProductDataResponse response = new ProductDataResponse(
                ProductDataResponse.RequestStatus.SUCCESSFUL, productData, unavailableSkus);
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onProductDataResponse(response);
            }
        });
    }

    public static void purchase(String sku) {
        Product product = findProduct(sku);
        final PurchaseResponse response;
        if (purchasesAllowed && product != null) {
            Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku, product.getProductType(), new Date(), null);
            receipts.add(receipt);
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt, USER);
        } else {
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null, USER);
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResponse(response);
            }
        });
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        for (Receipt receipt : receipts) {
            if (receipt.getReceiptId().equals(receiptId) && receipt.getProductType() == ProductType.CONSUMABLE) {
                receipts.remove(receipt);
                return;
            }
        }
    }

    private static Product findProduct(String sku) {
        for (Product product : PRODUCTS) {
            if (product.getSku().equals(sku)) {
                return product;
            }
        }
        return null;
    }

    private static void deliver(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
