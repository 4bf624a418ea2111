/*
 * Reports gameplay and app events to several analytics backends at once: Firebase Analytics, the
 * Facebook app events logger and Flurry, with Adjust and GameAnalytics added for some level events
 * and a Crashlytics log line written first as a breadcrumb. Every public method does no work at
 * call time; it wraps its work in a lambda handed to GdprManager.addTaskToQueue under the
 * "app_analytics" key. Each lambda builds a separate parameter container per backend, because
 * Firebase and Facebook take Bundles while Flurry takes a map of strings. All lambdas reach the
 * platform through the static AppActivity.sActivity, so it has to be available when a task runs.
 * Some Flurry timed events opened by one method are closed by another, so the order of calls
 * matters.
 */
package com.zenrilix.election.knockout;

import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.zenrilix.election.knockout.gdprmanager.GdprManager;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.gameanalytics.sdk.GAProgressionStatus;
import com.gameanalytics.sdk.GameAnalytics;
import com.google.android.gms.common.util.Strings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no fields; every method is static and keeps nothing between calls.
 */
public class AnalyticsManager {

    /**
     * Sends a generic event whose name is the category on all three backends, with action and
     * label always attached and value only when present. For example, a value of "   " makes
     * hasValue false, so no "value" key is added anywhere and the Crashlytics line omits the value
     * part.
     */
    public static void sendEvent(String category, String action, String label, String value) {
        GdprManager.addTaskToQueue("app_analytics", () -> {
            // Computed once and reused for the log line and all three containers, so every backend
            // sees the same decision about the value.
            boolean hasValue = !Strings.isEmptyOrWhitespace(value);
            if (hasValue) {
                FirebaseCrashlytics.getInstance().log("Send Event: category: " + category + " action: " + action + " label: " + label + " value: " + value);
            } else {
                FirebaseCrashlytics.getInstance().log("Send Event: category: " + category + " action: " + action + " label: " + label);
            }
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putString("label", label);
            if (hasValue) {
                bundle.putString("value", value);
            }
            // The caller's category is passed through unchanged as the Firebase event name.
            FirebaseAnalytics.getInstance(AppActivity.sActivity).logEvent(category, bundle);
            AppEventsLogger logger = AppEventsLogger.newLogger(AppActivity.sActivity);
            Bundle fbBundle = new Bundle();
            fbBundle.putString("action", action);
            fbBundle.putString("label", label);
            if (hasValue) {
                fbBundle.putString("value", value);
            }
            logger.logEvent(category, fbBundle);
            Map<String, String> flurryBundle = new HashMap<>();
            flurryBundle.put("action", action);
            flurryBundle.put("label", label);
            if (hasValue) {
                flurryBundle.put("value", value);
            }
            FlurryAgent.logEvent(category, flurryBundle);
        });
    }

