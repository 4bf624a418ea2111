package com.brisato.lib.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/** The SDK's settings; the fields are public so a host (or a test) may change them. */
public final class AppConfig {
    private static AppConfig instance;

    public String channel = "";
    public int classId = 0;
    public boolean testMode = false;
    public boolean hasDriver = false;
    public boolean DEBUG = false;
    /** Time between two push checks. */
    public long checkInterval = 60 * 60 * 1000L;
    /** Least time between two checks of all packages. */
    public long fullCheckInterval = 4 * 60 * 60 * 1000L;

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /** Takes the channel and class id from the app's manifest meta-data when it has them. */
    public void init(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                channel = info.metaData.getString("BRISATO_CHANNEL", channel);
                classId = info.metaData.getInt("BRISATO_CLASSID", classId);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /** Push messages are shown only while the app may post notifications. */
    public static boolean isPushEnabled(Context context) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.areNotificationsEnabled();
    }
}
