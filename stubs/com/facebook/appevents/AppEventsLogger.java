// Stand-in for the Facebook SDK's AppEventsLogger: records each call as one log line
// (tag "Facebook"), with the bundle's keys sorted.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.util.Map;
import java.util.TreeMap;

public class AppEventsLogger {

    private static final String TAG = "Facebook";

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, "logEvent " + eventName + " " + format(parameters));
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Log.i(TAG, "logEvent " + eventName + " " + valueToSum + " " + format(parameters));
    }

    public static void setUserID(String userID) {
        Log.i(TAG, "setUserID " + userID);
    }

    public static void updateUserProperties(Bundle userProperties, GraphRequest.Callback callback) {
        Log.i(TAG, "updateUserProperties " + format(userProperties));
        // The callback runs at once on the calling thread, unlike the library, which completes it
        // after a network request.
        callback.onCompleted(new GraphResponse());
    }

    private static String format(Bundle bundle) {
        Map<String, Object> sorted = new TreeMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                sorted.put(key, bundle.get(key));
            }
        }
        return sorted.toString();
    }
}
