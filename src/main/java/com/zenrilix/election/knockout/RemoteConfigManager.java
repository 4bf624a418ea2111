/*
 * Static wrappers that read typed values by key from the FirebaseRemoteConfig singleton. They
 * return only what the singleton currently holds and trigger no fetch. setConfigFetched is bound
 * to native code.
 */
package com.zenrilix.election.knockout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class RemoteConfigManager
{
    public static boolean getBooleanFromFirebaseRemoteConfig(String key)
    {
        return FirebaseRemoteConfig.getInstance().getBoolean(key);
    }
    
    public static double getDoubleFromFirebaseRemoteConfig(String key)
    {
        return FirebaseRemoteConfig.getInstance().getDouble(key);
    }
    
    /**
     * The cast keeps the low 32 bits, so values outside int range wrap; for example, 4294967297
     * becomes 1.
     */
    public static int getIntFromFirebaseRemoteConfig(String key)
    {
        return (int)(FirebaseRemoteConfig.getInstance().getLong(key));
    }

    public static long getLongFromFirebaseRemoteConfig(String key)
    {
        return FirebaseRemoteConfig.getInstance().getLong(key);
    }

    public static String getStringFromFirebaseRemoteConfig(String key)
    {
        return FirebaseRemoteConfig.getInstance().getString(key);
    }
    
    public static boolean isIapVerificationEnforced()
    {
        boolean enforceVerification = FirebaseRemoteConfig.getInstance().getBoolean("is_iap_verification_enforced");
        return enforceVerification;
    }

    public static native void setConfigFetched(boolean fetched);
}
