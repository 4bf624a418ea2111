/*
 * Exposes billing to the native game through static methods. Price getters read BillingState,
 * unlock checks read its stored purchase flags, and purchase or restore requests go to
 * AppActivity's billing interface on the UI thread. Results come back from AppActivity through
 * onProductPurchasedCallback and onPurchasesRestoredCallback, which post to the GL thread and pass
 * enum ordinals to the native methods. Requests are dropped without notice until the task-root
 * onCreate sets sActivity and sBillingInterface, and again after that instance's onDestroy clears
 * billing.
 */
package com.zenrilix.election.knockout;

import com.zenrilix.election.knockout.billing.BillingState;
import com.zenrilix.election.knockout.billing.DlcProduct;
import com.zenrilix.election.knockout.billing.Feature;
import com.zenrilix.election.knockout.billing.IapResponseState;

import org.cocos2dx.lib.Cocos2dxActivity;

public class IapManager {
  /**
   * The feature last requested; each purchaseFeature call replaces it. AppActivity falls back to
   * it when billing reports a purchase without a feature.
   */
  public static Feature sPendingPurchase;

  public static boolean canMakePurchases(String productIdentifier) {
    // Returns true for every identifier; the argument is not read.
    return true;
  }

  private static boolean isBillingReady() {
    return AppActivity.sActivity != null && AppActivity.sBillingInterface != null;
  }

  public static String getBeginnerPackProductPrice() {
    // Each price getter returns whatever string BillingState holds for its feature, without
    // checking whether billing is ready.
    return BillingState.getFeaturePrice(Feature.BEGINNER_PACK_PRODUCT);
  }

  public static String getCompactInfluenceProductPrice() {
    return BillingState.getFeaturePrice(Feature.COMPACT_INFLUENCE_PRODUCT);
  }

  public static String getDlcDictatorsProductPrice() {
    return BillingState.getFeaturePrice(Feature.DLC_DICTATORS_PRODUCT);
  }

  public static String getFlashSalePackLgProductPrice() {
    return BillingState.getFeaturePrice(Feature.FLASH_SALE_PACK_LG_PRODUCT);
  }

  public static String getFlashSalePackMedProductPrice() {
    return BillingState.getFeaturePrice(Feature.FLASH_SALE_PACK_MED_PRODUCT);
  }

  public static String getFlashSalePackSmProductPrice() {
    return BillingState.getFeaturePrice(Feature.FLASH_SALE_PACK_SM_PRODUCT);
  }

  public static String getHugeInfluenceProductPrice() {
    return BillingState.getFeaturePrice(Feature.HUGE_INFLUENCE_PRODUCT);
  }

  public static String getIntermediatePackProductPrice() {
    return BillingState.getFeaturePrice(Feature.INTERMEDIATE_PACK_PRODUCT);
  }

  public static String getLargeInfluenceProductPrice() {
    return BillingState.getFeaturePrice(Feature.LARGE_INFLUENCE_PRODUCT);
  }

  public static String getMassiveInfluenceProductPrice() {
    return BillingState.getFeaturePrice(Feature.MASSIVE_INFLUENCE_PRODUCT);
  }

  public static String getMediumInfluenceProductPrice() {
    return BillingState.getFeaturePrice(Feature.MEDIUM_INFLUENCE_PRODUCT);
  }

  public static String getPremiumProductNewPrice() {
    return BillingState.getFeaturePrice(Feature.PREMIUM_PRODUCT_NEW);
  }

  public static String getPremiumProductPrice() {
    // Reads the PREMIUM_PRODUCT_OLD price, the feature that purchasePremiumProductOld buys.
    return BillingState.getFeaturePrice(Feature.PREMIUM_PRODUCT_OLD);
  }

  public static String getSmallInfluenceProductPrice() {
    return BillingState.getFeaturePrice(Feature.SMALL_INFLUENCE_PRODUCT);
  }

  public static boolean isAPremiumProductUnlocked() {
    // Owning either premium product is enough.
    return isOldPremiumProductUnlocked() || isNewPremiumProductUnlocked();
  }

  public static boolean isDLCProductUnlocked(final int dlcProductInt) {
    boolean result = false;
    // Example: DLC_PRODUCT_DICTATORS is unlocked by the dictators pack or the old premium product,
    // but not by the new premium alone. Values that match no listed case return false.
    DlcProduct dlcProduct = DlcProduct.fromInt(dlcProductInt);
    switch (dlcProduct) {
    case DLC_PRODUCT_PREMIUM:
      result = isAPremiumProductUnlocked();
      break;
    case DLC_PRODUCT_DICTATORS:
      result = BillingState.isFeaturePurchased(Feature.DLC_DICTATORS_PRODUCT) || isOldPremiumProductUnlocked();
      break;
    default:
      break;
    }
    return result;
  }

