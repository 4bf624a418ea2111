// Stand-in for the Amazon IAP library's PurchasingService: the store is never reachable, so it answers
// from a catalogue and recorded purchases that only a test fills. Responses run on the calling thread.
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PurchasingService {
    private static final Map<String, Product> catalogue = new LinkedHashMap<>();
    // Recorded purchases by receipt id.
    private static final Map<String, Receipt> purchases = new LinkedHashMap<>();
    private static final Set<String> fulfilledReceipts = new HashSet<>();
    private static int receiptCount;
    private static PurchasingListener listener;

    /** Test hook: puts a product with its price text into the store's catalogue. */
    public static void addTestProduct(String sku, String price) {
        catalogue.put(sku, new Product(sku, price));
    }

    /** Test hook: records a purchase of sku as if the user had paid; returns its receipt id. */
    public static String recordTestPurchase(String sku, ProductType productType) {
        receiptCount++;
        String receiptId = "test-receipt-" + receiptCount;
        purchases.put(receiptId, new Receipt(receiptId, sku, productType));
        return receiptId;
    }

    /** Test hook: whether the app has reported the receipt FULFILLED. */
    public static boolean isTestFulfilled(String receiptId) {
        return fulfilledReceipts.contains(receiptId);
    }

    /** Test hook: empties the catalogue, the recorded purchases and fulfilments, and drops the listener. */
    public static void resetTestStore() {
        catalogue.clear();
        purchases.clear();
        fulfilledReceipts.clear();
        receiptCount = 0;
        listener = null;
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void getProductData(Set<String> skus) {
        Map<String, Product> found = new LinkedHashMap<>();
        for (String sku : skus) {
            Product product = catalogue.get(sku);
            if (product != null) {
                found.put(sku, product);
            }
        }
        if (listener != null) {
            listener.onProductDataResponse(
                    new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, found));
        }
    }

    // All recorded purchases come in one page, whether or not reset is asked for.
    public static void getPurchaseUpdates(boolean reset) {
        if (listener != null) {
            listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                    PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<>(purchases.values()), false));
        }
    }

    // Nobody can pay here: the purchase fails unless a test recorded a purchase of the sku.
    public static void purchase(String sku) {
        Receipt paid = null;
        for (Receipt receipt : purchases.values()) {
            if (receipt.getSku().equals(sku)) {
                paid = receipt;
                break;
            }
        }
        if (listener != null) {
            if (paid != null) {
                listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, paid));
            } else {
                listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null));
            }
        }
    }

    // A fulfilled consumable is used up, so its recorded purchase goes away.
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        Receipt receipt = purchases.get(receiptId);
        if (receipt == null || result != FulfillmentResult.FULFILLED) {
            return;
        }
        fulfilledReceipts.add(receiptId);
        if (receipt.getProductType() == ProductType.CONSUMABLE) {
            purchases.remove(receiptId);
        }
    }
}
