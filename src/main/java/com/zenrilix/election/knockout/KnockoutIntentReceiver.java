package com.zenrilix.election.knockout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrilix.election.knockout.data.Notification;

import java.util.Date;

/**
 * This is the main receiver for scheduled notifications
 */
public class KnockoutIntentReceiver extends BroadcastReceiver {

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // check if we are in scheduling mode
        if ( intent.getAction() != null && intent.getAction().equals( Intent.ACTION_BOOT_COMPLETED ) ) {
            // schedule all notifications
            for ( Notification notification : NotificationManager.getAllNotifications(context) ) {
                Date currentDate = new Date();
                // An overdue reminder is moved to 10 minutes (600,000 ms) after the current time,
                // so every overdue one is scheduled for about the same moment.
                Date alarmTime = new Date( notification.reminderDate );

                // schedule or re-schedule the notification, if past the alarm time is 10 minutes from now
                if ( currentDate.after(alarmTime) )
                    alarmTime = new Date( currentDate.getTime() + 1000L*60*10 ); // 10 minutes from now

                NotificationManager.schedule(
                        context,
                        notification.notificationId,
                        alarmTime,
                        notification.interval,
                        notification.message,
                        notification.action,
                        notification.sound,
                        notification.recurring);
            }
        } else { // otherwise notify
            // Extras are read by these literal keys; a missing id falls back to 0 and a missing
            // message or sound comes back as null. Any intent other than boot completed, including
            // one with no action, lands here.
            int notificationId = intent.getIntExtra("notification_id_key", 0);
            String message = intent.getStringExtra("notification_message_key");
            String sound = intent.getStringExtra("notification_sound_key");

            NotificationManager.showNotification(context, notificationId, message, sound, false);
        }
    }
}
