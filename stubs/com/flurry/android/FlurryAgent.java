// Stand-in for the Flurry SDK's FlurryAgent and its Builder: records each call as one log line
// (tag "Flurry"), with the parameters' keys sorted.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class FlurryAgent {

    private static final String TAG = "Flurry";

    /**
     * Returns nothing here, while the library's logEvent overloads return a
     * FlurryEventRecordStatus.
     */
    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "logEvent " + eventId + " " + new TreeMap<>(parameters));
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        Log.i(TAG, "logEvent " + eventId + " " + new TreeMap<>(parameters) + " timed=" + timed);
    }

    public static void logEvent(String eventId, boolean timed) {
        Log.i(TAG, "logEvent " + eventId + " timed=" + timed);
    }

    public static void endTimedEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "endTimedEvent " + eventId + " " + new TreeMap<>(parameters));
    }

    public static void endTimedEvent(String eventId) {
        Log.i(TAG, "endTimedEvent " + eventId);
    }

    public static class Builder {

        private boolean dataSaleOptOut;
        private boolean captureUncaughtExceptions;
        private boolean includeBackgroundSessionsInMetrics;
        private int logLevel;
        private int performanceMetrics;

        public Builder withDataSaleOptOut(boolean dataSaleOptOut) {
            this.dataSaleOptOut = dataSaleOptOut;
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean captureUncaughtExceptions) {
            this.captureUncaughtExceptions = captureUncaughtExceptions;
            return this;
        }

        public Builder withIncludeBackgroundSessionsInMetrics(boolean includeBackgroundSessionsInMetrics) {
            this.includeBackgroundSessionsInMetrics = includeBackgroundSessionsInMetrics;
            return this;
        }

        public Builder withLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Builder withPerformanceMetrics(int performanceMetrics) {
            this.performanceMetrics = performanceMetrics;
            return this;
        }

        /**
         * Only writes the log line and ignores the context, whereas the library's build
         * initialises the agent with this key.
         */
        public void build(Context context, String apiKey) {
            Log.i(TAG, "build " + apiKey
                    + " dataSaleOptOut=" + dataSaleOptOut
                    + " captureUncaughtExceptions=" + captureUncaughtExceptions
                    + " includeBackgroundSessionsInMetrics=" + includeBackgroundSessionsInMetrics
                    + " logLevel=" + logLevel
                    + " performanceMetrics=" + performanceMetrics);
        }
    }
}
