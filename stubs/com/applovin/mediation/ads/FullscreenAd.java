// Stand-in for the part AppLovin MAX's full-screen ads share (MaxInterstitialAd, MaxRewardedAd):
// an ad loads at once; showing a ready ad reports displayed, then the kind's own callback, then
// hidden, and it is no longer ready afterwards. Calls are synchronous.
package com.applovin.mediation.ads;

import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

abstract class FullscreenAd<L extends MaxAdListener> {

    private final String kind;
    private final String adUnitId;
    private L listener;
    private boolean ready;

    FullscreenAd(String kind, String adUnitId) {
        this.kind = kind;
        this.adUnitId = adUnitId;
    }

    /** What the kind reports between displayed and hidden. */
    abstract void shown(L listener, MaxAd ad);

    public void setListener(L listener) {
        this.listener = listener;
    }

    public void loadAd() {
        Log.i("AppLovin", "loadAd " + kind + " " + adUnitId);
        ready = true;
        if (listener != null) {
            listener.onAdLoaded(new MaxAd());
        }
    }

    /** A destroyed ad is no longer ready and calls no listener. */
    public void destroy() {
        listener = null;
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        Log.i("AppLovin", "showAd " + kind + " " + adUnitId + (ready ? "" : " (not ready)"));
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
            shown(listener, ad);
            listener.onAdHidden(ad);
        }
    }
}
