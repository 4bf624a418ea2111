/*
 * Callback that receives whether billing initialization succeeded.
 */
package com.zenrilix.election.knockout.billing;

public interface OnInitializationCompleteListener {
    public void onInitializationComplete(boolean wasSuccessful);
}