    /**
     * Sends one "match_result" event carrying nine fields to Firebase, Facebook and Flurry.
     * Rounds, match time and knockdown counts stay typed for the two Bundles but are converted
     * with String.valueOf for Flurry, whose map holds only strings. The two flags arrive as
     * strings and are copied as they are.
     */
    public static void sendFightResultEvent(String opponent, String winner, String wonBy, int rounds, long matchTime, int playerKds, int opponentKds, String hasPreviouslyBeatOpponent, String isOnCasual) {
        GdprManager.addTaskToQueue("app_analytics", () -> {
            FirebaseCrashlytics.getInstance().log("match_result Event opponent " + opponent + ", winner " + winner + ", wonBy " + wonBy + ", rounds " + rounds + ", match time " + matchTime + ", player KDs " + playerKds + ", opponent KDs " + opponentKds + ", has previously beat opponent " + hasPreviouslyBeatOpponent + ", is playing on casual " + isOnCasual);
            Bundle firebaseBundle = new Bundle();
            firebaseBundle.putString("opponent", opponent);
            firebaseBundle.putString("winner", winner);
            firebaseBundle.putString("wonBy", wonBy);
            firebaseBundle.putInt("rounds", rounds);
            firebaseBundle.putLong("matchTime", matchTime);
            firebaseBundle.putInt("playerKds", playerKds);
            firebaseBundle.putInt("opponentKds", opponentKds);
            firebaseBundle.putString("hasPreviouslyBeatOpponent", hasPreviouslyBeatOpponent);
            firebaseBundle.putString("isOnCasual", isOnCasual);

            FirebaseAnalytics.getInstance(AppActivity.sActivity).logEvent("match_result", firebaseBundle);

            AppEventsLogger logger = AppEventsLogger.newLogger(AppActivity.sActivity);
            Bundle facebookBundle = new Bundle();
            facebookBundle.putString("opponent", opponent);
            facebookBundle.putString("winner", winner);
            facebookBundle.putString("wonBy", wonBy);
            facebookBundle.putInt("rounds", rounds);
            facebookBundle.putLong("matchTime", matchTime);
            facebookBundle.putInt("playerKds", playerKds);
            facebookBundle.putInt("opponentKds", opponentKds);
            facebookBundle.putString("hasPreviouslyBeatOpponent", hasPreviouslyBeatOpponent);
            facebookBundle.putString("isOnCasual", isOnCasual);
            // Unlike the Firebase call, this overload passes matchTime as the event's value to sum
            // (the long widens to double), so Facebook also aggregates match durations alongside
            // the parameters.
            logger.logEvent("match_result", matchTime, facebookBundle);

            Map<String, String> flurryBundle = new HashMap<>();
            flurryBundle.put("opponent", opponent);
            flurryBundle.put("winner", winner);
            flurryBundle.put("wonBy", wonBy);
            flurryBundle.put("rounds", String.valueOf(rounds));
            flurryBundle.put("matchTime", String.valueOf(matchTime));
            flurryBundle.put("playerKds", String.valueOf(playerKds));
            flurryBundle.put("opponentKds", String.valueOf(opponentKds));
            flurryBundle.put("hasPreviouslyBeatOpponent", hasPreviouslyBeatOpponent);
            flurryBundle.put("isOnCasual", isOnCasual);
            FlurryAgent.logEvent("match_result", flurryBundle);
        });
    }

    /**
     * Records the end of a level on Firebase and Facebook as a "level_end" event. For Flurry it
     * logs no new event; it calls endTimedEvent under the name "level_end", passing the level
     * parameters to that call.
     */
    public static void sendLevelEndEvent(int level, int levelAttempt) {
        GdprManager.addTaskToQueue("app_analytics", () -> {
            FirebaseCrashlytics.getInstance().log("Level End Event " + level + " levelAttempt: " + levelAttempt);
            Bundle bundle = new Bundle();
            // The int arguments are widened to long for the Firebase Bundle, whereas the Facebook
            // Bundle below holds them as strings.
            bundle.putLong("level", level);
            bundle.putLong("levelAttempt", levelAttempt);
            FirebaseAnalytics.getInstance(AppActivity.sActivity).logEvent("level_end", bundle);
            AppEventsLogger logger = AppEventsLogger.newLogger(AppActivity.sActivity);
            Bundle fbBundle = new Bundle();
            fbBundle.putString("level", String.valueOf(level));
            fbBundle.putString("levelAttempt", String.valueOf(levelAttempt));
            logger.logEvent("level_end", fbBundle);
            Map<String, String> params = new HashMap<>();
            params.put("level", String.valueOf(level));
            params.put("levelAttempt", String.valueOf(levelAttempt));
            FlurryAgent.endTimedEvent("level_end", params);
        });
    }

