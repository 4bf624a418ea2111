package com.brisato.lib.controller;

import android.content.Context;
import android.content.Intent;

import com.brisato.lib.AppVersion;

import java.util.List;

/**
 * Intents towards the controller app.
 */
public final class IntentHelper {

    /** An intent for the activity action, or null when no installed activity answers it. */
    public static Intent createIntent(Context context, String action) {
        Intent intent = new Intent(action);
        List list = context.getPackageManager().queryIntentActivities(intent, 0);
        if (list == null || list.isEmpty()) {
            return null;
        }
        return intent;
    }

    /** True when a version of the controller app is already installed. */
    public static boolean hasPreviousVersion(Context context) {
        return AppVersion.isInstalled(context, "com.brisato")
                || AppVersion.isInstalled(context, "com.brisato.play");
    }
}
