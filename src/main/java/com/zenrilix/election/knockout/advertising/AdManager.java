/*
 * Shows AppLovin MAX interstitial and rewarded ads and reports each outcome to native code through
 * four native callbacks. The constructor picks the ad unit IDs by store and by TV, so it must run
 * before loadInterstitialAd or loadRewardAd. Those two methods build the ad objects and start
 * loading when the network is up. Both listeners load the next ad after one closes or fails, and
 * retry failed loads with a growing delay. The ad objects, IDs and retry counts are static and
 * shared by every instance, and AppActivity.sActivity must be set before any call.
 */
package com.zenrilix.election.knockout.advertising;

import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.zenrilix.election.knockout.AppActivity;
import com.zenrilix.election.knockout.Constants;
import com.zenrilix.election.knockout.KnockoutApplication;
import com.zenrilix.election.knockout.PlatformManager;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class AdManager {
    /**
     * Eight ad unit IDs cover Amazon and other stores, each for phone and TV; the constructor
     * copies one interstitial ID and one reward ID into the static fields.
     */
    public static final String AMAZON_INTERSTITIAL_MEDIATION_ID = "YOUR_AMAZON_INTERSTITIAL_AD_UNIT_ID";
    public static final String AMAZON_REWARD_MEDIATION_ID       = "YOUR_AMAZON_REWARD_AD_UNIT_ID";
    public static final String INTERSTITIAL_MEDIATION_ID        = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    public static final String REWARD_MEDIATION_ID              = "YOUR_REWARD_AD_UNIT_ID";
    public static final String AMAZON_INTERSTITIAL_TV_MEDIATION_ID = "YOUR_AMAZON_INTERSTITIAL_TV_AD_UNIT_ID";
    public static final String AMAZON_REWARD_TV_MEDIATION_ID       = "YOUR_AMAZON_REWARD_TV_AD_UNIT_ID";
    public static final String INTERSTITIAL_TV_MEDIATION_ID        = "YOUR_INTERSTITIAL_TV_AD_UNIT_ID";
    public static final String REWARD_TV_MEDIATION_ID              = "YOUR_REWARD_TV_AD_UNIT_ID";

    /**
     * These are registered with Google Mobile Ads as test devices when an instance is constructed.
     */
    private String[] testDeviceIds = {
                "YOUR_TEST_DEVICE_ID_1",
                "YOUR_TEST_DEVICE_ID_2",
                "YOUR_TEST_DEVICE_ID_3",
                "YOUR_TEST_DEVICE_ID_4",
                "YOUR_TEST_DEVICE_ID_5",
                "YOUR_TEST_DEVICE_ID_6",
                "YOUR_TEST_DEVICE_ID_7",
                "YOUR_TEST_DEVICE_ID_8",
                "YOUR_TEST_DEVICE_ID_9",
                "YOUR_TEST_DEVICE_ID_10",
                "YOUR_TEST_DEVICE_ID_11",
                "YOUR_TEST_DEVICE_ID_12",
                "YOUR_TEST_DEVICE_ID_13",
                "YOUR_TEST_DEVICE_ID_14"
    };

    /**
     * Both ad fields stay null until the first load call, which is why the ready checks test for
     * null.
     */
    private static MaxInterstitialAd interstitialAd;
    private static MaxRewardedAd rewardAd;
    private static String interstitialMediationId;
    private static String rewardMediationId;
    /**
     * These count consecutive load failures per ad type, serve as the backoff exponent, and are
     * reset to zero by a successful load.
     */
    private static int interstitialLoadRetries;
    private static int rewardLoadRetries;
    /**
     * When an interstitial ends by closing or by a display failure, this listener tells native
     * code it closed and then loads the next ad on the same object.
     */
    private static MaxAdListener interstitialListener = new MaxAdListener() {
            @Override
            public void onAdLoaded(final MaxAd ad) {
                Log.d("AdManager", "(interstitial) onAdLoaded");
                interstitialLoadRetries = 0;
            }
            
            @Override
            public void onAdLoadFailed(final String adUnitId, final MaxError error) {
                Log.d("AdManager", "(interstitial) onAdLoadFailed (error =" + error.getMessage() + ")");
                // The count rises before the delay is computed, so the first failure waits 2 s,
                // the third 8 s, and the sixth and later 64 s.
                ++interstitialLoadRetries;
                // Exponential backoff, capped at 64 seconds
                final long retryDelay = TimeUnit.SECONDS.toMillis((long) Math.pow(2.0, Math.min(6, interstitialLoadRetries)));
                // The retry is posted on the Looper of the thread running this callback. It
                // reloads whatever interstitialAd holds when it fires, which a later
                // loadInterstitialAd may have replaced.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        interstitialAd.loadAd();
                    }
                }, retryDelay);
            }
            
            @Override
            public void onAdDisplayed(final MaxAd ad) {}
            
            @Override
            public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
                Log.d("AdManager", "(interstitial) onAdDisplayFailed (error =" + error.getMessage() + ")");
                // Native code learns of a failed display as a close, so the game continues the
                // same way as after a normal dismissal.
                dismissInterstitial();
                interstitialAd.loadAd();
            }
            
            @Override
            public void onAdHidden(final MaxAd ad) {
                Log.d("AdManager", "(interstitial) onAdHidden");
                dismissInterstitial();
                interstitialAd.loadAd();
            }
            
            @Override
            public void onAdClicked(final MaxAd ad) {}
        };
    /**
     * Native code learns of a reward through onUserRewarded, and through failRewardDisplay of
     * every other ending, including each load failure.
     */
    private static MaxRewardedAdListener rewardListener = new MaxRewardedAdListener() {
            @Override
            public void onRewardedVideoStarted(final MaxAd ad) {}
            
            @Override
            public void onRewardedVideoCompleted(final MaxAd ad) {}
            
            @Override
            public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
                Log.d("AdManager", "(rewarded) onUserRewarded");
                completeRewardDisplay();
            }
            
            @Override
            public void onAdLoaded(final MaxAd ad) {
                Log.d("AdManager", "(rewarded) onAdLoaded");
                rewardLoadRetries = 0;
            }
            
            @Override
            public void onAdLoadFailed(final String adUnitId, final MaxError error) {
                Log.d("AdManager", "(rewarded) onAdLoadFailed (error =" + error.getMessage() + ")");
                // Every load failure is reported as a failed reward display, whether or not a show
                // was requested.
                failRewardDisplay();
                // The backoff matches the interstitial one: 2 s after the first failure, rising to
                // 64 s from the sixth.
                ++rewardLoadRetries;
                // Exponential backoff, capped at 64 seconds
                final long retryDelay = TimeUnit.SECONDS.toMillis((long) Math.pow(2.0, Math.min(6, rewardLoadRetries)));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AdManager.rewardAd.loadAd();
                    }
                }, retryDelay);
            }
            
            @Override
            public void onAdDisplayed(final MaxAd ad) {}
            
            @Override
            public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
                Log.d("AdManager", "(rewarded) onAdDisplayFailed (error =" + error.getMessage() + ")");
                failRewardDisplay();
                rewardAd.loadAd();
            }
            
            @Override
            public void onAdHidden(final MaxAd ad) {
                Log.d("AdManager", "(rewarded) onAdHidden");
                // Hiding reports failure to native code even when onUserRewarded has already
                // reported the result, and then starts the next load.
                failRewardDisplay();
                rewardAd.loadAd();
            }
            
            @Override
            public void onAdClicked(final MaxAd ad) {}
        };

    /**
     * Later loads read the ad unit IDs from the static fields set here, so an instance must exist
     * before any load call.
     */
    public AdManager() {
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                .setTestDeviceIds(Arrays.asList(testDeviceIds))
                .build());

        if (isAmazonStore())
        {
            interstitialMediationId = PlatformManager.isTelevision() ? AMAZON_INTERSTITIAL_TV_MEDIATION_ID : AMAZON_INTERSTITIAL_MEDIATION_ID;
            rewardMediationId = PlatformManager.isTelevision() ? AMAZON_REWARD_TV_MEDIATION_ID : AMAZON_REWARD_MEDIATION_ID;
        }
        else
        {
            interstitialMediationId = PlatformManager.isTelevision() ? INTERSTITIAL_TV_MEDIATION_ID : INTERSTITIAL_MEDIATION_ID;
            rewardMediationId = PlatformManager.isTelevision() ? REWARD_TV_MEDIATION_ID : REWARD_MEDIATION_ID;
        }
    }

    public void destroy() {
    }

    /**
     * These package-level wrappers let the listeners reach the private native callbacks.
     */
    static void dismissInterstitial() {
        onInterstitialAdClosed();
    }

    static void failRewardDisplay() {
        onShowRewardAdFailure();
    }

    /**
     * This returns false before the first loadInterstitialAd call, and also while an ad is still
     * loading.
     */
    public static boolean isInterstitialAdReady() {
        return interstitialAd != null && interstitialAd.isReady();
    }

    public static boolean isRewardAdAvailable() {
        return rewardAd != null && rewardAd.isReady();
    }

    static void completeRewardDisplay() {
        onShowRewardAdResult();
    }

    /**
     * The cast throws unless the activity's application context is a KnockoutApplication.
     */
    private static boolean isAmazonStore() {
        KnockoutApplication app = (KnockoutApplication) AppActivity.sActivity.getApplicationContext();
        return app.getAppStoreVersion() == Constants.Version.AMAZON;
    }

    /**
     * Creates a new interstitial on every call, destroying the previous one. When offline, nothing
     * loads and no retry is scheduled, so a later call must start loading again.
     */
    public static void loadInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        interstitialAd = new MaxInterstitialAd(interstitialMediationId, AppActivity.sActivity);
        interstitialAd.setListener(interstitialListener);

        if (PlatformManager.isNetworkAvailable()) {
            interstitialAd.loadAd();
        }
    }

    public static void loadRewardAd() {
        // Unlike the interstitial, the rewarded object is obtained from MaxRewardedAd.getInstance
        // by ad unit ID instead of being destroyed and rebuilt, and its listener is set again on
        // each call.
        rewardAd = MaxRewardedAd.getInstance(rewardMediationId, AppActivity.sActivity);
        rewardAd.setListener(rewardListener);

        if (PlatformManager.isNetworkAvailable()) {
            rewardAd.loadAd();
        }
    }

    public static void showFullScreenAd()
    {
        // Native code is told the ad is displayed before showAd is posted to the UI thread and
        // runs there.
        if (isInterstitialAdReady()) {
            onInterstitialAdDisplayed();
            AppActivity.sActivity.runOnUiThread(() -> interstitialAd.showAd());
        } else {
            // With no ready ad, the close callback fires at once, so the caller continues as if an
            // ad had been shown and dismissed, and a fresh load begins.
            onInterstitialAdClosed();
            loadInterstitialAd();
        }
    }

    public static void showMediationDebugger()
    {
        AppActivity.sActivity.runOnUiThread(() -> AppLovinSdk.getInstance(AppActivity.sActivity).showMediationDebugger());
    }

    public static void showRewardAd() {
        if (isRewardAdAvailable()) {
            AppActivity.sActivity.runOnUiThread(() -> rewardAd.showAd());
        } else {
            // No reload starts here; a new reward ad loads only through the listener or another
            // loadRewardAd call.
            onShowRewardAdFailure();
        }
    }

    /**
     * These four methods are implemented in native code, so the library holding them must be
     * loaded before any of them is called.
     */
    private static native void onInterstitialAdClosed();
    private static native void onInterstitialAdDisplayed();
    private static native void onShowRewardAdFailure();
    private static native void onShowRewardAdResult();
}
