// Stand-in for the GameAnalytics SDK: records each call as one log line (tag "GameAnalytics"),
// with the fields' keys sorted.
package com.gameanalytics.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class GameAnalytics {

    private static final String TAG = "GameAnalytics";

    public static void configureAvailableResourceCurrencies(String... currencies) {
        Log.i(TAG, "configureAvailableResourceCurrencies " + Arrays.toString(currencies));
    }

    public static void configureAutoDetectAppVersion(boolean enabled) {
        Log.i(TAG, "configureAutoDetectAppVersion " + enabled);
    }

    public static void setEnabledVerboseLog(boolean enabled) {
        Log.i(TAG, "setEnabledVerboseLog " + enabled);
    }

    public static void initialize(Activity activity, String gameKey, String secretKey) {
        // The secret key is kept out of the log.
        Log.i(TAG, "initialize " + gameKey);
    }

    public static void addProgressionEvent(GAProgressionStatus status, String progression01, Map<String, Object> fields) {
        Log.i(TAG, "addProgressionEvent " + status + " " + progression01 + " " + new TreeMap<>(fields));
    }
}
