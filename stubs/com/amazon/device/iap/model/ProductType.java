// Stand-in for the Amazon IAP library's ProductType (only the kinds the game sells).
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE,
    ENTITLED
}
