/*
 * Tests PlatformManager's app-update flows, language choice, reconnect handling and memory-trim
 * forwarding, plus how LocaleManager splits language tags. Update tests set the update
 * AppUpdateManager offers through setAvailableUpdate, and the After method sets it back to -1.
 * Results are read from the "game:" lines GameRun captures and from the log messages collected in
 * order by logs. The reconnect test runs a small HTTP server on loopback port 80 that answers
 * /generate_204 with an empty 204.
 */
package com.zenrilix.election.knockout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
  @After public void reset() {
    // The priority test shows that -1 starts no update flow, so later tests see no offered update.
    AppUpdateManager.setAvailableUpdate(-1);
  }

  private static List<String> logs(String tag) {
    return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
  }

  @Test public void offeredUpdateIsDownloadedShownToTheGameAndInstalled() throws Exception {
    AppUpdateManager.setAvailableUpdate(2);
    try (GameRun run = new GameRun()) {
      // A priority-2 update takes the flexible flow, and the game is then asked to show its
      // completion dialog.
      PlatformManager.checkForAppUpdate();
      assertTrue(run.game().contains("game: showDialogForCompleteUpdate()"));
      PlatformManager.updateManagerDownloadFinished();
      // Completing installs through the same manager that downloaded the update.
      PlatformManager.completeUpdateManager();
      // Installed by the manager that downloaded it, so no update is offered any more.
      assertEquals(UpdateAvailability.UPDATE_NOT_AVAILABLE,
          AppUpdateManagerFactory.create(run.activity).getAppUpdateInfo().getResult().updateAvailability());
    }
  }

  @Test public void priorityFourAndAboveTakesTheImmediateFlow() throws Exception {
    try (GameRun run = new GameRun()) {
      // -1 starts nothing, 3 starts the flexible flow and 4 the immediate one, giving exactly the
      // two logged lines.
      for (int priority : new int[] {-1, 3, 4}) {
        AppUpdateManager.setAvailableUpdate(priority);
        PlatformManager.checkForAppUpdate();
      }
      assertEquals(List.of("flexible update flow started", "immediate update flow started"), logs("AppUpdateManager"));
      run.game(); // lets the GL thread print both dialogs here, not into a later test's run
    }
  }

  @Test public void chosenLanguageAppliesWhenTheActivityIsCreatedAgain() throws Exception {
    try (GameRun run = new GameRun()) {
      PlatformManager.setPlatformLanguage("pt-BR");
      // Recreating replaces the activity, so the locale is read from controller.get() rather than
      // run.activity.
      run.controller.recreate();
      assertEquals(new Locale("pt", "BR"),
          run.controller.get().getResources().getConfiguration().getLocales().get(0));
    }
  }

  @Test public void languageSplitsAtTheFirstHyphen() {
    // The code is the text before the first hyphen and the region is everything after it, so
    // "zh-Hant-TW" gives "zh" and "Hant-TW"; with no hyphen the region is empty, and an empty tag
    // falls back to the default language.
    assertEquals("pt", LocaleManager.getLocaleCode("pt-BR"));
    assertEquals("BR", LocaleManager.getRegionCode("pt-BR"));
    assertEquals("de", LocaleManager.getLocaleCode("de"));
    assertEquals("", LocaleManager.getRegionCode("de"));
    assertEquals("zh", LocaleManager.getLocaleCode("zh-Hant-TW"));
    assertEquals("Hant-TW", LocaleManager.getRegionCode("zh-Hant-TW"));
    assertEquals(Locale.getDefault().getLanguage(), LocaleManager.getLocaleCode(""));
    assertEquals(new Locale("en", "US"), LocaleManager.getLocale()); // the device's en_US
  }

  @Test public void reconnectProbesThenReloadsBillingAndAdsAfterOneSecond() throws Exception {
    // The reconnect check is expected to request /generate_204 from this server.
    HttpServer probe = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
    probe.createContext("/generate_204", exchange -> {
      exchange.getResponseHeaders().set("Content-Length", "0");
      // A length of -1 sends the 204 with no body.
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    probe.start();
    try (GameRun run = new GameRun()) {
      ConnectivityManager cm = (ConnectivityManager) run.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      // The callback the activity registered, taken straight from the shadow.
      ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
      // Losing the network first makes the later onAvailable a real reconnect; clear then drops
      // the game lines the loss produced.
      callback.onLost(cm.getActiveNetwork());
      run.clear();
      // Baseline count of ad-SDK log lines, taken before the reconnect.
      int adLoads = logs("AppLovin").size();

      callback.onAvailable(cm.getActiveNetwork());
      assertTrue(run.game().contains("game: setNetworkAvailable(true)"));
      // At 999 ms nothing has reloaded yet; the next millisecond reaches the one-second delay and
      // the ad loads run.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
      assertEquals(adLoads, logs("AppLovin").size());
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
      assertTrue(logs("AppLovin").size() > adLoads);
      // The billing reload reports its restored purchases to the game.
      assertTrue(run.game().contains("game: onPurchasesRestored(true)"));
    } finally {
      probe.stop(0);
      // Restores the online state whether or not the test passed.
      PlatformManager.setNetworkAvailable(true);
    }
  }

  @Test public void trimLevelsReachTheGameAsEngineCodes() throws Exception {
    try (GameRun run = new GameRun()) {
      run.clear();
      int[] levels = {ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE, ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW,
          ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL, ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN,
          ComponentCallbacks2.TRIM_MEMORY_BACKGROUND, ComponentCallbacks2.TRIM_MEMORY_MODERATE,
          ComponentCallbacks2.TRIM_MEMORY_COMPLETE, 1};
      for (int level : levels) {
        run.activity.onTrimMemory(level);
      }
      // The regex turns each "game: onTrimMemory(n)" line into "n "; the trim levels map in order
      // to 2, 1, 3, 4, 5, 6 and 7, and level 1, which matches none of them, maps to 0.
      assertEquals("2 1 3 4 5 6 7 0", run.game().replaceAll("game: onTrimMemory\\((\\d)\\)\\R?", "$1 ").trim());
    }
  }
}