    /**
     * Reports a failed level like sendLevelEndEvent, ending a Flurry timed event named
     * "level_fail", and also sends an Adjust event with the token "level_fail" and a GameAnalytics
     * progression event with status Fail.
     */
    public static void sendLevelFailedEvent(int level, int levelAttempt) {
        GdprManager.addTaskToQueue("app_analytics", () -> {
            FirebaseCrashlytics.getInstance().log("Level Failed Event " + level + " levelAttempt: " + levelAttempt);
            Bundle bundle = new Bundle();
            bundle.putLong("level", level);
            bundle.putLong("levelAttempt", levelAttempt);
            FirebaseAnalytics.getInstance(AppActivity.sActivity).logEvent("level_fail", bundle);
            AppEventsLogger logger = AppEventsLogger.newLogger(AppActivity.sActivity);
            Bundle fbBundle = new Bundle();
            fbBundle.putString("level", String.valueOf(level));
            fbBundle.putString("levelAttempt", String.valueOf(levelAttempt));
            logger.logEvent("level_fail", fbBundle);
            Map<String, String> params = new HashMap<>();
            params.put("level", String.valueOf(level));
            params.put("levelAttempt", String.valueOf(levelAttempt));
            FlurryAgent.endTimedEvent("level_fail", params);
            Adjust.trackEvent(new AdjustEvent("level_fail"));
            Map<String, Object> gaParams = new HashMap<>();
            // The attempt count is autoboxed to Integer because the GameAnalytics field map is
            // typed Map<String, Object>.
            gaParams.put("levelAttempt", levelAttempt);
            GameAnalytics.addProgressionEvent(GAProgressionStatus.Fail, String.valueOf(level), gaParams); // Level must be passed as String for progression events
        });
    }

    /**
     * Logs "level_restart" to Firebase and Facebook, opens a Flurry timed event (the third
     * argument true) and sends an Adjust event; unlike start, fail and up it sends nothing to
     * GameAnalytics.
     */
    public static void sendLevelRestartEvent(int level, int levelAttempt) {
        GdprManager.addTaskToQueue("app_analytics", () -> {
            FirebaseCrashlytics.getInstance().log("Level Restart Event " + level + " levelAttempt: " + levelAttempt);
            Bundle bundle = new Bundle();
            bundle.putLong("level", level);
            bundle.putLong("levelAttempt", levelAttempt);
            FirebaseAnalytics.getInstance(AppActivity.sActivity).logEvent("level_restart", bundle);
            AppEventsLogger logger = AppEventsLogger.newLogger(AppActivity.sActivity);
            Bundle fbBundle = new Bundle();
            fbBundle.putString("level", String.valueOf(level));
            fbBundle.putString("levelAttempt", String.valueOf(levelAttempt));
            logger.logEvent("level_restart", fbBundle);
            Map<String, String> params = new HashMap<>();
            params.put("level", String.valueOf(level));
            params.put("levelAttempt", String.valueOf(levelAttempt));
            FlurryAgent.logEvent("level_restart", params, true);
            Adjust.trackEvent(new AdjustEvent("level_restart"));
        });
    }

    /**
     * Opens a level on every backend: Firebase and Facebook get "level_start", Flurry starts a
     * timed "level_start" event, Adjust gets "level_start", and GameAnalytics gets a Start
     * progression for this level that its Fail and Complete statuses, sent by sendLevelFailedEvent
     * and sendLevelUpEvent, refer back to by the same level string.
     */
    public static void sendLevelStartEvent(int level, int levelAttempt) {
        GdprManager.addTaskToQueue("app_analytics", () -> {
            FirebaseCrashlytics.getInstance().log("Level Start Event " + level + " levelAttempt: " + levelAttempt);
            Bundle bundle = new Bundle();
            bundle.putLong("level", level);
            bundle.putLong("levelAttempt", levelAttempt);
            FirebaseAnalytics.getInstance(AppActivity.sActivity).logEvent("level_start", bundle);
            AppEventsLogger logger = AppEventsLogger.newLogger(AppActivity.sActivity);
            Bundle fbBundle = new Bundle();
            fbBundle.putString("level", String.valueOf(level));
            fbBundle.putString("levelAttempt", String.valueOf(levelAttempt));
            logger.logEvent("level_start", fbBundle);
            Map<String, String> params = new HashMap<>();
            params.put("level", String.valueOf(level));
            params.put("levelAttempt", String.valueOf(levelAttempt));
            FlurryAgent.logEvent("level_start", params, true);
            Adjust.trackEvent(new AdjustEvent("level_start"));
            Map<String, Object> gaParams = new HashMap<>();
            gaParams.put("levelAttempt", levelAttempt);
            GameAnalytics.addProgressionEvent(GAProgressionStatus.Start, String.valueOf(level), gaParams); // Level must be passed as String for progression events
        });
    }

