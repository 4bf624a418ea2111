/*
 * Keeps a JSON record of scheduled local notifications in the default shared preferences and sets
 * AlarmManager broadcasts to ExceptioNullIntentReceiver that carry the notification fields as
 * extras. schedule replaces the stored record for an id and then sets its alarm. showNotification
 * posts the system notification and deletes the record if it is not recurring. getAllNotifications
 * reads the records back as Notification objects. The permission request and
 * scheduleLocalNotification both go through AppActivity.sActivity, so that field must be set
 * before they are called.
 */
package com.zenrilix.election.knockout;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.zenrilix.election.knockout.data.Notification;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationManager
{
    public static final String NOTIFICATION_ID_KEY = "notification_id_key";
    public static final String NOTIFICATION_MESSAGE_KEY = "notification_message_key";
    public static final String NOTIFICATION_INTERVAL_KEY = "notification_interval_key";
    public static final String NOTIFICATION_TIME_KEY = "notification_time_key";
    public static final String NOTIFICATION_ACTION_KEY = "notification_action_key";
    public static final String NOTIFICATION_SOUND_KEY = "notification_sound_key";
    public static final String NOTIFICATION_RECURRING_KEY = "notification_recurring_key";
    public static final String NOTIFICATION_CHANNEL_ID = "notification_channel_id";

    /**
     * Passed with the POST_NOTIFICATIONS request so the activity's permission callback can
     * recognise the reply.
     */
    public static final int NOTIFICATION_REQUEST_CODE = 1001;

    /**
     * Read-modify-write of the whole map stored under "all_notifications_key", where each record
     * is keyed by its id as a string and times are epoch milliseconds. apply writes
     * asynchronously. If the stored JSON fails to parse, the error is logged and nothing is
     * written.
     */
    public static void addNotification(Context context, int notificationId, long notificationTime, long notificationInterval, String notificationMessage, String notificationAction, String notificationSound, boolean notificationRecurring)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String allNotificationsJSON = sharedPreferences.getString("all_notifications_key", "{}");

        try
        {
            JSONObject allNotificationsObject = new JSONObject(allNotificationsJSON);

            JSONObject notificationObject = new JSONObject();
            notificationObject.put(NOTIFICATION_ID_KEY, notificationId);
            notificationObject.put(NOTIFICATION_TIME_KEY, notificationTime);
            notificationObject.put(NOTIFICATION_INTERVAL_KEY, notificationInterval);
            notificationObject.put(NOTIFICATION_MESSAGE_KEY, notificationMessage);
            notificationObject.put(NOTIFICATION_ACTION_KEY, notificationAction);
            notificationObject.put(NOTIFICATION_SOUND_KEY, notificationSound);
            notificationObject.put(NOTIFICATION_RECURRING_KEY, notificationRecurring);
            
            // put on an existing key would replace it anyway, so there is only ever one record per
            // id.
            allNotificationsObject.remove(Integer.toString(notificationId));

            allNotificationsObject.put(Integer.toString(notificationId), notificationObject);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("all_notifications_key", allNotificationsObject.toString());
            editor.apply();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Implemented in native code. Below API 33 it is called with true straight away, because no
     * permission request is made there.
     */
    public static native void onNotificationConfirmed(boolean confirmed);
    
    /**
     * Cancels every notification the app has posted; stored records and pending alarms are left in
     * place.
     */
    public static void dismissNotification(Context context)
    {
        android.app.NotificationManager notificationManager = (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
    
    /**
     * Builds one Notification per value that is a JSON object and skips other values; the default
     * "{}" gives an empty list.
     */
    public static List<Notification> getAllNotifications(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String allNotificationsJSON = sharedPreferences.getString("all_notifications_key", "{}");

        List<Notification> allNotifications = new ArrayList<Notification>();

        try
        {
            JSONObject allNotificationsObject = new JSONObject(allNotificationsJSON);

            // json keys
            Iterator<String> keys = allNotificationsObject.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                if (allNotificationsObject.get(key) instanceof JSONObject)
                {
                    JSONObject notificationObject = (JSONObject)allNotificationsObject.get(key);
                    
                    // A record missing any field throws a JSONException here. That ends the whole
                    // loop, so the returned list holds only the records read before it. Order
                    // follows the JSONObject key iteration.
                    int notificationId = notificationObject.getInt(NOTIFICATION_ID_KEY);
                    long notificationTime = notificationObject.getLong(NOTIFICATION_TIME_KEY);
                    long notificationInterval = notificationObject.getLong(NOTIFICATION_INTERVAL_KEY);
                    String notificationMessage = notificationObject.getString(NOTIFICATION_MESSAGE_KEY);
                    String notificationAction = notificationObject.getString(NOTIFICATION_ACTION_KEY);
                    String notificationSound = notificationObject.getString(NOTIFICATION_SOUND_KEY);
                    boolean notificationRecurring = notificationObject.getBoolean(NOTIFICATION_RECURRING_KEY);

                    allNotifications.add(new Notification(notificationId,
                                                          notificationTime,
                                                          notificationInterval,
                                                          notificationMessage,
                                                          notificationAction,
                                                          notificationSound,
                                                          notificationRecurring));
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return allNotifications;
    }

    /**
     * From API 33 the answer arrives through the activity's permission callback with
     * NOTIFICATION_REQUEST_CODE.
     */
    public static void registerNotifications()
    {
        // Uses AppActivity.sActivity for the request, so it must be set before this is called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            String[] neededPermissions = new String[] {Manifest.permission.POST_NOTIFICATIONS};
            ActivityCompat.requestPermissions(AppActivity.sActivity, neededPermissions, NOTIFICATION_REQUEST_CODE);
        }
        else
        {
            NotificationManager.onNotificationConfirmed(true);
        }
    }
    
    /**
     * Deletes only the stored record; an alarm already set for this id still fires. An unknown id
     * leaves the map unchanged.
     */
    public static void removeNotification(Context context, int notificationId)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String allNotificationsJSON = sharedPreferences.getString("all_notifications_key", "{}");

        try
        {
            JSONObject allNotificationsObject = new JSONObject(allNotificationsJSON);

            allNotificationsObject.remove(Integer.toString(notificationId));

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("all_notifications_key", allNotificationsObject.toString());
            editor.apply();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Does nothing when the time is null. The record is written before the alarm is set. The
     * interval and the recurring flag are kept only in the stored record, not in the intent
     * extras.
     */
    public static void schedule(Context context, int notificationId, Date notificationTime, long notificationInterval, String notificationMessage, String notificationAction, String notificationSound, boolean notificationRecurring)
    {
        if (null != notificationTime)
        {
            Intent intent = new Intent(context, ExceptioNullIntentReceiver.class);
            intent.putExtra(NOTIFICATION_ID_KEY, notificationId);
            intent.putExtra(NOTIFICATION_TIME_KEY, notificationTime.getTime());
            intent.putExtra(NOTIFICATION_MESSAGE_KEY, notificationMessage);
            intent.putExtra(NOTIFICATION_ACTION_KEY, notificationAction);
            intent.putExtra(NOTIFICATION_SOUND_KEY, notificationSound);
            
            removeNotification(context, notificationId);
            addNotification(context, notificationId, notificationTime.getTime(), notificationInterval, notificationMessage, notificationAction, notificationSound, notificationRecurring);

            // FLAG_CANCEL_CURRENT cancels an existing PendingIntent that matches this one, so
            // rescheduling an id replaces its old alarm. API 31 and up require an explicit
            // mutability flag, hence FLAG_IMMUTABLE there.
            int pendingIntentFlag = PendingIntent.FLAG_CANCEL_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                pendingIntentFlag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;
            }
            // The notification id is the request code, so different ids get separate
            // PendingIntents and do not overwrite each other's alarms.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, pendingIntentFlag);

            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

            // RTC_WAKEUP uses wall-clock time and wakes the device. A recurring entry first fires
            // at the given time and then repeats every interval milliseconds, with inexact timing;
            // otherwise a single alarm is set.
            if (notificationRecurring)
            {
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, notificationTime.getTime(), notificationInterval, pendingIntent);
            }
            else
            {
                alarmManager.set(AlarmManager.RTC_WAKEUP, notificationTime.getTime(), pendingIntent);
            }
        }
    }
    
    /**
     * The delay is in milliseconds and is cut to whole seconds by integer division, so 90500 ms
     * adds 90 seconds to the current time. The notification is scheduled as non-recurring with an
     * interval of 0.
     */
    public static void scheduleLocalNotification(int notificationId, long notificationDelay, String notificationMessage, String notificationAction, String notificationSound)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, (int)(notificationDelay / 1000));
        
        schedule(AppActivity.sActivity, notificationId, calendar.getTime(), 0, notificationMessage, notificationAction, notificationSound, false);
    }

    public static void showNotification(Context context, int notificationId, String notificationMessage, String notificationAction, boolean notificationRecurring)
    {
        notificationMessage = notificationMessage == null ? "" : notificationMessage;
        notificationAction = notificationAction == null ? "" : notificationAction;
        
        // The sound name is the action with its last extension removed, so "alarm.mp3" gives
        // "alarm" and "a.b.ogg" gives "a.b". A name without a dot is used unchanged as the raw
        // resource name.
        String notificationSound = notificationAction;
        if (notificationSound.contains("."))
        {
            notificationSound = notificationAction.substring(0, notificationAction.lastIndexOf('.'));
        }
        
        android.app.NotificationManager notificationManager = (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, AppActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using the id as the action makes each id's intent distinct, alongside the request code.
        // CLEAR_TOP with SINGLE_TOP brings an existing AppActivity forward instead of stacking a
        // new one.
        intent.setAction(String.valueOf(notificationId));

        int pendingIntentFlag = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            pendingIntentFlag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;
        }
        PendingIntent contentPendingIntent = PendingIntent.getActivity(context, notificationId, intent, pendingIntentFlag);

        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + notificationSound);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // On API 26 and up the channel is created only on first use, and its sound is fixed
            // then; later calls with a different sound do not change it, because an app cannot
            // alter a channel's sound after creation. Below API 26 the builder's setSound applies
            // to each notification.
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
            if (notificationChannel == null)
            {
                CharSequence name = context.getString(R.string.notification_channel_name);
                String description = context.getString(R.string.notification_channel_name);
                int importance = android.app.NotificationManager.IMPORTANCE_HIGH;
                notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
                notificationChannel.setDescription(description);
                notificationChannel.setShowBadge(true);

                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

                notificationChannel.setSound(soundUri, audioAttributes);

                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        android.app.Notification notification = new NotificationCompat.Builder(context.getApplicationContext(), NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
            .setContentIntent(contentPendingIntent)
            .setSound(soundUri)
            .setWhen(System.currentTimeMillis())
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(notificationMessage)
            .build();

        // Posting with an id that is already shown replaces that notification.
        notificationManager.notify(notificationId, notification);

        // Only non-recurring records are deleted after display; recurring ones stay so
        // getAllNotifications still lists them.
        if (! notificationRecurring)
        {
            removeNotification(context, notificationId);
        }
    }
}
