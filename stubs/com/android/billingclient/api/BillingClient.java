// Stand-in for the Play Billing library's BillingClient: the store is never reachable, so it answers
// from a catalogue and recorded purchases that only a test fills. Callbacks run on the calling thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }

    // Play Billing's code for a token that matches no owned purchase.
    private static final int ITEM_NOT_OWNED = 8;

    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static int purchaseCount;

    /** Test hook: puts a product with its price into the store's catalogue. */
    public static void addTestProduct(String sku, String price, long priceAmountMicros, String currencyCode) {
        catalogue.put(sku, new SkuDetails(sku, price, priceAmountMicros, currencyCode));
    }

    /** Test hook: records a (not yet acknowledged) purchase of sku, as if the user had paid. */
    public static void recordTestPurchase(String sku) {
        purchaseCount++;
        purchases.add(new Purchase(sku, "test-token-" + purchaseCount, "test-order-" + purchaseCount));
    }

    /** Test hook: empties the catalogue and the recorded purchases. */
    public static void resetTestStore() {
        catalogue.clear();
        purchases.clear();
        purchaseCount = 0;
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            SkuDetails details = catalogue.get(sku);
            if (details != null) {
                found.add(details);
            }
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK),
                new ArrayList<>(purchases));
    }

    // Nobody can pay here: the flow ends as cancelled unless a test recorded a purchase of the sku.
    public void launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        for (Purchase purchase : purchases) {
            if (purchase.getSkus().contains(sku)) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                        new ArrayList<>(Collections.singletonList(purchase)));
                return;
            }
        }
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        int code = ITEM_NOT_OWNED;
        Iterator<Purchase> it = purchases.iterator();
        while (it.hasNext()) {
            if (it.next().getPurchaseToken().equals(params.purchaseToken)) {
                it.remove();
                code = BillingResponseCode.OK;
                break;
            }
        }
        responseListener.onConsumeResponse(new BillingResult(code), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener responseListener) {
        int code = ITEM_NOT_OWNED;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
                code = BillingResponseCode.OK;
                break;
            }
        }
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(code));
    }
}
