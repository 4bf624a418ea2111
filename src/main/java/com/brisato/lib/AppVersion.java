package com.brisato.lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Calendar;
import java.util.Locale;

/** Versions of the system and of installed apps, the hour and the language. */
public final class AppVersion {

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public static int getAppVersion(Context context) {
        return getPackageVersion(context, context.getPackageName());
    }

    /** The package's versionCode, -1 when it is not installed. */
    public static int getPackageVersion(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static boolean isInstalled(Context context, String packageName) {
        return getPackageVersion(context, packageName) >= 0;
    }

    /** True from fromHour:00 until just before toHour:00, local time. */
    public static boolean isTimeBetween(int fromHour, int toHour) {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour >= fromHour && hour < toHour;
    }

    /** 1 for Chinese, 3 otherwise; from the device's locale, or else from the context's. */
    public static int getLanguage(Context context, boolean systemLocale) {
        Locale locale = systemLocale ? Locale.getDefault()
                : context.getResources().getConfiguration().locale;
        return locale != null && "zh".equals(locale.getLanguage()) ? 1 : 3;
    }
}
