// Stand-in for the Amazon IAP library's Product: one catalogued product and its price text.
package com.amazon.device.iap.model;

public class Product {
    private final String sku;
    private final String price;

    public Product(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
