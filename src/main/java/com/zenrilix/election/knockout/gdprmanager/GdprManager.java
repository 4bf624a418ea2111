package com.zenrilix.election.knockout.gdprmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the user's consent per permission key in the given SharedPreferences and holds work queued
 * under each key. A queued task runs once, when its key has consent and the queue runs; after the
 * queue has run, a task whose key has consent runs at once and one without consent is dropped.
 */
public class GdprManager {
  public static final int GDPR_REQUEST_CODE = 4242;

  // EU and EEA countries and the United Kingdom.
  private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList(
      "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV",
      "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB"));

  private static SharedPreferences sPreferences;
  private static final Map<String, List<Runnable>> sQueue = new LinkedHashMap<>();
  private static boolean sQueueRan = false;

  /**
   * Calls onReady once the stored choices are readable. A user covered by GDPR who has made no
   * choice yet is then shown PrivacyCenterActivity; its result runs the queue.
   */
  public GdprManager(SharedPreferences preferences, Activity activity, Runnable onReady) {
    sPreferences = preferences;
    onReady.run();
    if (needsToSeeGdpr()) {
      activity.startActivityForResult(new Intent(activity, PrivacyCenterActivity.class), GDPR_REQUEST_CODE);
    }
  }

  public static synchronized void addTaskToQueue(String permission, Runnable task) {
    if (sQueueRan) {
      if (hasGivenConsentFor(permission)) {
        task.run();
      }
      return;
    }
    List<Runnable> tasks = sQueue.get(permission);
    if (tasks == null) {
      tasks = new ArrayList<>();
      sQueue.put(permission, tasks);
    }
    tasks.add(task);
  }

  /**
   * Runs and removes the tasks of every key that has consent. Tasks of the other keys stay queued.
   */
  public static void runQueuedTasks() {
    List<Runnable> ready = new ArrayList<>();
    synchronized (GdprManager.class) {
      sQueueRan = true;
      for (Map.Entry<String, List<Runnable>> entry : sQueue.entrySet()) {
        if (hasGivenConsentFor(entry.getKey())) {
          ready.addAll(entry.getValue());
          entry.getValue().clear();
        }
      }
    }
    for (Runnable task : ready) {
      task.run();
    }
  }

  public static boolean hasGivenConsentFor(String permission) {
    return sPreferences != null && sPreferences.getBoolean(permission, false);
  }

  public static void setConsentGiven(String permission, boolean given) {
    sPreferences.edit().putBoolean(permission, given).apply();
  }

  /**
   * The keys the user has made a choice for, given or refused.
   */
  public static Set<String> getSetPermissions() {
    return sPreferences == null ? new HashSet<String>() : sPreferences.getAll().keySet();
  }

  public static boolean isCoveredUnderGdpr() {
    return GDPR_COUNTRIES.contains(Locale.getDefault().getCountry());
  }

  public static boolean needsToSeeGdpr() {
    return isCoveredUnderGdpr() && getSetPermissions().isEmpty();
  }

  /**
   * Claims the result of PrivacyCenterActivity and runs the queue with the choices it stored.
   */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != GDPR_REQUEST_CODE) {
      return false;
    }
    runQueuedTasks();
    return true;
  }
}
