/*
 * Restores or shows the game's local notifications from broadcasts. On boot it reschedules every
 * stored notification with its saved interval, message, action, sound and recurrence. Any other
 * broadcast, including one with no action, shows the notification carried in the intent extras. It
 * does so only when the game activity is missing or isPaused reports true.
 */
package com.zenrilix.election.knockout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrilix.election.knockout.data.Notification;

import java.util.Date;

public class ExceptioNullIntentReceiver extends BroadcastReceiver {

  @Override public void onReceive(Context context, Intent intent) {
    if (intent.getAction() != null &&
        intent.getAction()
              .equals("android.intent.action.BOOT_COMPLETED")) {
      for (Notification data : NotificationManager.getAllNotifications(context)) {
        Date now = new Date();
        Date setTime = new Date(data.reminderDate);
        // Reminders missed while the device was off fire ten minutes from now.
        if (now.after(setTime)) {
          // Example: a reminder due at 08:00 that is seen at a 09:00 boot is set for 09:10 (600000
          // ms ahead).
          setTime = new Date(now.getTime() + 1000 * 60 * 10);
        }
        NotificationManager.schedule(context, data.notificationId, setTime, data.interval,
                                     data.message, data.action, data.sound, data.recurring);
      }
    } else {
      // While the game is in the foreground, nothing is shown.
      if (AppActivity.sActivity == null || AppActivity.sActivity.isPaused()) {
        // A missing id extra gives 0.
        int id = intent.getIntExtra("notification_id_key", 0);
        String message = intent.getStringExtra("notification_message_key");
        String sound = intent.getStringExtra("notification_sound_key");
        // The notification is always shown as a one-off here.
        boolean recurring = false;
        NotificationManager.showNotification(context, id, message, sound, recurring);
      }
    }
  }
}
