/*
 * Implements the app's billing interface on the Google Play Billing client, with server-side
 * verification through a Firebase callable function. initialize builds the client and connects,
 * then queries details for every Feature SKU, caches them with their prices in BillingState, and
 * then queries owned purchases. Restored purchases and new ones from onPurchasesUpdated both pass
 * through handlePurchase: a local signature check, then the verifyPurchase function, then
 * processPurchase, which notifies the listener, tracks revenue with Adjust and consumes or
 * acknowledges. Initialization is reported once owned purchases are processed and no remote
 * verification is outstanding, and the initializing flag blocks purchases and re-entry until then.
 */
package com.zenrilix.election.knockout.billing.google_v3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zenrilix.election.knockout.AnalyticsManager;
import com.zenrilix.election.knockout.RemoteConfigManager;
import com.zenrilix.election.knockout.billing.BillingInterface;
import com.zenrilix.election.knockout.billing.BillingState;
import com.zenrilix.election.knockout.billing.Feature;
import com.zenrilix.election.knockout.billing.OnFeaturePurchasedListener;
import com.zenrilix.election.knockout.billing.OnInitializationCompleteListener;
import com.zenrilix.election.knockout.billing.PurchaseResult;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleBillingV3 implements BillingInterface, PurchasesUpdatedListener {
    /**
     * Base64 key passed to Security.verifyPurchase for every signature check.
     */
    private String publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    private Activity activity;
    private BillingClient billingClient;
    /**
     * Set by a successful setup callback and cleared on disconnect; whenConnected reconnects while
     * it is false.
     */
    private boolean connected;
    private OnInitializationCompleteListener initializationListener;
    private OnFeaturePurchasedListener purchaseListener;
    /**
     * Filled by onSkuDetailsResponse; launchPurchaseFlow needs an entry, so a Feature whose
     * details never arrived fails at once.
     */
    private HashMap<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Set when a billing flow launches and cleared by onResume.
     */
    private boolean purchaseInProgress = false;
    /**
     * True from initialize until success or failure is reported; initialize ignores calls while it
     * is set, and purchaseFeature fails fast.
     */
    private boolean initializing = false;

    // Purchases that have been sent to server for validation, but not yet processed
    private List<Purchase> pendingVerifications = new ArrayList<>();

    /**
     * Active between onResume and onPause; any broadcast triggers a full queryPurchases, handled
     * like a restore.
     */
    private BroadcastReceiver purchaseUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            queryPurchases();
        }
    };

    private SkuDetailsResponseListener skuDetailsListener = (result, details) -> {
        onSkuDetailsResponse(result, details);
    };

    /**
     * Runs the action immediately when connected; otherwise it connects first and runs onConnected
     * or onFailed from the setup callback.
     */
    private void whenConnected(Runnable onConnected, Runnable onFailed) {
        if (this.connected) {
            onConnected.run();
        } else {
            startConnection(onConnected, onFailed);
        }
    }

    /**
     * A PURCHASED purchase is verified only while a purchase listener is set. Pending purchases,
     * and every purchase when no listener is set, are processed as unverified, so they are neither
     * granted, consumed nor acknowledged.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && this.purchaseListener != null) {
            // Verify the signature
            if (!verifySignature(purchase.getOriginalJson(), purchase.getSignature())) {
                // A bad signature skips the server round trip.
                processPurchase(false, purchase);
                return;
            }

            // The verdict comes back asynchronously through processPurchase; the boolean result is
            // not used.
            verifyPurchaseRemotely(purchase);
        }
        else {
            processPurchase(false, purchase);
        }
    }

    /**
     * Second initialization step, run from the connection callback; a successful response
     * continues in onSkuDetailsResponse.
     */
    private void querySkuDetails() {
        List<String> skuList = new ArrayList<>();
        for (Feature feature : Feature.values()) {
            skuList.add(feature.getSku());
        }
        if (billingClient != null) {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build(), skuDetailsListener);
        }
        else {
            // Without a client the sequence ends with false, as in notifyInitializationFailed.
            initializing = false;
            if (this.initializationListener != null) {
                this.initializationListener.onInitializationComplete(false);
            }
        }
    }

    private void notifyInitializationFailed() {
        initializing = false;
        if (this.initializationListener != null) {
            this.initializationListener.onInitializationComplete(false);
        }
    }

    private void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            for (SkuDetails details : skuDetailsList) {
                // Details are cached for launchPurchaseFlow; micros and currency code later drive
                // trackPurchaseRevenue.
                skuDetailsMap.put(details.getSku(), details);
                Feature feature = Feature.getFeature(details.getSku());
                BillingState.setFeaturePrice(feature, details.getPrice());
                BillingState.setFeaturePriceMicros(feature, details.getPriceAmountMicros());
                BillingState.setFeatureCurrency(feature, details.getPriceCurrencyCode());
            }
            // Third step. A non-OK response ends initialization with false instead.
            queryPurchases();
        }
        else {
            initializing = false;
            if (this.initializationListener != null) {
                this.initializationListener.onInitializationComplete(false);
            }
        }
    }

    private void launchPurchaseFlow(Feature feature) {
        SkuDetails details = skuDetailsMap.get(feature.getSku());
        if (details != null && billingClient != null) {
            purchaseInProgress = true;
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(details).build();
            // The purchase result is delivered to onPurchasesUpdated, not returned here.
            billingClient.launchBillingFlow(activity, billingFlowParams);
        }
        else {
            // Missing cached details or a missing client yields an immediate FAILURE.
            if (this.purchaseListener != null) {
                this.purchaseListener.onFeaturePurchased(feature, PurchaseResult.FAILURE);
            }
        }
    }

    private void notifyPurchaseFailed(Feature feature) {
        if (this.purchaseListener != null) {
            this.purchaseListener.onFeaturePurchased(feature, PurchaseResult.FAILURE);
        }
    }

    private void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        // Parse the purchases to see what the user has purchased
        for (Purchase purchase : purchases) {
            handlePurchase(purchase);
        }
        // With no purchases nothing remains to wait for, so initialization succeeds here;
        // otherwise processPurchase reports it. Clearing initializing first means the listener
        // hears true at most once per initialization.
        if (purchases.size() == 0 && initializing) {
            initializing = false;
            if (this.initializationListener != null) {
                this.initializationListener.onInitializationComplete(true);
            }
        }
    }

    private void processPurchase(boolean verified, Purchase purchase) {
        // The first SKU of the purchase selects the Feature.
        Feature feature = Feature.getFeature(purchase.getSkus().get(0));
        if (verified) {
            // Purchase successful
            if (this.purchaseListener != null) {
                // With a listener, only the listener learns of the success; without one, the flag
                // is stored directly.
                this.purchaseListener.onFeaturePurchased(feature, PurchaseResult.SUCCESS);
            } else {
                BillingState.setFeaturePurchased(feature, true);
            }
            trackPurchaseRevenue(purchase);

            // Consumables are consumed so they can be bought again; other features are
            // acknowledged once. Both responses are ignored.
            if (feature.isConsumable()) {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                ConsumeResponseListener listener = (billingResult, s) -> {
                };
                billingClient.consumeAsync(consumeParams, listener);
            } else if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult -> {
                };
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        }
        else {
            // Purchase failed
            if (this.purchaseListener != null) {
                this.purchaseListener.onFeaturePurchased(feature, PurchaseResult.FAILURE);
            }
        }
        // Ends initialization after a purchase processed while no verification is outstanding.
        // Example: two restored purchases both sent to verification; after the first reply one is
        // still pending, so only the second reply reports true.
        if (initializing && this.pendingVerifications.isEmpty()) {
            initializing = false;
            if (this.initializationListener != null) {
                this.initializationListener.onInitializationComplete(true);
            }
        }
    }

    /**
     * Restores in-app purchases; results go to onQueryPurchasesResponse.
     */
    private void queryPurchases() {
        if (billingClient != null) {
            PurchasesResponseListener listener = (billingResult, purchaseList) -> onQueryPurchasesResponse(billingResult, purchaseList);
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, listener);
        }
    }

    /**
     * Send details of a purchase to Adjust.
     * @param purchase The purchase to track.
     */
    private void trackPurchaseRevenue(Purchase purchase) {
        final Feature feature = Feature.getFeature(purchase.getSkus().get(0));
        if (feature == null) {
            return;
        }

        // Revenue comes from cached price micros, not the purchase. Example: 1990000 micros times
        // 1e-6 gives 1.99 in the stored currency code.
        double revenue = BillingState.getFeaturePriceMicros(feature) * 1e-6f;
        String purchaseCurrency = BillingState.getFeatureCurrency(feature);
        AdjustEvent adjEvent = new AdjustEvent("inapp_purchase");
        adjEvent.setRevenue(revenue, purchaseCurrency);
        adjEvent.setOrderId(purchase.getOrderId());
        Adjust.trackEvent(adjEvent);
    }

    /**
     * A disconnect only clears connected, and the next whenConnected reconnects. A failed setup
     * leaves connected unchanged, and both callbacks may be null.
     */
    private void startConnection(Runnable onConnected, Runnable onFailed) {
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                connected = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connected = true;
                    if (onConnected != null) {
                        onConnected.run();
                    }
                } else {
                    if (onFailed != null) {
                        onFailed.run();
                    }
                }
            }
        });
    }

    /**
     * Sends the SKU, token and package name to the verifyPurchase function. The purchase is listed
     * as pending before the call, so processPurchase cannot end initialization while its reply is
     * outstanding.
     */
    private boolean verifyPurchaseRemotely(Purchase purchase) {
        final Feature feature = Feature.getFeature(purchase.getSkus().get(0));
        if (feature == null) {
            return false;
        }

        FirebaseFunctions functions = FirebaseFunctions.getInstance();
        Map<String, Object> data = new HashMap<>();
        data.put("sku_id", purchase.getSkus().get(0));
        data.put("purchase_token", purchase.getPurchaseToken());
        data.put("package_name", "com.zenrilix.election.knockout");
        pendingVerifications.add(purchase);
        functions.getHttpsCallable("verifyPurchase")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        AnalyticsManager.sendEvent("store_action", "purchase_validation",
                                task.isSuccessful() ? "purchase_validation_success" : "purchase_validation_failure", "");
                        // Removal precedes processPurchase so its empty check counts this purchase
                        // as done.
                        pendingVerifications.remove(purchase);
                        // When enforcement is off, the purchase is granted even if the call
                        // failed; the analytics event records the outcome either way.
                        if (RemoteConfigManager.isIapVerificationEnforced()) {
                            processPurchase(task.isSuccessful(), purchase);
                        } else {
                            processPurchase(true, purchase);
                        }
                        return null;
                    }
                });
        return true;
    }

    /**
     * An IOException from Security.verifyPurchase is logged and counts as invalid.
     */
    private boolean verifySignature(String signedData, String signature) {
        if (publicKey.contains("CONSTRUCT_YOUR")) throw new RuntimeException("Please update your app's public key at: BASE_64_ENCODED_PUBLIC_KEY");

        boolean isValid = false;
        try {
            isValid = Security.verifyPurchase(publicKey, signedData, signature);
        } catch (IOException e) {
            Log.e("IAP", "Got an exception trying to validate a purchase: " + e);
        }
        return isValid;
    }

    /**
     * When the result carries purchases, the first purchase's SKU names the feature, and
     * ITEM_ALREADY_OWNED maps to ALREADY_OWNED while other codes map to FAILURE. With no
     * purchases, the given feature receives FAILURE.
     */
    public void featureUpdatedCheck(Feature feature, BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if(purchases != null && purchases.size() > 0) {
            Feature feature1 = Feature.getFeature(purchases.get(0).getSkus().get(0));
            if (this.purchaseListener != null) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    this.purchaseListener.onFeaturePurchased(feature1, PurchaseResult.ALREADY_OWNED);
                }
                else {
                    this.purchaseListener.onFeaturePurchased(feature1, PurchaseResult.FAILURE);
                }
            }
        }
        else {
            if (this.purchaseListener != null) {
                this.purchaseListener.onFeaturePurchased(feature, PurchaseResult.FAILURE);
            }
        }
    }

    @Override
    public void initialize(Activity activity) {
        // A repeat call mid-initialization is ignored; a call after an earlier one finished tears
        // down the old client first.
        if (initializing) {
            return;
        }
        if (this.billingClient != null) {
            // Already initialized
            onDestroy();
        }

        initializing = true;
        this.activity = activity;
        // This object receives purchase updates; the Billing library requires pending purchases to
        // be enabled before build.
        this.billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // A connection leads to querySkuDetails; a setup failure reports false.
        startConnection(
                () -> querySkuDetails(),
                () -> notifyInitializationFailed());
    }

    @Override
    public boolean isFeaturePurchased(Feature feature) {
        return BillingState.isFeaturePurchased(feature);
    }

    @Override
    public void onDestroy() {
        // The connection is ended and the client dropped only when the client reports ready.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
        initializing = false;
        activity = null;
    }

    @Override
    public void onPause() {
        if (activity != null) {
            // Pairs with the registration in onResume.
            activity.unregisterReceiver(purchaseUpdateReceiver);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // An OK result with purchases treats each one as a new purchase.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Handle an error caused by a user cancelling the purchase flow.
                if (this.purchaseListener != null) {
                    // Cancellation carries no feature, and it returns only when a listener exists;
                    // otherwise it falls through to the failure reporting below.
                    this.purchaseListener.onFeaturePurchased(null, PurchaseResult.USER_CANCELLED);
                    return;
                }
            }
            // Handle an error caused by any other error
            featureUpdatedCheck(Feature.PREMIUM_PRODUCT_OLD, billingResult, purchases);
            featureUpdatedCheck(Feature.PREMIUM_PRODUCT_NEW, billingResult, purchases);
            featureUpdatedCheck(Feature.DLC_DICTATORS_PRODUCT, billingResult, purchases);
        }
    }

    @Override
    public void onResume() {
        if (purchaseInProgress) {
            purchaseInProgress = false;
        }

        if (activity != null) {
            // Listens for the Play Store purchases-updated broadcast while in the foreground.
            activity.registerReceiver(purchaseUpdateReceiver, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));
        }
    }

    @Override
    public void purchaseFeature(Feature feature) {
        // purchaseListener must be set before purchasing, since this path calls it without a null
        // check.
        if (initializing) {
            purchaseListener.onFeaturePurchased(feature, PurchaseResult.FAILURE);
            return;
        }

        // Launches the flow once connected, or reports FAILURE if connecting fails.
        whenConnected(
                () -> launchPurchaseFlow(feature),
                () -> notifyPurchaseFailed(feature));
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
        // Purchase results arrive through onPurchasesUpdated, so activity results are never
        // claimed.
        return false;
    }
}
