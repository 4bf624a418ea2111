/*
 * Drives AdManager through a GameRun activity and checks two outputs: the "game:" lines the game
 * receives and the AppLovin log lines counted by logged. Tests clear what startup printed, trigger
 * ads, idle the main looper, then read run.game(). The After method restores network availability
 * because one test turns it off. The ad SDK keeps state across tests, so the offline test first
 * uses up a rewarded ad left loaded before it counts loads.
 */
package com.zenrilix.election.knockout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import com.applovin.mediation.ads.MaxRewardedAd;
import com.zenrilix.election.knockout.advertising.AdManager;
import com.zenrilix.election.knockout.billing.BillingState;
import com.zenrilix.election.knockout.billing.Feature;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
  /**
   * Runs after every test, so the offline test cannot leave later tests without a network.
   */
  @After public void online() {
    PlatformManager.setNetworkAvailable(true);
  }

  private static long logged(String msg) {
    // Counts exact matches across the whole test, startup loads included.
    return ShadowLog.getLogsForTag("AppLovin").stream().filter(log -> log.msg.equals(msg)).count();
  }

  @Test public void adsLoadShowAndCloseThroughTheGame() throws Exception {
    try (GameRun run = new GameRun()) {
      // Drops startup output so that game() shows only what the calls below cause.
      run.clear();
      AdManager.showFullScreenAd();
      AdManager.showRewardAd();
      AdManager.showMediationDebugger();
      // Runs the ad callbacks queued on the main looper; game() then waits for the GL thread to
      // pass them to the game.
      shadowOf(Looper.getMainLooper()).idle();
      String game = run.game();
      assertTrue(game.contains("game: onInterstitialAdDisplayed()\ngame: onInterstitialAdClosed()\n"));
      assertTrue(game.contains("game: onShowRewardAdResult()\n"));
      assertEquals(1, logged("showAd interstitial YOUR_INTERSTITIAL_AD_UNIT_ID"));
      assertEquals(1, logged("showAd rewarded YOUR_REWARD_AD_UNIT_ID"));
      // Loaded at start and again after each close.
      assertEquals(2, logged("loadAd interstitial YOUR_INTERSTITIAL_AD_UNIT_ID"));
      assertEquals(2, logged("loadAd rewarded YOUR_REWARD_AD_UNIT_ID"));
      // The loads after each close leave both ads ready again.
      assertTrue(AdManager.isInterstitialAdReady() && AdManager.isRewardAdAvailable());
      assertEquals(1, logged("mediation debugger shown"));
    }
  }

  @Test public void offlineShowsReportAtOnceAndPremiumReconnectLoadsNoInterstitial() throws Exception {
    // The SDK keeps one rewarded ad per unit id: use up one an earlier test left loaded.
    MaxRewardedAd stale = MaxRewardedAd.getInstance(AdManager.REWARD_MEDIATION_ID, null);
    // With the listener cleared, showing the stale ad calls nothing in the game, and showing it
    // uses it up.
    stale.setListener(null);
    stale.showAd();
    // Clears that show's log and any earlier ones, so the isEmpty check below covers only this
    // run.
    ShadowLog.reset();
    Class.forName(AppActivity.class.getName()); // the engine class loads the native game
    // Offline before the activity starts, so nothing is loaded at startup.
    PlatformManager.setNetworkAvailable(false);
    try (GameRun run = new GameRun()) {
      run.clear();
      AdManager.showFullScreenAd();
      AdManager.showRewardAd();
      shadowOf(Looper.getMainLooper()).idle();
      // While offline, both calls answer at once without showing anything: the interstitial is
      // reported closed and the reward as failed.
      assertEquals("game: onInterstitialAdClosed()\ngame: onShowRewardAdFailure()\n", run.game());
      assertTrue(ShadowLog.getLogsForTag("AppLovin").isEmpty());

      // Premium is set before the reconnect, so the reload that follows skips the interstitial.
      BillingState.setFeaturePurchased(Feature.PREMIUM_PRODUCT_NEW, true);
      PlatformManager.setNetworkAvailable(true);
      run.activity.networkBecameReachable();
      // The reload runs one second after the reconnect, so idling one second lets it happen.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      assertEquals(0, logged("loadAd interstitial YOUR_INTERSTITIAL_AD_UNIT_ID"));
      assertEquals(1, logged("loadAd rewarded YOUR_REWARD_AD_UNIT_ID"));
    }
  }

  @Test public void amazonTelevisionUsesItsUnitIds() throws Exception {
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    // The installer package and the TV feature are both set before startup, and the test expects
    // the TV unit ids from that combination.
    pm.setInstallerPackageName(RuntimeEnvironment.getApplication().getPackageName(), "com.amazon.venezia");
    shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    try (GameRun run = new GameRun()) {
      assertEquals(1, logged("loadAd interstitial " + AdManager.AMAZON_INTERSTITIAL_TV_MEDIATION_ID));
      assertEquals(1, logged("loadAd rewarded " + AdManager.AMAZON_REWARD_TV_MEDIATION_ID));
    }
  }
}
