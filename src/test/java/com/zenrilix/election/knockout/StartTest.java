/*
 * Robolectric test that starting the game through GameRun leaves a resumed AppActivity in
 * KnockoutApplication, with consent given, analytics on, Google billing restored and both ad kinds
 * ready. It also counts the network callbacks on the connectivity service, to check that
 * recreating the activity does not add a second one.
 */
package com.zenrilix.election.knockout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.zenrilix.election.knockout.advertising.AdManager;
import com.zenrilix.election.knockout.billing.google_v3.GoogleBillingV3;
import com.zenrilix.election.knockout.gdprmanager.GdprManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test public void startCreatesAndResumesTheGame() throws Exception {
    try (GameRun run = new GameRun()) {
      AppActivity activity = run.activity;
      assertTrue(activity.getApplication() instanceof KnockoutApplication);
      // The static activity field must point at this running instance.
      assertEquals(activity, AppActivity.sActivity);
      assertFalse(activity.isPaused());
      // Outside GDPR the ready callback gives consent and runs the queue, which turns analytics on.
      assertTrue(GdprManager.hasGivenConsentFor("app_analytics"));
      // Analytics being switched on is seen only through the line logged under the
      // "FirebaseAnalytics" tag.
      assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
          .anyMatch(log -> log.msg.equals("setAnalyticsCollectionEnabled true")));
      assertTrue(AppActivity.sBillingInterface instanceof GoogleBillingV3);
      assertTrue(run.game().contains("game: onPurchasesRestored(true)"));
      assertTrue(AdManager.isInterstitialAdReady());
      assertTrue(AdManager.isRewardAdAvailable());
      ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      // Starting the game registers exactly one network callback.
      assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
      // Each instance drops its callback when destroyed: a recreated activity leaves one, not two.
      run.controller.recreate();
      assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
    }
  }
}
