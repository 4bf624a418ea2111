/*
 * Lists the purchase outcomes, including the case where the user already owns the item.
 */
package com.zenrilix.election.knockout.billing;

public enum PurchaseResult {
    SUCCESS,
    FAILURE,
    ALREADY_OWNED,
    USER_CANCELLED
}