    /**
     * Records a completed level under different names per backend: "level_up" on Firebase and
     * Flurry, "fb_mobile_level_achieved" on Facebook, "level_complete" on Adjust, and a Complete
     * progression on GameAnalytics.
     */
    public static void sendLevelUpEvent(int level, int levelAttempt) {
        GdprManager.addTaskToQueue("app_analytics", () -> {
            FirebaseCrashlytics.getInstance().log("Level Up Event " + level + " levelAttempt: " + levelAttempt);
            Bundle bundle = new Bundle();
            bundle.putLong("level", level);
            bundle.putLong("levelAttempt", levelAttempt);
            FirebaseAnalytics.getInstance(AppActivity.sActivity).logEvent("level_up", bundle);
            AppEventsLogger logger = AppEventsLogger.newLogger(AppActivity.sActivity);
            Bundle fbBundle = new Bundle();
            // Facebook gets the level under the key "fb_level" to match the
            // "fb_mobile_level_achieved" event name, while levelAttempt keeps its plain key.
            fbBundle.putString("fb_level", String.valueOf(level));
            fbBundle.putString("levelAttempt", String.valueOf(levelAttempt));
            logger.logEvent("fb_mobile_level_achieved", fbBundle);
            Map<String, String> params = new HashMap<>();
            params.put("level", String.valueOf(level));
            params.put("levelAttempt", String.valueOf(levelAttempt));
            // Opened as a timed event like level_start and level_restart.
            FlurryAgent.logEvent("level_up", params, true);
            Adjust.trackEvent(new AdjustEvent("level_complete"));
            Map<String, Object> gaParams = new HashMap<>();
            gaParams.put("levelAttempt", levelAttempt);
            GameAnalytics.addProgressionEvent(GAProgressionStatus.Complete, String.valueOf(level), gaParams); // Level must be passed as String for progression events
        });
    }

    /**
     * Firebase receives the name through setCurrentScreen, with screenName used both as the screen
     * name and as the class override, while Facebook and Flurry have no such call and get a custom
     * "screen_view" event with a "screen" parameter instead.
     */
    public static void sendScreenView(String screenName) {
        GdprManager.addTaskToQueue("app_analytics", () -> {
            FirebaseCrashlytics.getInstance().log("Screen: " + screenName);
            FirebaseAnalytics.getInstance(AppActivity.sActivity).setCurrentScreen(AppActivity.sActivity, screenName, screenName);
            AppEventsLogger logger = AppEventsLogger.newLogger(AppActivity.sActivity);
            Bundle params = new Bundle();
            params.putString("screen", screenName);
            logger.logEvent("screen_view", params);
            Map<String, String> flurryBundle = new HashMap<>();
            flurryBundle.put("screen", screenName);
            FlurryAgent.logEvent("screen_view", flurryBundle);
        });
    }

    /**
     * Reports coins spent on an item under each backend's own vocabulary. For itemName "hat" and
     * coinCount 50, Firebase gets "spend_virtual_currency" with value 50L and currency name
     * "coins", Facebook gets "fb_mobile_spent_credits" with 50.0 as the value to sum and the item
     * as content id, and Flurry gets "spend_coins" with "coins" mapped to "50".
     */
    public static void sendSpentCoinsEvent(String itemName, int coinCount) {
        GdprManager.addTaskToQueue("app_analytics", () -> {
            FirebaseCrashlytics.getInstance().log("Spent Coins Event " + itemName + " " + coinCount);
            Bundle bundle = new Bundle();
            bundle.putString("item_name", itemName);
            // The currency name is fixed, so every spend reported here is counted as coins
            // whatever the caller spends.
            bundle.putString("virtual_currency_name", "coins");
            bundle.putLong("value", coinCount);
            FirebaseAnalytics.getInstance(AppActivity.sActivity).logEvent("spend_virtual_currency", bundle);
            AppEventsLogger logger = AppEventsLogger.newLogger(AppActivity.sActivity);
            Bundle fbBundle = new Bundle();
            fbBundle.putString("fb_content_id", itemName);
            fbBundle.putString("fb_content_type", "product");
            logger.logEvent("fb_mobile_spent_credits", coinCount, fbBundle);
            Map<String, String> flurryBundle = new HashMap<>();
            flurryBundle.put("product", itemName);
            flurryBundle.put("coins", String.valueOf(coinCount));
            FlurryAgent.logEvent("spend_coins", flurryBundle);
        });
    }

