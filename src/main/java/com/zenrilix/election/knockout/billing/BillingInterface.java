/*
 * Gives in-app purchases a contract that does not depend on the store. The activity forwards its
 * lifecycle and activity results, callers buy or check Feature items, and listeners receive the
 * initialization and purchase outcomes.
 */
package com.zenrilix.election.knockout.billing;

import android.app.Activity;
import android.content.Intent;

public interface BillingInterface {
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    boolean isFeaturePurchased(Feature feature);

    void initialize(Activity activity);

    void onDestroy();

    void onPause();

    void onResume();

    void purchaseFeature(Feature feature);

    void setOnInitializationCompleteListener(OnInitializationCompleteListener listener);

    void setOnPurchaseFeatureListener(OnFeaturePurchasedListener listener);
}
