/*
 * Robolectric tests of the game's purchase path: IapManager calls go through the billing object
 * AppActivity picks, into the stub Google or Amazon store, and back to the game as the lines
 * run.game() returns. The store is Google unless the installer package names the Amazon app store,
 * which must be set before GameRun starts the activity. Each store keeps its catalogue and
 * purchases in static fields that tests fill through test hooks, so those fields are emptied after
 * every test. Replies are checked only after idling the main looper.
 */
package com.zenrilix.election.knockout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.android.billingclient.api.BillingClient;
import com.zenrilix.election.knockout.billing.BillingState;
import com.zenrilix.election.knockout.billing.Feature;
import com.zenrilix.election.knockout.billing.SimpleObfuscation;
import com.zenrilix.election.knockout.billing.amazon.AmazonBilling;
import com.zenrilix.election.knockout.billing.google_v3.GoogleBillingV3;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
  // What the game hears: onProductPurchased(state, product) with IapResponseState and Feature ordinals.
  private static final int SUCCESS = 0, FAILURE = 1, CANCELLED = 2;

  /**
   * For example, bought(FAILURE, Feature.PREMIUM_PRODUCT_NEW) gives "game: onProductPurchased(1,
   * n)", where n is that feature's ordinal.
   */
  private static String bought(int state, Feature feature) {
    return "game: onProductPurchased(" + state + ", " + feature.ordinal() + ")";
  }

  private static void idle() {
    // Runs work queued on the main looper, so results the game posts there arrive before the
    // asserts read them.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void useAmazonStore() {
    Context app = RuntimeEnvironment.getApplication();
    // With this installer the game picks AmazonBilling, as amazonPurchaseJob asserts; without it,
    // GoogleBillingV3 is used.
    app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
  }

  /**
   * The catalogues, purchases and the Amazon listener are static, so without this reset one test's
   * products would leak into the next.
   */
  @After public void resetStores() {
    BillingClient.resetTestStore();
    PurchasingService.resetTestStore();
  }

  /** A second, non-root instance that opens and closes leaves the game's billing in place. */
  @Test public void closingASecondInstanceKeepsBilling() throws Exception {
    try (GameRun run = new GameRun()) {
      ActivityController<AppActivity> second = Robolectric.buildActivity(AppActivity.class);
      shadowOf(second.get()).setIsTaskRoot(false);
      // Runs the second instance's whole lifecycle up to destroy while the first is still running;
      // the static billing object must still be Google's afterwards.
      second.setup().destroy();
      assertTrue(AppActivity.sBillingInterface instanceof GoogleBillingV3);
    }
  }

  @Test public void googlePurchaseJob() throws Exception {
    try (GameRun run = new GameRun()) {
      assertTrue(AppActivity.sBillingInterface instanceof GoogleBillingV3);
      // The price stays "unknown" until the store has answered a product query for this SKU.
      assertEquals("unknown", IapManager.getPremiumProductNewPrice());
      // 4990000 micros is 4.99 × 1,000,000, matching the "$4.99" text.
      BillingClient.addTestProduct(Feature.PREMIUM_PRODUCT_NEW.getSku(), "$4.99", 4990000, "USD");
      run.clear();
      IapManager.restorePurchases();
      idle();
      assertTrue(run.game().contains("game: onPurchasesRestored(true)"));
      assertEquals("$4.99", IapManager.getPremiumProductNewPrice());
      // A recorded purchase carries no valid signature (no key exists), so it fails.
      BillingClient.recordTestPurchase(Feature.PREMIUM_PRODUCT_NEW.getSku());
      // The stub store answers OK with the recorded purchase, so the FAILURE comes from the game's
      // own check, not from the store.
      IapManager.purchasePremiumProductNew();
      idle();
      assertTrue(run.game().contains(bought(FAILURE, Feature.PREMIUM_PRODUCT_NEW)));
      assertFalse(IapManager.isAPremiumProductUnlocked());
    }
  }

  @Test public void amazonPurchaseJob() throws Exception {
    useAmazonStore();
    // Added before the game starts, because the startup restore and product query already report,
    // with no restorePurchases call.
    PurchasingService.addTestProduct(Feature.DLC_DICTATORS_PRODUCT.getSku(), "$1.99");
    try (GameRun run = new GameRun()) {
      assertTrue(AppActivity.sBillingInterface instanceof AmazonBilling);
      assertTrue(run.game().contains("game: onPurchasesRestored(true)"));
      assertEquals("$1.99", IapManager.getDlcDictatorsProductPrice());
      // Not in the catalogue, so no price is known.
      assertEquals("unknown", IapManager.getSmallInfluenceProductPrice());
      run.clear();
      // No purchase is recorded, so the stub replies FAILED.
      IapManager.purchaseDlcDictatorsProduct();
      idle();
      assertTrue(run.game().contains(bought(FAILURE, Feature.DLC_DICTATORS_PRODUCT)));
      assertFalse(IapManager.isDLCProductUnlocked(2));
      IapManager.restorePurchases();
      idle();
      assertTrue(run.game().contains("game: onPurchasesRestored(true)"));
    }
  }

  @Test public void unlocksFollowStoredPurchases() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // Initialized by hand because no activity is started in this test.
    BillingState.initialize(app);
    // DLC codes from the game: 0 none, 1 premium, 2 dictators; others unlock nothing.
    assertFalse(IapManager.isAPremiumProductUnlocked() || IapManager.isDLCProductUnlocked(1) || IapManager.isDLCProductUnlocked(2));
    // Each feature is set and then cleared again, so each block checks one stored purchase alone:
    // new premium unlocks code 1, dictators code 2, old premium both.
    BillingState.setFeaturePurchased(Feature.PREMIUM_PRODUCT_NEW, true);
    assertTrue(IapManager.isAPremiumProductUnlocked() && IapManager.isDLCProductUnlocked(1));
    assertFalse(IapManager.isDLCProductUnlocked(2));
    BillingState.setFeaturePurchased(Feature.PREMIUM_PRODUCT_NEW, false);
    BillingState.setFeaturePurchased(Feature.DLC_DICTATORS_PRODUCT, true);
    assertTrue(IapManager.isDLCProductUnlocked(2));
    assertFalse(IapManager.isAPremiumProductUnlocked() || IapManager.isDLCProductUnlocked(1));
    BillingState.setFeaturePurchased(Feature.DLC_DICTATORS_PRODUCT, false);
    BillingState.setFeaturePurchased(Feature.PREMIUM_PRODUCT_OLD, true);
    assertTrue(IapManager.isDLCProductUnlocked(1) && IapManager.isDLCProductUnlocked(2));
    assertFalse(IapManager.isDLCProductUnlocked(0) || IapManager.isDLCProductUnlocked(3));
    // Stored under the obfuscated SKU, where earlier installs wrote it.
    assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
        .getBoolean(SimpleObfuscation.encrypt(Feature.PREMIUM_PRODUCT_OLD.getSku()), false));
  }

  @Test public void consumablesAreFulfilledAndEntitlementsStored() throws Exception {
    useAmazonStore();
    try (GameRun run = new GameRun()) {
      // Both purchases are recorded before buying, so the stub finds a paid receipt for each SKU.
      String receipt = PurchasingService.recordTestPurchase(Feature.SMALL_INFLUENCE_PRODUCT.getSku(), ProductType.CONSUMABLE);
      PurchasingService.recordTestPurchase(Feature.PREMIUM_PRODUCT_NEW.getSku(), ProductType.ENTITLED);
      IapManager.purchaseSmallInfluenceProduct();
      IapManager.purchasePremiumProductNew();
      idle();
      assertTrue(run.game().contains(bought(SUCCESS, Feature.SMALL_INFLUENCE_PRODUCT)));
      assertTrue(run.game().contains(bought(SUCCESS, Feature.PREMIUM_PRODUCT_NEW)));
      // The game reported the consumable as fulfilled; the stub then drops it from its recorded
      // purchases.
      assertTrue(PurchasingService.isTestFulfilled(receipt));
      // Consumables are granted once and not stored as features, unlike the entitlement checked
      // next.
      assertFalse(BillingState.isFeaturePurchased(Feature.SMALL_INFLUENCE_PRODUCT));
      assertTrue(IapManager.isAPremiumProductUnlocked());
    }
  }

  @Test public void cancelledFlowIsNotAFailure() throws Exception {
    BillingClient.addTestProduct(Feature.PREMIUM_PRODUCT_NEW.getSku(), "$4.99", 4990000, "USD");
    try (GameRun run = new GameRun()) {
      // The store reports a closed flow without its product; the game still hears which one.
      IapManager.purchasePremiumProductNew();
      idle();
      assertTrue(run.game().contains(bought(CANCELLED, Feature.PREMIUM_PRODUCT_NEW)));
      // A product the store does not list cannot be bought.
      IapManager.purchaseDlcDictatorsProduct();
      idle();
      assertTrue(run.game().contains(bought(FAILURE, Feature.DLC_DICTATORS_PRODUCT)));
    }
  }
}
