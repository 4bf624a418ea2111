// Stand-in for the Facebook SDK's settings: records each call as one log line (tag "Facebook").
package com.facebook;

import android.util.Log;

public class FacebookSdk {

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        Log.i("Facebook", "setAutoLogAppEventsEnabled " + enabled);
    }
}
