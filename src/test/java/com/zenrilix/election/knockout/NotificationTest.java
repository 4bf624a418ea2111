/*
 * Covers the game's NotificationManager end to end: asking for the post permission, scheduling an
 * alarm, posting the notification when the alarm fires, clearing it on resume, rescheduling stored
 * reminders at boot, and dropping one-shot reminders once they are shown. Stored reminders are
 * read back through getAllNotifications. The fields hold shadows of the application's alarm and
 * notification services; the boot test reads its alarms from the application's AlarmManager, while
 * the first test uses the activity's.
 */
package com.zenrilix.election.knockout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The boot test expects the receiver's alarms to be scheduled on this application-level manager.
   */
  private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
  /**
   * The name is written in full because the game's own class is also called NotificationManager.
   */
  private final ShadowNotificationManager shown =
      shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

  @Test public void reminderIsScheduledFiredPostedAndDismissed() throws Exception {
    try (GameRun run = new GameRun()) {
      NotificationManager.registerNotifications();
      // Registering asks the activity for permissions; the first one asked must be
      // POST_NOTIFICATIONS.
      String[] asked = shadowOf(run.activity).getLastRequestedPermission().requestedPermissions;
      assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);
      // The grant is passed straight to the activity with request code 1001, and the game must
      // then be told yes.
      run.activity.onRequestPermissionsResult(1001, asked, new int[] {PackageManager.PERMISSION_GRANTED});
      assertTrue(run.game().contains("game: onNotificationConfirmed(true)"));

      // Paused before scheduling; the later resume is what the test expects to clear posted
      // notifications.
      run.controller.pause();
      // Read before scheduling, which reads the clock again, hence the one-second tolerance on the
      // trigger time.
      long now = new Date().getTime();
      NotificationManager.scheduleLocalNotification(7, 60_000, "Polls open", "vote", "bell.ogg");
      // Robolectric keeps alarms per AlarmManager instance: read the one of the context the game passed.
      ShadowAlarmManager gameAlarms = shadowOf((AlarmManager) run.activity.getSystemService(Context.ALARM_SERVICE));
      ShadowAlarmManager.ScheduledAlarm alarm = gameAlarms.peekNextScheduledAlarm();
      assertEquals(now + 60_000, alarm.triggerAtTime, 1_000);
      // Scheduling also stores the reminder.
      assertEquals(1, NotificationManager.getAllNotifications(app).size());

      // Firing sends the alarm's PendingIntent; idling runs the receiver that posts the
      // notification.
      gameAlarms.fireAlarm(alarm);
      shadowOf(Looper.getMainLooper()).idle();
      Notification posted = shown.getNotification(7);
      // The title is the app name; the text passed to schedule becomes the body.
      assertEquals("Election Knockout", posted.extras.getString(Notification.EXTRA_TITLE));
      assertEquals("Polls open", posted.extras.getString(Notification.EXTRA_TEXT));
      assertEquals(NotificationManager.NOTIFICATION_CHANNEL_ID, posted.getChannelId());
      assertEquals(R.drawable.ic_notification, posted.getSmallIcon().getResId());
      // "bell.ogg" resolves to the raw resource bell, with the extension dropped.
      assertTrue(posted.sound.toString().endsWith("/raw/bell"));

      run.controller.resume();
      // Resuming removes every posted notification.
      assertEquals(0, shown.size());
    }
  }

  /** The notification permission exists from API 33; before it none is asked and the game hears yes. */
  @Test public void beforeApi33NoPermissionIsAsked() throws Exception {
    try (GameRun run = new GameRun()) {
      // Changed after the activity has started, so only registerNotifications sees 32; the finally
      // block puts back the value the other tests run with.
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
      NotificationManager.registerNotifications();
      assertNull(shadowOf(run.activity).getLastRequestedPermission());
      assertTrue(run.game().contains("game: onNotificationConfirmed(true)"));
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }
  }

  @Test public void bootSchedulesStoredRemindersAgainAndOverdueOnesTenMinutesOn() {
    long now = new Date().getTime();
    // A one-shot reminder an hour overdue and a daily recurring one due in an hour.
    NotificationManager.addNotification(app, 1, now - 3_600_000, 0, "missed", "vote", "bell.ogg", false);
    NotificationManager.addNotification(app, 2, now + 3_600_000, 86_400_000, "daily", "vote", "bell.ogg", true);

    // Idling lets the app's boot receiver run.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(2, alarms.getScheduledAlarms().size());
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      // Each alarm's request code is its notification id.
      if (shadowOf(alarm.operation).getRequestCode() == 1) {
        // An overdue reminder is moved to 600,000 ms (ten minutes) from now and stays one-shot.
        assertEquals(now + 600_000, alarm.triggerAtTime, 1_000);
        assertEquals(0, alarm.interval);
      } else {
        // A reminder still in the future keeps its exact time and 86,400,000 ms repeat.
        assertEquals(now + 3_600_000, alarm.triggerAtTime);
        assertEquals(86_400_000, alarm.interval);
      }
    }
  }

  @Test public void shownOneShotReminderIsForgottenRecurringOneKept() {
    NotificationManager.addNotification(app, 3, 0, 0, "once", "vote", "bell.ogg", false);
    NotificationManager.addNotification(app, 4, 0, 86_400_000, "daily", "vote", "bell.ogg", true);

    // Both are posted; the one-shot reminder (false) is then removed from storage and the
    // recurring one is kept.
    NotificationManager.showNotification(app, 3, "once", "bell.ogg", false);
    NotificationManager.showNotification(app, 4, "daily", "bell.ogg", true);

    assertEquals(2, shown.size());
    assertEquals(1, NotificationManager.getAllNotifications(app).size());
    assertEquals(4, NotificationManager.getAllNotifications(app).get(0).notificationId);
  }
}
