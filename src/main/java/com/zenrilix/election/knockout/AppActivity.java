/*
 * Hosts the Cocos2d-x game and connects Android lifecycle, consent, ads, analytics, billing and
 * connectivity to it. Only the task-root instance runs setup in onCreate, filling the static
 * fields that IapManager and other classes read; later instances skip setup. Analytics and
 * personalized-ad consent run as tasks queued on GdprManager, which releases them either at once
 * or after the GDPR flow. Billing results arrive through the two listener fields and become
 * IapManager callbacks that post to the native GL thread. A default-network callback probes for
 * real connectivity and, when it comes back, retries billing and ad loading.
 */
package com.zenrilix.election.knockout;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.adjust.sdk.Adjust;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.zenrilix.election.knockout.advertising.AdManager;
import com.zenrilix.election.knockout.billing.BillingFactory;
import com.zenrilix.election.knockout.billing.BillingInterface;
import com.zenrilix.election.knockout.billing.BillingState;
import com.zenrilix.election.knockout.billing.Feature;
import com.zenrilix.election.knockout.billing.IapResponseState;
import com.zenrilix.election.knockout.billing.OnFeaturePurchasedListener;
import com.zenrilix.election.knockout.billing.OnInitializationCompleteListener;
import com.zenrilix.election.knockout.billing.PurchaseResult;
import com.zenrilix.election.knockout.gdprmanager.GdprManager;
import com.zenrilix.election.knockout.gdprmanager.PrivacyCenterActivity;
import com.zenrilix.election.knockout.utils.PauseDialogHandler;
import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryPerformance;
import com.gameanalytics.sdk.GameAnalytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.safedk.android.internal.partials.Cocos2DNetworkBridge;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.GameControllerActivity;

/**
 * Main activity of the game. It sets up the SDKs, billing and GDPR handling and serves to marshall
 * application-level events to and from the Cocos2D-X realm.
 */
public class AppActivity extends GameControllerActivity {
  /**
   * Set only by the task-root instance in onCreate, so these stay null until then. That
   * instance's onDestroy clears the billing and dialog statics but leaves sActivity set.
   */
  public static AppActivity sActivity;
  public static PauseDialogHandler sDialogHandler;
  /**
   * Per-instance ad manager, created only by the task root. Non-root instances return before
   * creating it, so it stays null for them.
   */
  public AdManager mAdManager;
  public static BillingInterface sBillingInterface;
  public static GdprManager sGdprManager;
  /**
   * Stays null below API 24 or when no ConnectivityManager is found; onDestroy unregisters only
   * when it is set.
   */
  private ConnectivityManager.NetworkCallback mNetworkCallback;

