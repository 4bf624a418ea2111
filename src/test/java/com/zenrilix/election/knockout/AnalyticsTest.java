/*
 * Checks that analytics events wait for GDPR consent, that GdprManager's queue runs each task once
 * per key and only with consent, and that remote config answers from its defaults file.
 * freshInstall resets GdprManager's static sQueueRan flag by reflection and builds a manager on
 * the app's preferences, so each test starts like a first launch. The After method restores the
 * default locale, which tests change. Events are checked through the log line each SDK writes
 * under its own tag.
 */
package com.zenrilix.election.knockout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.zenrilix.election.knockout.gdprmanager.GdprManager;
import com.zenrilix.election.knockout.gdprmanager.PrivacyCenterActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
  /**
   * Read when the test instance is created, before any test changes it.
   */
  private final Locale locale = Locale.getDefault();

  @After public void restoreLocale() {
    Locale.setDefault(locale);
  }

  private static boolean logged(String tag, String msg) {
    return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(msg));
  }

  /** As in a fresh install: the queue has not run in this process and GdprManager reads this run's empty choices. */
  private static void freshInstall() throws Exception {
    // The flag is private and static, so reflection is the only way to reset it; while it is
    // false, added tasks are kept in the queue instead of being dropped.
    Field queueRan = GdprManager.class.getDeclaredField("sQueueRan");
    queueRan.setAccessible(true);
    queueRan.set(null, false);
    Locale.setDefault(Locale.US);
    // Builds a manager over the "GDPR_Manager" preferences that the app itself uses.
    new GdprManager(RuntimeEnvironment.getApplication().getSharedPreferences("GDPR_Manager", 0), null, () -> {});
  }

  @Test public void eventsReachTheSdksOnlyAfterConsentIsGiven() throws Exception {
    freshInstall();
    // Set before the activity starts; with this locale the activity is expected to launch the
    // consent screen for a result.
    Locale.setDefault(Locale.GERMANY);
    try (GameRun run = new GameRun()) {
      // No consent yet, so the event is held and no SDK tag has logged anything.
      AnalyticsManager.sendLevelStartEvent(4711, 2);
      assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
      assertTrue(ShadowLog.getLogsForTag("Adjust").isEmpty());

      // The GDPR screen: the user ticks both boxes and saves; its result runs the queue.
      IntentForResult started = shadowOf(run.activity).getNextStartedActivityForResult();
      assertEquals(GdprManager.GDPR_REQUEST_CODE, started.requestCode);
      Activity privacy = Robolectric.buildActivity(PrivacyCenterActivity.class, started.intent).setup().get();
      // Views are found by position: children 0 and 1 are the two checkboxes and child 2 is the
      // save button.
      ViewGroup layout = (ViewGroup) ((ViewGroup) privacy.findViewById(android.R.id.content)).getChildAt(0);
      ((CheckBox) layout.getChildAt(0)).setChecked(true);
      ((CheckBox) layout.getChildAt(1)).setChecked(true);
      layout.getChildAt(2).performClick();
      // Saving alone grants nothing; consent takes effect only once the result reaches the game's
      // activity.
      assertFalse(AppLovinPrivacySettings.hasUserConsent(run.activity));
      // Delivering the result runs the queue, and the held event then reaches every tag checked
      // below.
      shadowOf(run.activity).receiveResult(started.intent, Activity.RESULT_OK, null);

      assertTrue(logged("FirebaseAnalytics", "setAnalyticsCollectionEnabled true"));
      assertTrue(logged("FirebaseCrashlytics", "log Level Start Event 4711 levelAttempt: 2"));
      assertTrue(logged("FirebaseAnalytics", "logEvent level_start {level=4711, levelAttempt=2}"));
      assertTrue(logged("Facebook", "logEvent level_start {level=4711, levelAttempt=2}"));
      assertTrue(logged("Flurry", "logEvent level_start {level=4711, levelAttempt=2} timed=true"));
      assertTrue(logged("Adjust", "trackEvent level_start"));
      assertTrue(logged("GameAnalytics", "addProgressionEvent Start 4711 {levelAttempt=2}"));
      assertTrue(AppLovinPrivacySettings.hasUserConsent(run.activity));
    }
  }

  @Test public void queueRunsTasksOncePerKeyWithConsent() throws Exception {
    freshInstall();
    // The nanoTime suffix gives each run fresh keys, so consent stored by earlier runs cannot
    // apply.
    String given = "given" + System.nanoTime(), later = "later" + System.nanoTime();
    AtomicInteger givenRuns = new AtomicInteger(), laterRuns = new AtomicInteger();
    GdprManager.setConsentGiven(given, true);
    GdprManager.addTaskToQueue(given, givenRuns::incrementAndGet);
    GdprManager.addTaskToQueue(later, laterRuns::incrementAndGet);
    // Only the given key has consent, so the later task stays queued.
    GdprManager.runQueuedTasks();
    assertEquals(1, givenRuns.get());
    assertEquals(0, laterRuns.get());

    GdprManager.setConsentGiven(later, true);
    GdprManager.runQueuedTasks();
    // A second run must not repeat tasks that already ran.
    GdprManager.runQueuedTasks();
    assertEquals(1, givenRuns.get());
    assertEquals(1, laterRuns.get());

    // Withdrawn consent: after the queue has run, new tasks are dropped, not kept for a later consent.
    GdprManager.setConsentGiven(given, false);
    GdprManager.addTaskToQueue(given, givenRuns::incrementAndGet);
    // Renewed consent does not bring back the task dropped while consent was withdrawn, so the
    // count stays at 1.
    GdprManager.setConsentGiven(given, true);
    GdprManager.runQueuedTasks();
    assertEquals(1, givenRuns.get());
    // With consent and the queue already run, the task runs at once, taking the count to 2.
    GdprManager.addTaskToQueue(given, givenRuns::incrementAndGet);
    assertEquals(2, givenRuns.get());
  }

  @Test public void remoteConfigReadsTheDefaultsFile() throws Exception {
    try (GameRun run = new GameRun()) {
      // Both answers come from the defaults file.
      assertTrue(RemoteConfigManager.isIapVerificationEnforced());
      assertEquals("true", RemoteConfigManager.getStringFromFirebaseRemoteConfig("is_iap_verification_enforced"));
      // The fetch fails, so the game is never told the config was fetched.
      assertFalse(run.game().contains("setConfigFetched"));
    }
  }
}
