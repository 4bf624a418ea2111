/*
 * Lists every purchasable item with its store SKU and whether it is consumable or free, and finds
 * an item from a SKU string. The influence packs, the starter and intermediate packs and the
 * flash-sale packs are consumable. The two premium entries and the dictators DLC are not
 * consumable, and no entry is marked free. BillingState keys its prices and purchase flags on
 * these SKUs.
 */
package com.zenrilix.election.knockout.billing;

public enum Feature
{
    PREMIUM_PRODUCT_OLD             ("com.zenrilix.election.knockout.premium", false, false),
    SMALL_INFLUENCE_PRODUCT         ("com.zenrilix.election.knockout.small_currency_add", true, false),
    COMPACT_INFLUENCE_PRODUCT       ("com.zenrilix.election.knockout.compact_currency_add", true, false),
    MEDIUM_INFLUENCE_PRODUCT        ("com.zenrilix.election.knockout.medium_currency_add", true, false),
    LARGE_INFLUENCE_PRODUCT         ("com.zenrilix.election.knockout.large_currency_add", true, false),
    HUGE_INFLUENCE_PRODUCT          ("com.zenrilix.election.knockout.huge_currency_add", true, false),
    MASSIVE_INFLUENCE_PRODUCT       ("com.zenrilix.election.knockout.massive_currency_add", true, false),

    BEGINNER_PACK_PRODUCT           ("com.zenrilix.election.knockout.starter_pack", true, false),
    INTERMEDIATE_PACK_PRODUCT       ("com.zenrilix.election.knockout.intermediate_pack", true, false),

    FLASH_SALE_PACK_SM_PRODUCT      ("com.zenrilix.election.knockout.flash_sale_sm", true, false),
    FLASH_SALE_PACK_MED_PRODUCT     ("com.zenrilix.election.knockout.flash_sale_med", true, false),
    FLASH_SALE_PACK_LG_PRODUCT      ("com.zenrilix.election.knockout.flash_sale_lg", true, false),

    PREMIUM_PRODUCT_NEW             ("com.zenrilix.election.knockout.vip", false, false),
    DLC_DICTATORS_PRODUCT           ("com.zenrilix.election.knockout.dlc_dictators", false, false)
    ;

    private final String sku;
    private final boolean consumable;
    private final boolean free;

    private Feature(String sku, boolean consumable, boolean free)
    {
        this.sku        = sku;
        this.consumable = consumable;
        this.free       = free;
    }

    /**
     * A null argument returns false instead of throwing.
     */
    public boolean equalsSku(String otherSku)
    {
        return (otherSku != null && sku.equals(otherSku));
    }

    public String getSku()
    {
        return sku;
    }

    public boolean isConsumable()
    {
        return consumable;
    }

    public boolean isFree()
    {
        return free;
    }

    /**
     * The lookup scans every value in turn; a null SKU, or one matching no entry, returns null, so
     * callers must check the result.
     */
    public static Feature getFeature(String sku)
    {
        for (Feature feature : values())
        {
            if (feature.getSku().equals(sku))
            {
                return feature;
            }
        }

        return null;
    }
}
