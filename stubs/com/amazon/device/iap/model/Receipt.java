// Stand-in for the Amazon IAP library's Receipt: a purchase a test recorded.
package com.amazon.device.iap.model;

public class Receipt {
    private final String receiptId;
    private final String sku;
    private final ProductType productType;

    public Receipt(String receiptId, String sku, ProductType productType) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    // No purchase is ever cancelled in the stand-in store.
    public boolean isCanceled() {
        return false;
    }
}
