/*
 * Callback through which a billing backend reports the feature and the result of a purchase
 * attempt.
 */
package com.zenrilix.election.knockout.billing;

public interface OnFeaturePurchasedListener {

    public void onFeaturePurchased(Feature feature, PurchaseResult result);
}
