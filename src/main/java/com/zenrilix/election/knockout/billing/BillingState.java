/*
 * Keeps purchase flags and cached store prices in the default shared preferences, using static
 * methods only. initialize must run first: it opens the preferences and builds, for each Feature,
 * the reversed hex form of its SKU as the key of its purchased flag. Price, micros and currency
 * are stored under the plain SKU plus a suffix. Every write goes through apply, so it completes
 * asynchronously.
 */
package com.zenrilix.election.knockout.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AndroidRuntimeException;

import com.zenrilix.election.knockout.PlatformManager;

import java.util.HashMap;

public class BillingState {
    private static SharedPreferences prefs;
    /**
     * This maps each Feature to the preference key of its purchased flag; initialize fills it, so
     * a lookup made earlier yields null.
     */
    private static HashMap<Feature, String> keysByFeature = new HashMap<>();
    private static String defaultPrice = "";
    private static long defaultPriceMicros = 0;
    private static String defaultCurrency = "USD";

    private static String encryptKey(String key) {
        try {
            return SimpleObfuscation.encrypt(key);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure while converting a key becomes an unchecked exception, so initialize
            // stops instead of storing a missing key.
            throw new AndroidRuntimeException("Could not encrypt preference key");
        }
    }

    public static String getFeatureCurrency(Feature feature)
    {
        return prefs.getString(feature.getSku() + "_currency", defaultCurrency);
    }

    public static String getFeaturePrice(Feature feature)
    {
        String price = prefs.getString(feature.getSku() + "_price", defaultPrice);
        // A missing price and a stored price equal to defaultPrice both map to the string
        // PlatformManager returns for "unknown".
        return price.equals(defaultPrice) ? PlatformManager.getStringFromManager("unknown") : price;
    }

    public static long getFeaturePriceMicros(Feature feature)
    {
        return prefs.getLong(feature.getSku() + "_price_amount_micros", defaultPriceMicros);
    }

    public static void initialize(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        defaultPrice = "";

        for (Feature feature : Feature.values()) {
            // For example, a SKU beginning "com" becomes hex "636F6D…", and the whole string is
            // then reversed, so the key ends in "D6F636".
            keysByFeature.put(feature, encryptKey(feature.getSku()));
        }
    }

    public static boolean isFeaturePurchased(Feature feature) {
        // initialize puts every Feature value into the map, so the key lookup here only comes back
        // null if initialize has not run.
        return prefs.getBoolean(keysByFeature.get(feature), false);
    }

    public static boolean isInitialized() {
        // The "init" flag is separate from initialize(): it only reports whether setInitialized
        // has ever been called.
        return prefs.getBoolean("init", false);
    }

    public static void setFeatureCurrency(Feature feature, String currencyStr)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(feature.getSku() + "_currency", currencyStr);
        editor.apply();
    }

    public static void setFeaturePrice(Feature feature, String priceStr)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(feature.getSku() + "_price", priceStr);
        editor.apply();
    }

    public static void setFeaturePriceMicros(Feature feature, long priceMicros)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(feature.getSku() + "_price_amount_micros", priceMicros);
        editor.apply();
    }

    public static void setFeaturePurchased(Feature feature, boolean purchased) {
        SharedPreferences.Editor editor = prefs.edit();

        if (purchased) {
            editor.putBoolean(keysByFeature.get(feature), true);
        } else {
            // An unpurchased feature has its key removed rather than set to false;
            // isFeaturePurchased returns false either way.
            editor.remove(keysByFeature.get(feature));
        }

        editor.apply();
    }

    public static void setInitialized() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("init", true);
        editor.apply();
    }
}
