// Stand-in for the Facebook SDK's settings: records each call as one log line (tag "Facebook").
package com.facebook;

import android.util.Log;

public class FacebookSdk {

    private static boolean sAutoLogAppEventsEnabled;

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        sAutoLogAppEventsEnabled = enabled;
        Log.i("Facebook", "setAutoLogAppEventsEnabled " + enabled);
    }
}
