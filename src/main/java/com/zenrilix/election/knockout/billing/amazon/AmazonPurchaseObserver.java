/*
 * Receives Amazon purchasing callbacks and turns them into BillingState updates and calls on the
 * listeners held by the owning AmazonBilling. Initialization counts as complete only once both the
 * product data response and the last page of purchase updates have arrived. The four flags record
 * which of the two has arrived and whether each succeeded, and whichever arrives second reports
 * the combined result. Successful purchases and restored entitlements mark features owned,
 * consumable receipts from the history are passed on as fresh successes, and the service is told
 * each handled receipt was fulfilled.
 */
package com.zenrilix.election.knockout.billing.amazon;

import android.content.Context;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.zenrilix.election.knockout.IapManager;
import com.zenrilix.election.knockout.billing.BillingState;
import com.zenrilix.election.knockout.billing.Feature;
import com.zenrilix.election.knockout.billing.OnFeaturePurchasedListener;
import com.zenrilix.election.knockout.billing.OnInitializationCompleteListener;
import com.zenrilix.election.knockout.billing.PurchaseResult;

import java.util.Map;

public class AmazonPurchaseObserver implements PurchasingListener {
    private AmazonBilling billing;

    /**
     * Set only by the final page or by a failed request, so intermediate pages never trigger
     * completion.
     */
    private boolean purchaseUpdatesReceived = false;
    private boolean productDataReceived = false;
    private boolean purchaseUpdatesSucceeded = false;
    private boolean productDataSucceeded = false;

    public AmazonPurchaseObserver(Context context, AmazonBilling billing) {
        this.billing = billing;
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                final Map<String, Product> productData = response.getProductData();
                // Each returned product has its price stored under the Feature that
                // Feature.getFeature maps its SKU to.
                for (final String key : productData.keySet()) {
                    final Product product = productData.get(key);
                    BillingState.setFeaturePrice(Feature.getFeature(product.getSku()), product.getPrice());
                }
                this.productDataSucceeded = true;
                break;
            case FAILED:
            case NOT_SUPPORTED:
                this.productDataSucceeded = false;
                break;
        }
        this.productDataReceived = true;
        // Completion fires here only if purchase updates already finished; otherwise
        // onPurchaseUpdatesResponse reports it. Example: product data FAILED, updates SUCCESSFUL,
        // so the listener receives false.
        if (this.purchaseUpdatesReceived) {
            if (this.billing.initializationListener != null) {
                this.billing.initializationListener.onInitializationComplete(productDataSucceeded && purchaseUpdatesSucceeded);
            }
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        // The pending purchase from IapManager is the fallback when the response has no receipt; a
        // receipt's SKU overrides it.
        Feature feature = IapManager.sPendingPurchase;
        if (response != null && response.getReceipt() != null) {
            feature = Feature.getFeature(response.getReceipt().getSku());
        }

        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                // Only entitlements are stored as owned; consumables reach the listener without a
                // persisted flag.
                if (response.getReceipt().getProductType() == ProductType.ENTITLED) {
                    BillingState.setFeaturePurchased(feature, true);
                }
                if (this.billing.purchaseListener != null) {
                    this.billing.purchaseListener.onFeaturePurchased(feature, PurchaseResult.SUCCESS);
                }
                // Tells the service the receipt has been delivered; only successful purchases
                // reach this call.
                PurchasingService.notifyFulfillment(response.getReceipt().getReceiptId(), FulfillmentResult.FULFILLED);
                break;
            // Ownership is not written here; BillingState keeps whatever purchase updates
            // recorded.
            case ALREADY_PURCHASED:
                if (this.billing.purchaseListener != null) {
                    this.billing.purchaseListener.onFeaturePurchased(feature, PurchaseResult.ALREADY_OWNED);
                }
                break;
            case INVALID_SKU:
            case FAILED:
            case NOT_SUPPORTED:
                if (this.billing.purchaseListener != null) {
                    this.billing.purchaseListener.onFeaturePurchased(feature, PurchaseResult.FAILURE);
                }
                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            // Entitlements update the stored flag, and consumables become listener events.
            for (final Receipt receipt : response.getReceipts()) {
                Feature feature = Feature.getFeature(receipt.getSku());
                if (receipt.getProductType() == ProductType.ENTITLED) {
                    // A canceled entitlement clears the flag, so restoring history can revoke a
                    // feature.
                    BillingState.setFeaturePurchased(feature, !receipt.isCanceled());
                }
                else if (receipt.getProductType() == ProductType.CONSUMABLE
                        && this.billing.purchaseListener != null
                        && !receipt.isCanceled()) {
                    // With no listener set, a consumable receipt leaves no trace in BillingState.
                    this.billing.purchaseListener.onFeaturePurchased(feature, PurchaseResult.SUCCESS);
                }
                // Every receipt is marked fulfilled, whatever its type and whether or not it is
                // canceled.
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
            }
            if (response.hasMore()) {
                // Fetches the next page; completion waits for a page that reports no more.
                PurchasingService.getPurchaseUpdates(false);
            }
            else {
                this.purchaseUpdatesReceived = true;
                this.purchaseUpdatesSucceeded = true;
            }
        }
        else {
            // A failed page ends the sequence at once, even if earlier pages succeeded.
            this.purchaseUpdatesReceived = true;
            this.purchaseUpdatesSucceeded = false;
        }
        // Mirrors the check in onProductDataResponse, so whichever of the two responses arrives
        // second notifies.
        if (this.purchaseUpdatesReceived && this.productDataReceived) {
            if (this.billing.initializationListener != null) {
                this.billing.initializationListener.onInitializationComplete(productDataSucceeded && purchaseUpdatesSucceeded);
            }
        }
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {

    }
}
