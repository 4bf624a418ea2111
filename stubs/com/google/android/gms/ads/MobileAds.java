// Stand-in for AdMob's MobileAds: no AdMob ad is requested here, so the request configuration is
// not kept.
package com.google.android.gms.ads;

public class MobileAds {

    public static void setRequestConfiguration(RequestConfiguration requestConfiguration) {
    }
}