  /**
   * Overriding this method ensures all components support the user's locale without the need
   * to do so explicitly.
   *
   * @param base The existing base context
   */
  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(LocaleManager.setLocale(base));
  }

  /**
   * Called from the network callback once a probe succeeds. After a one-second delay it calls
   * billing initialize again on the UI thread. It loads an interstitial only when no premium
   * product is unlocked and always loads a reward ad.
   */
  public void networkBecameReachable() {
    Handler handler = new Handler();
    // The Thread object serves only as a Runnable. Its run executes on the handler's looper rather
    // than on a new thread, then hops to the UI thread.
    handler.postDelayed(new Thread() {
      @Override public void run() {
        super.run();
        runOnUiThread(new Runnable() {
          @Override public void run() {
            if (sActivity != null && sBillingInterface != null) {
              sBillingInterface.initialize(sActivity);
            }
            if (!IapManager.isAPremiumProductUnlocked()) {
              AdManager.loadInterstitialAd();
            }
            AdManager.loadRewardAd();
          }
        });
      }
    }, 1000);
  }

  /**
   * Performs an actual check for an internet connection by making network request.
   * @return true when connected to the internet, false otherwise
   */
  public boolean networkHasInternetConnection(Network network) {
    // The network argument is only checked for null; the request itself is not bound to it.
    if (network == null) {
      return false;
    }
    HttpURLConnection urlConnection = null;
    try {
      // Connectivity counts only when the reply is HTTP 204 with a zero-length body. A portal that
      // answers 200 or returns a page therefore reads as no internet.
      URL url = new URL("http://clients3.google.com/generate_204");
      urlConnection = (HttpURLConnection) url.openConnection();
      urlConnection.setRequestProperty("User-Agent", "Test");
      urlConnection.setRequestProperty("Connection", "close");
      // Only the connect step is limited, to 1500 ms.
      urlConnection.setConnectTimeout(1500);
      urlConnection.connect();
      return Cocos2DNetworkBridge.httpUrlConnectionGetResponseCode(urlConnection) == HttpURLConnection.HTTP_NO_CONTENT
          && urlConnection.getContentLength() == 0;
    } catch (IOException e) {
      // Timeouts are IOExceptions too, so they end here and fall through to return false.
      Log.e("NetworkConnectionTest", "Error checking internet connection", e);
    } finally {
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
    return false;
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Billing gets the first chance, then GDPR. An empty branch means that handler consumed the
    // result, and only results neither one claims reach the superclass.
    if (sBillingInterface.handleActivityResult(requestCode, resultCode, data)) {
    }
    else if (sGdprManager.handleActivityResult(requestCode, resultCode, data)) {
    }
    else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.setEnableVirtualButton(false);
    super.onCreate(savedInstanceState);

    // Only the root activity of the task sets up the app.
    if (!isTaskRoot()) {
      return;
    }

    sActivity = this;
    sDialogHandler = new PauseDialogHandler();
    // Personalized ads stay off until the queued consent task below applies the stored choice.
    PrivacyCenterActivity.setAdConsent(false, this);

    // On API 28 and up the game draws into the display cutout along the short edges.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams lp = this.getWindow().getAttributes();
      lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      this.getWindow().setAttributes(lp);
    }

    FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

    // Remote values are fetched at most once per 3600 s; the XML defaults apply until a fetch
    // activates.
    long cacheExpiration = 3600;

    FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(
        cacheExpiration).build();
    firebaseRemoteConfig.setConfigSettingsAsync(configSettings);

    firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
    firebaseRemoteConfig.fetchAndActivate()
                        .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                          @Override public void onComplete(@NonNull Task<Boolean> task) {
                            // Only a successful fetch sets the flag; on failure it is left
                            // untouched and the defaults stay in effect.
                            if (task.isSuccessful()) {
                              RemoteConfigManager.setConfigFetched(true);
                            }
                          }
                        });


    // GameAnalytics is configured here so these settings are in place before configureAnalytics
    // calls initialize.
    GameAnalytics.configureAvailableResourceCurrencies("influence");
    GameAnalytics.configureAutoDetectAppVersion(true);
    GameAnalytics.setEnabledVerboseLog(true);

    // These tasks wait in GdprManager's queue and run only when the manager callback below
    // releases it.
    GdprManager.addTaskToQueue(getString(R.string.permission_app_analytics), new Runnable() {
      @Override public void run() {
        configureAnalytics();
      }
    });

    GdprManager.addTaskToQueue(getString(R.string.permission_personalized_advertising), new Runnable() {
      @Override public void run() {
        // Replaces the false set earlier with the user's stored answer.
        PrivacyCenterActivity.setAdConsent(GdprManager.hasGivenConsentFor(getString(R.string.permission_personalized_advertising)),
                                           AppActivity.this);
      }
    });

    mAdManager = new AdManager();

    // The cast requires the application object to be a KnockoutApplication.
    Constants.Version version = ((KnockoutApplication)getApplicationContext()).getAppStoreVersion();
    AppLovinSdkSettings settings = new AppLovinSdkSettings(this);

    List<String> adUnitsToInitialize = new ArrayList<>();
    adUnitsToInitialize.add("YOUR_AD_UNIT_ID_1");
    adUnitsToInitialize.add("YOUR_AD_UNIT_ID_2");
    adUnitsToInitialize.add("YOUR_AD_UNIT_ID_3");
    adUnitsToInitialize.add("YOUR_AD_UNIT_ID_4");

    settings.setInitializationAdUnitIds(adUnitsToInitialize);
    settings.setVerboseLogging(true);

    final AppLovinSdk appLovinSdk = AppLovinSdk.getInstance(settings, this);

    appLovinSdk.setMediationProvider("max");

    // A user identifier is set only for the Google store version; other versions leave it unset.
    if (version == Constants.Version.GOOGLE) {
      appLovinSdk.setUserIdentifier("android_id");
    }

    // Completion is ignored; ads are requested later from the GDPR callback and on network
    // recovery.
    AppLovinSdk.initializeSdk(this, new AppLovinSdk.SdkInitializationListener() {
      @Override public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
      }
    });

    // The lambda fills in default consent and releases the queued tasks unless the GDPR screen
    // must come first. It then requests both ad types.
    sGdprManager = new GdprManager(getSharedPreferences("GDPR_Manager", Context.MODE_PRIVATE),
                                   this,
                                   () -> {
                                     // Outside of GDPR with no stored choices, consent is given by default.
                                     if (!GdprManager.isCoveredUnderGdpr() && GdprManager.getSetPermissions().isEmpty()) {
                                       GdprManager.setConsentGiven(getString(R.string.permission_app_analytics), true);
                                       GdprManager.setConsentGiven(getString(R.string.permission_personalized_advertising), true);
                                     }

                                     // A restored activity (non-null savedInstanceState) releases
                                     // the queue directly even if GDPR is still needed, so the
                                     // flow is shown only on a fresh start.
                                     if (savedInstanceState == null && GdprManager.needsToSeeGdpr()) {
                                       // Wait for the GDPR flow to run the queued tasks.
                                     }
                                     else {
                                       GdprManager.runQueuedTasks();
                                     }

                                     // Both ad types load here without the premium check that
                                     // networkBecameReachable applies.
                                     AdManager.loadInterstitialAd();
                                     AdManager.loadRewardAd();
                                   });

    new FlurryAgent.Builder()
        .withDataSaleOptOut(false) // CCPA - Do Not Sell
        .withCaptureUncaughtExceptions(true)
        .withIncludeBackgroundSessionsInMetrics(true)
        .withLogLevel(Log.VERBOSE)
        .withPerformanceMetrics(FlurryPerformance.ALL)
        .build(this, "YOUR_FLURRY_API_KEY");

    // BillingState is initialized before the interface is built. Both listeners are attached
    // before initialize, so completion and purchase events have a receiver.
    BillingState.initialize(this);
    sBillingInterface = BillingFactory.makeBillingInterface(this);
    sBillingInterface.setOnInitializationCompleteListener(onInitializationCompleteListener);
    sBillingInterface.setOnPurchaseFeatureListener(purchaseFeatureListener);
    sBillingInterface.initialize(this);

    // Hardware volume keys adjust the music stream.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    ConnectivityManager cm = (ConnectivityManager)this.getApplicationContext()
                                                      .getSystemService(CONNECTIVITY_SERVICE);
    // Registered only on API 24 and up with a ConnectivityManager available.
    if (cm != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
      mNetworkCallback = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) {
          // The HTTP probe runs only while the app is marked offline, so repeated onAvailable
          // calls while online do nothing. On success the flag is set before
          // networkBecameReachable retries billing and ads.
          if (!PlatformManager.isNetworkAvailable()) {
            if (AppActivity.this.networkHasInternetConnection(network)) {
              PlatformManager.setNetworkAvailable(true);
              AppActivity.this.networkBecameReachable();
            }
          }
        }

        @Override public void onLost(Network network) {
          // Marking the app offline re-arms the probe in onAvailable.
          PlatformManager.setNetworkAvailable(false);
        }

        @Override public void onUnavailable() {
          PlatformManager.setNetworkAvailable(false);
        }
      };
      cm.registerDefaultNetworkCallback(mNetworkCallback);
    }
  }

  @Override public void onDestroy() {
    // Only the instance that set them up clears these statics; that makes IapManager treat
    // billing as not ready afterwards.
    if (sActivity == this) {
      // IapManager.isBillingReady turns false from here on, so later purchase requests are
      // dropped.
      if (sBillingInterface != null) {
        sBillingInterface.onDestroy();
      }
      sBillingInterface = null;
      sDialogHandler = null;
    }

    // Ad cleanup is per instance and runs whether or not this instance is the task root.
    if (mAdManager != null) {
      mAdManager.destroy();
    }
    mAdManager = null;

    if (mNetworkCallback != null) {
      ((ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE))
          .unregisterNetworkCallback(mNetworkCallback);
    }

    super.onDestroy();
  }

  @Override public void onPause() {
    super.onPause();
    // The null checks cover non-root instances and calls made after the task root's onDestroy
    // cleared the statics.
    if (sDialogHandler != null) {
      sDialogHandler.pause();
    }
    if (sBillingInterface != null) {
      sBillingInterface.onPause();
    }
  }

  @Override public void
  onRequestPermissionsResult(int requestCode,
                             @NonNull String[] permissions,
                             @NonNull int[] grantResults) {
    // Only the notification request is handled. Each permission is paired with its result by index.
    if (requestCode == NotificationManager.NOTIFICATION_REQUEST_CODE) {
      for (int i = 0; i < permissions.length; i++) {
        String permission = permissions[i];
        int result = grantResults[i];

        if (permission.equals(Manifest.permission.POST_NOTIFICATIONS)) {
          NotificationManager.onNotificationConfirmed(result == PackageManager.PERMISSION_GRANTED);
        }
      }
    }
  }

  @Override public void onResume() {
    super.onResume();
    // Coming back to the foreground clears any shown notification.
    NotificationManager.dismissNotification(getApplicationContext());
    if (sDialogHandler != null) {
      sDialogHandler.resume();
    }
    if (sBillingInterface != null) {
      sBillingInterface.onResume();
    }
  }

  /**
   * Forwards the Android memory trim level to the native side as the engine's own level code.
   *
   * @param level The Android trim memory level
   */
  @Override public void onTrimMemory(int level) {
    // Example: TRIM_MEMORY_RUNNING_LOW becomes 1 and TRIM_MEMORY_RUNNING_MODERATE becomes 2; any
    // level not listed becomes 0.
    switch (level) {
    case TRIM_MEMORY_RUNNING_MODERATE:
      level = 2;
      break;
    case TRIM_MEMORY_RUNNING_LOW:
      level = 1;
      break;
    case TRIM_MEMORY_RUNNING_CRITICAL:
      level = 3;
      break;
    case TRIM_MEMORY_UI_HIDDEN:
      level = 4;
      break;
    case TRIM_MEMORY_BACKGROUND:
      level = 5;
      break;
    case TRIM_MEMORY_MODERATE:
      level = 6;
      break;
    case TRIM_MEMORY_COMPLETE:
      level = 7;
      break;
    default:
      level = 0;
      break;
    }
    PlatformManager.onTrimMemory(level);
  }

  @Override public boolean dispatchTouchEvent(MotionEvent me) {
    // The touch is reported first, then dispatched normally; the result comes from the superclass.
    DetectTouchUtils.activityOnTouch("org.coco2dx", me);
    return super.dispatchTouchEvent(me);
  }


  private void handlePurchasesRestored(boolean approved) {
    // Forwards the restore flag reported by billing's initialization to native code.
    IapManager.onPurchasesRestoredCallback(this, approved);
  }

  private void handleProductPurchased(final Feature feature, final PurchaseResult result) {
    Feature productFeature = feature;
    // Billing may report a result without a feature; the feature last requested through IapManager
    // is used instead.
    if (feature == null) {
      productFeature = IapManager.sPendingPurchase;
    }
    // ALREADY_OWNED counts as success, so buying an owned item still unlocks it. Only
    // non-consumables are stored as purchased, and any result other than success, already owned or
    // cancelled reports failure.
    switch (result) {
    case ALREADY_OWNED:
    case SUCCESS:
      if (!productFeature.isConsumable()) {
        BillingState.setFeaturePurchased(productFeature, true);
      }
      IapManager.onProductPurchasedCallback(this, IapResponseState.IapResponseStateSuccess, productFeature);
      break;
    case USER_CANCELLED:
      IapManager.onProductPurchasedCallback(this, IapResponseState.IapResponseStateCancelled, productFeature);
      break;
    default:
      IapManager.onProductPurchasedCallback(this, IapResponseState.IapResponseStateFailure, productFeature);
      break;
    }
  }

  /**
   * Runs only from the analytics task queued on GdprManager, so collection turns on only once the
   * queue is released.
   */
  private void configureAnalytics() {
    FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
    FacebookSdk.setAutoLogAppEventsEnabled(true);
    Adjust.setOfflineMode(false);

    GameAnalytics.initialize(this,
                             "YOUR_GAMEANALYTICS_GAME_KEY",
                             "YOUR_GAMEANALYTICS_SECRET_KEY");
  }


  /**
   * Field initializers run before onCreate, so both listeners exist when they are attached to the
   * billing interface.
   */
  private OnInitializationCompleteListener onInitializationCompleteListener = (restored) -> {
    handlePurchasesRestored(restored);
  };

  private OnFeaturePurchasedListener purchaseFeatureListener = (feature, result) -> {
    handleProductPurchased(feature, result);
  };
}
