// Stand-in for AppLovin MAX's interstitial (see FullscreenAd): showing reports displayed, then hidden.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd extends FullscreenAd<MaxAdListener> {

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super("interstitial", adUnitId);
    }

    @Override
    void shown(MaxAdListener listener, MaxAd ad) {
    }
}
