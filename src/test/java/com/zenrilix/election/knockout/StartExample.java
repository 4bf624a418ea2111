package com.zenrilix.election.knockout;

import com.zenrilix.election.knockout.advertising.AdManager;
import com.zenrilix.election.knockout.gdprmanager.GdprManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the game the way the launcher does, with Robolectric as the Android host, and prints what
 * came up. Lines starting with "game:" are what reached the native game. Run it with
 * `mvn -q test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test public void start() throws Exception {
    AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    CountDownLatch gl = new CountDownLatch(1);
    activity.runOnGLThread(gl::countDown);
    gl.await(5, TimeUnit.SECONDS);
    System.out.println("application: " + activity.getApplication().getClass().getName()
        + " (store " + ((KnockoutApplication) activity.getApplication()).getAppStoreVersion() + ")");
    System.out.println("activity: " + activity.getClass().getName() + " resumed=" + !activity.isPaused());
    System.out.println("consent: analytics=" + GdprManager.hasGivenConsentFor("app_analytics")
        + " personalized ads=" + GdprManager.hasGivenConsentFor("personalized_advertising"));
    System.out.println("billing: " + AppActivity.sBillingInterface.getClass().getSimpleName());
    System.out.println("ads: interstitial ready=" + AdManager.isInterstitialAdReady()
        + " rewarded ready=" + AdManager.isRewardAdAvailable());
  }
}
