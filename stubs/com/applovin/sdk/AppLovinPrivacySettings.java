// Stand-in for the AppLovin SDK's privacy settings: the user's consent is stored in the
// app's shared preferences (default false).
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {

    private static final String PREFS_NAME = "applovin_privacy";
    private static final String KEY_HAS_USER_CONSENT = "has_user_consent";

    public static void setHasUserConsent(boolean consent, Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
               .edit()
               .putBoolean(KEY_HAS_USER_CONSENT, consent)
               .apply();
    }

    /** Test hook: the consent last given, false before any. */
    public static boolean hasUserConsent(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                      .getBoolean(KEY_HAS_USER_CONSENT, false);
    }
}
