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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test public void startCreatesAndResumesTheGame() throws Exception {
    ByteArrayOutputStream game = new ByteArrayOutputStream();
    PrintStream out = System.out;
    System.setOut(new PrintStream(game, true));
    AppActivity activity;
    try {
      activity = Robolectric.buildActivity(AppActivity.class).setup().get();
      CountDownLatch gl = new CountDownLatch(1);
      activity.runOnGLThread(gl::countDown);
      assertTrue(gl.await(5, TimeUnit.SECONDS));
    } finally {
      System.setOut(out);
    }
    assertTrue(activity.getApplication() instanceof KnockoutApplication);
    assertEquals(activity, AppActivity.sActivity);
    assertFalse(activity.isPaused());
    // Outside GDPR the ready callback gives consent and runs the queue, which turns analytics on.
    assertTrue(GdprManager.hasGivenConsentFor("app_analytics"));
    assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
        .anyMatch(log -> log.msg.equals("setAnalyticsCollectionEnabled true")));
    assertTrue(AppActivity.sBillingInterface instanceof GoogleBillingV3);
    assertTrue(game.toString().contains("game: onPurchasesRestored(true)"));
    assertTrue(AdManager.isInterstitialAdReady());
    assertTrue(AdManager.isRewardAdAvailable());
    ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
  }
}
