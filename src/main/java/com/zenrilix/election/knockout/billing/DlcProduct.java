/*
 * Maps an integer code to a DLC product by ordinal: 0 gives none, 1 premium and 2 dictators, and
 * any code outside 0..2 also gives none.
 */
package com.zenrilix.election.knockout.billing;

public enum DlcProduct
{
    DLC_PRODUCT_NONE,
    DLC_PRODUCT_PREMIUM,
    DLC_PRODUCT_DICTATORS;

    private static final DlcProduct[] allProducts = values();

    public static DlcProduct fromInt(int code)
    {
        if (code >= 0 && code < DlcProduct.allProducts.length)
        {
            return allProducts[code];
        }
        else
        {
            return DLC_PRODUCT_NONE;
        }
    }
}
