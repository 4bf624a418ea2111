// Stand-in for AppLovin MAX's interstitial: loads at once; showing a ready ad reports
// displayed then hidden, and it is no longer ready afterwards. Calls are synchronous.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

public class MaxInterstitialAd {

    private final String adUnitId;
    private MaxAdListener listener;
    private boolean ready;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        Log.i("AppLovin", "loadAd interstitial " + adUnitId);
        ready = true;
        if (listener != null) {
            listener.onAdLoaded(new MaxAd());
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        Log.i("AppLovin", "showAd interstitial " + adUnitId + (ready ? "" : " (not ready)"));
        MaxAd ad = new MaxAd();
        if (!ready) {
            if (listener != null) {
                listener.onAdDisplayFailed(ad, new MaxError("ad not ready"));
            }
            return;
        }
        // Cleared before the callbacks, so a reload from onAdHidden makes it ready again.
        ready = false;
        if (listener != null) {
            listener.onAdDisplayed(ad);
            listener.onAdHidden(ad);
        }
    }
}
