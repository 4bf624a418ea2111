// Stand-in for AppLovin MAX's rewarded ad: one instance per ad unit id; loads at once;
// showing a ready ad reports displayed, rewarded, then hidden. Calls are synchronous.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd {

    private static final Map<String, MaxRewardedAd> sInstances = new HashMap<>();

    private final String adUnitId;
    private MaxRewardedAdListener listener;
    private boolean ready;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd ad = sInstances.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId);
            sInstances.put(adUnitId, ad);
        }
        return ad;
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        Log.i("AppLovin", "loadAd rewarded " + adUnitId);
        ready = true;
        if (listener != null) {
            listener.onAdLoaded(new MaxAd());
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        Log.i("AppLovin", "showAd rewarded " + adUnitId + (ready ? "" : " (not ready)"));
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
            listener.onUserRewarded(ad, new MaxReward());
            listener.onAdHidden(ad);
        }
    }
}
