// Stand-in for AdMob's MobileAds: keeps the request configuration it is given.
package com.google.android.gms.ads;

public class MobileAds {

    private static RequestConfiguration sRequestConfiguration;

    public static void setRequestConfiguration(RequestConfiguration requestConfiguration) {
        sRequestConfiguration = requestConfiguration;
    }
}
