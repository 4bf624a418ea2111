/*
 * Connects the app's billing interface to the Amazon in-app purchasing service. initialize
 * registers an AmazonPurchaseObserver that holds a reference back to this object. It then requests
 * product data for every Feature SKU and the full purchase history. The observer's callbacks read
 * the two listener fields here to report initialization and purchase outcomes, and they write
 * BillingState, which isFeaturePurchased reads. A listener set after its callback has fired is
 * simply not notified, because each callback skips a null listener.
 */
package com.zenrilix.election.knockout.billing.amazon;

import android.app.Activity;
import android.content.Intent;

import com.amazon.device.iap.PurchasingService;
import com.zenrilix.election.knockout.billing.BillingInterface;
import com.zenrilix.election.knockout.billing.BillingState;
import com.zenrilix.election.knockout.billing.Feature;
import com.zenrilix.election.knockout.billing.OnFeaturePurchasedListener;
import com.zenrilix.election.knockout.billing.OnInitializationCompleteListener;

import java.util.TreeSet;

public class AmazonBilling implements BillingInterface {
    /**
     * Package-private so AmazonPurchaseObserver can read it directly; onDestroy nulls both
     * listeners, after which observer callbacks notify nobody.
     */
    OnInitializationCompleteListener initializationListener;
    OnFeaturePurchasedListener purchaseListener;

    @Override
    public void initialize(Activity activity) {
        PurchasingService.registerListener(activity, new AmazonPurchaseObserver(activity, this));

        // A sorted set collapses any SKU shared by several features into a single request entry.
        TreeSet<String> skus = new TreeSet<>();
        for (Feature feature : Feature.values()) {
            skus.add(feature.getSku());
        }
        PurchasingService.getProductData(skus);
        // Passing true asks for the purchase history from the start; the observer requests further
        // pages with false.
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public boolean isFeaturePurchased (Feature feature) {
        return BillingState.isFeaturePurchased(feature);
    }

    @Override
    public void onDestroy() {
        this.initializationListener = null;
        this.purchaseListener = null;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void purchaseFeature(Feature feature) {
        // The outcome arrives later in AmazonPurchaseObserver.onPurchaseResponse, not as a return
        // value.
        PurchasingService.purchase(feature.getSku());
    }

    @Override
    public void setOnInitializationCompleteListener(OnInitializationCompleteListener listener) {
        this.initializationListener = listener;
    }

    @Override
    public void setOnPurchaseFeatureListener(OnFeaturePurchasedListener listener) {
        this.purchaseListener = listener;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Amazon results come through the observer, so activity results are never claimed here.
        return false;
    }
}