    /**
     * Sends a timing as an event named by the category. The timing goes into the Firebase "value"
     * key as a long and into the Facebook value to sum, while the Flurry map carries only action
     * and label.
     */
    public static void sendTiming(String category, String action, String label, int timing) {
        GdprManager.addTaskToQueue("app_analytics", () -> {
            FirebaseCrashlytics.getInstance().log("Send Timing: category: " + category + " action: " + action + " label: " + label + " Timing " + timing);
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putString("label", label);
            bundle.putLong("value", timing);
            FirebaseAnalytics.getInstance(AppActivity.sActivity).logEvent(category, bundle);
            AppEventsLogger logger = AppEventsLogger.newLogger(AppActivity.sActivity);
            Bundle fbBundle = new Bundle();
            fbBundle.putString("action", action);
            fbBundle.putString("label", label);
            logger.logEvent(category, timing, fbBundle);
            Map<String, String> flurryBundle = new HashMap<>();
            flurryBundle.put("action", action);
            flurryBundle.put("label", label);
            FlurryAgent.logEvent(category, flurryBundle);
        });
    }

    /**
     * Starts the tutorial on Firebase with no parameters and opens the Flurry timed event
     * "tutorial_timing" (the second argument true); nothing is sent to Facebook here.
     */
    public static void sendTutorialBeganEvent() {
        GdprManager.addTaskToQueue("app_analytics", () -> {
            FirebaseCrashlytics.getInstance().log("Tutorial Began");
            FirebaseAnalytics.getInstance(AppActivity.sActivity).logEvent("tutorial_begin", null);
            // The Flurry duration runs from here until sendTutorialCompleteEvent ends the same
            // "tutorial_timing" name, so this call has to come first for Flurry to measure the
            // tutorial.
            FlurryAgent.logEvent("tutorial_timing", true);
        });
    }

    /**
     * Marks the tutorial done on Firebase and, with an empty parameter Bundle, under the Facebook
     * standard name "fb_mobile_tutorial_completion", then closes the Flurry timed event opened by
     * sendTutorialBeganEvent.
     */
    public static void sendTutorialCompleteEvent() {
        GdprManager.addTaskToQueue("app_analytics", () -> {
            FirebaseCrashlytics.getInstance().log("Tutorial Complete");
            FirebaseAnalytics.getInstance(AppActivity.sActivity).logEvent("tutorial_complete", null);
            AppEventsLogger logger = AppEventsLogger.newLogger(AppActivity.sActivity);
            logger.logEvent("fb_mobile_tutorial_completion", new Bundle());
            FlurryAgent.endTimedEvent("tutorial_timing");
        });
    }

    /**
     * Sets the same user id on Firebase and on the static Facebook logger; Flurry, Adjust and
     * GameAnalytics are not told the id here.
     */
    public static void setUserID(String userId) {
        GdprManager.addTaskToQueue("app_analytics", () -> {
            FirebaseAnalytics.getInstance(AppActivity.sActivity).setUserId(userId);
            AppEventsLogger.setUserID(userId);
        });
    }

    /**
     * Sets one user property on Firebase and mirrors it to Facebook as a Bundle holding the single
     * key and value.
     */
    public static void setUserProperty(String property, String value) {
        GdprManager.addTaskToQueue("app_analytics", () -> {
            FirebaseAnalytics.getInstance(AppActivity.sActivity).setUserProperty(property, value);
            Bundle bundle = new Bundle();
            bundle.putString(property, value);
            // The callback body is empty, so the result of the Facebook request, success or error,
            // is never observed and nothing depends on it.
            AppEventsLogger.updateUserProperties(bundle, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                }
            });
        });
    }
}