  public static boolean isNewPremiumProductUnlocked() {
    return BillingState.isFeaturePurchased(Feature.PREMIUM_PRODUCT_NEW);
  }

  public static boolean isOldPremiumProductUnlocked() {
    return BillingState.isFeaturePurchased(Feature.PREMIUM_PRODUCT_OLD);
  }

  public static void onProductPurchasedCallback(Cocos2dxActivity activity,
                                                IapResponseState stateResponse,
                                                Feature feature) {
    if (activity == null || stateResponse == null || feature == null) {
      return;
    }
    // Ordinals cross to native code, so the order of IapResponseState and Feature must match the
    // native side. A call with any null argument is dropped without notice.
    activity.runOnGLThread(() -> onProductPurchased(stateResponse.ordinal(), feature.ordinal()));
  }

  public static void onPurchasesRestoredCallback(Cocos2dxActivity activity, boolean successful) {
    if (activity == null) {
      return;
    }
    // Posted to the GL thread so the native callback runs where the engine expects it.
    activity.runOnGLThread(() -> onPurchasesRestored(successful));
  }

  private static native void onProductPurchased(int state, int product);

  private static native void onPurchasesRestored(boolean successful);

  public static void purchaseBeginnerPackProduct() {
    purchaseFeature(Feature.BEGINNER_PACK_PRODUCT);
  }

  public static void purchaseCompactInfluenceProduct() {
    purchaseFeature(Feature.COMPACT_INFLUENCE_PRODUCT);
  }

  public static void purchaseDlcDictatorsProduct() {
    purchaseFeature(Feature.DLC_DICTATORS_PRODUCT);
  }

  public static void purchaseFeature(Feature feature) {
    if (!isBillingReady() || feature == null) {
      return;
    }
    // The lambda reads sPendingPurchase when it runs. If a second request arrives before the UI
    // thread runs the first, both posts buy the later feature.
    sPendingPurchase = feature;
    AppActivity.sActivity.runOnUiThread(() -> {
      AppActivity.sBillingInterface.purchaseFeature(sPendingPurchase);
    });
  }

  public static void purchaseFlashSalePackLgProduct() {
    purchaseFeature(Feature.FLASH_SALE_PACK_LG_PRODUCT);
  }

  public static void purchaseFlashSalePackMedProduct() {
    purchaseFeature(Feature.FLASH_SALE_PACK_MED_PRODUCT);
  }

  public static void purchaseFlashSalePackSmProduct() {
    purchaseFeature(Feature.FLASH_SALE_PACK_SM_PRODUCT);
  }

  public static void purchaseHugeInfluenceProduct() {
    purchaseFeature(Feature.HUGE_INFLUENCE_PRODUCT);
  }

  public static void purchaseIntermediatePackProduct() {
    purchaseFeature(Feature.INTERMEDIATE_PACK_PRODUCT);
  }

  public static void purchaseLargeInfluenceProduct() {
    purchaseFeature(Feature.LARGE_INFLUENCE_PRODUCT);
  }

  public static void purchaseMassiveInfluenceProduct() {
    purchaseFeature(Feature.MASSIVE_INFLUENCE_PRODUCT);
  }

  public static void purchaseMediumInfluenceProduct() {
    purchaseFeature(Feature.MEDIUM_INFLUENCE_PRODUCT);
  }

  public static void purchasePremiumProductNew() {
    purchaseFeature(Feature.PREMIUM_PRODUCT_NEW);
  }

  public static void purchasePremiumProductOld() {
    purchaseFeature(Feature.PREMIUM_PRODUCT_OLD);
  }

  public static void purchaseSmallInfluenceProduct() {
    purchaseFeature(Feature.SMALL_INFLUENCE_PRODUCT);
  }

  public static void restorePurchases() {
    if (!isBillingReady()) {
      return;
    }
    // Restoring calls initialize again. The result reaches native code through AppActivity's
    // initialization listener and onPurchasesRestoredCallback.
    AppActivity.sActivity.runOnUiThread(() -> AppActivity.sBillingInterface.initialize(AppActivity.sActivity));
  }
}
