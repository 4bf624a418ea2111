// Stand-in for the Adjust SDK: records each call as one log line (tag "Adjust").
package com.adjust.sdk;

import android.util.Log;

public class Adjust {

    private static final String TAG = "Adjust";

    public static void setOfflineMode(boolean enabled) {
        Log.i(TAG, "setOfflineMode " + enabled);
    }

    public static void trackEvent(AdjustEvent event) {
        StringBuilder line = new StringBuilder("trackEvent ").append(event.eventToken);
        if (event.revenue != null) {
            line.append(" revenue=").append(event.revenue).append(" currency=").append(event.currency);
        }
        if (event.orderId != null) {
            line.append(" orderId=").append(event.orderId);
        }
        Log.i(TAG, line.toString());
    }
}
