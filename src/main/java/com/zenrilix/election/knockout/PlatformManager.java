/*
 * Static bridge between the native side and Android or Play services: in-app updates, in-app
 * review, TV detection, store lookup and language setting. checkForAppUpdate runs on the UI thread
 * and creates the shared appUpdateManager on first use; until then completeUpdateManager and
 * updateManagerDownloadFinished do nothing. startUpdateFlow builds one shared install listener,
 * which asks native code to show the complete-update dialog once a download finishes. The native
 * methods are bound through JNI.
 */
package com.zenrilix.election.knockout;

import android.app.UiModeManager;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

public class PlatformManager
{
    private static AppUpdateManager appUpdateManager = null;
    private static InstallStateUpdatedListener installStateListener = null;

    /**
     * Passed when starting the update flow, so the flow's result reaches AppActivity.sActivity
     * tagged with this code.
     */
    private static int updateRequestCode = 10000;

    public static void checkForAppUpdate()
    {
        // Runs on the UI thread. The manager is created on the first call and kept for all later
        // calls.
        AppActivity.sActivity.runOnUiThread(() ->
        {
            if (appUpdateManager == null)
            {
                appUpdateManager = AppUpdateManagerFactory.create(AppActivity.sActivity.getApplicationContext());
            }

            appUpdateManager.getAppUpdateInfo().addOnSuccessListener((AppUpdateInfo appUpdateInfo) ->
            {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)
                {
                    // Priorities 0 to 3 start a flexible update and 4 or more start an immediate
                    // one, each only if that type is allowed. For example, priority 2 with
                    // flexible not allowed starts nothing, even if immediate is allowed. A failed
                    // info request has no listener, so nothing happens.
                    if (appUpdateInfo.updatePriority() < 4 && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE))
                    {
                        startUpdateFlow(appUpdateInfo, AppUpdateType.FLEXIBLE);
                    }
                    else if (appUpdateInfo.updatePriority() >= 4 && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
                    {
                        // High-priority updates use the immediate flow.
                        startUpdateFlow(appUpdateInfo, AppUpdateType.IMMEDIATE);
                    }
                }
                else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)
                {
                    // If an in-app update is already running, resume the update.
                    startUpdateFlow(appUpdateInfo, AppUpdateType.IMMEDIATE);
                }
            });
        });
    }
    
    /**
     * Applies an update that has already been downloaded; does nothing before the first
     * checkForAppUpdate.
     */
    public static void completeUpdateManager()
    {
        if (appUpdateManager != null)
        {
            appUpdateManager.completeUpdate();
        }
    }
    
    public static void endApplication()
    {
        // Exits the process at once with status 0, without going through the activity lifecycle.
        Runtime.getRuntime().exit(0);
    }

    public static int getAppStore()
    {
        // Any version other than AMAZON is reported as GOOGLE. The value is an enum ordinal, so
        // the native reader depends on the order of Constants.Version.
        Constants.Version versionType = ((KnockoutApplication)(AppActivity.sActivity.getApplicationContext())).getAppStoreVersion();
        if (versionType == Constants.Version.AMAZON)
            return Constants.Version.AMAZON.ordinal();
        else
            return Constants.Version.GOOGLE.ordinal();
    }
    
    public static native String getStringFromManager(String key);

    public static native void onTrimMemory(int level);

    private static void startUpdateFlow(AppUpdateInfo appUpdateInfo, int updateType)
    {
        // The listener is built once and reused by later flows. On DOWNLOADED it hands the
        // complete-update dialog to native code on the GL thread.
        if (installStateListener == null)
        {
            installStateListener = new InstallStateUpdatedListener()
            {
                @Override
                public void onStateUpdate(InstallState state)
                {
                    if (state.installStatus() == InstallStatus.DOWNLOADED)
                    {
                        // Let the native side show the complete-update dialog:
                        AppActivity.sActivity.runOnGLThread(() ->
                        {
                            showDialogForCompleteUpdate();
                        });
                    }
                    else if (state.installStatus() == InstallStatus.DOWNLOADING)
                    {
                        long bytesDownloaded = state.bytesDownloaded();
                        long totalBytesToDownload = state.totalBytesToDownload();
                    }
                }
            };
        }

        // Registered each time a flow starts; updateManagerDownloadFinished unregisters it.
        appUpdateManager.registerListener(installStateListener);

        try
        {
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, updateType, AppActivity.sActivity, updateRequestCode);
        }
        catch (IntentSender.SendIntentException intentSenderException)
        {
            AnalyticsManager.sendEvent("Application", "app-update", "Android", "Caught SendIntentException");
            intentSenderException.printStackTrace();
        }
    }

    public static boolean isTelevision()
    {
        UiModeManager uiModeManager = (UiModeManager)AppActivity.sActivity.getSystemService(Context.UI_MODE_SERVICE);
        // True if any of three checks holds: television UI mode, the television feature or the
        // leanback feature.
        return (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) ||
                AppActivity.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION) ||
                AppActivity.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    public static native boolean isNetworkAvailable();

    public static native void setNetworkAvailable(boolean available);

    public static native void showDialogForCompleteUpdate();
    
    public static void rateApp()
    {
        AppActivity.sActivity.runOnUiThread(() ->
        {
            ReviewManager manager = ReviewManagerFactory.create(AppActivity.sActivity);
            
            Task<ReviewInfo> request = manager.requestReviewFlow();
            // If the review request fails, nothing happens; the launch flow's completion is
            // ignored whatever the user did.
            request.addOnCompleteListener(task ->
            {
                if (task.isSuccessful())
                {
                    // obtain review info object
                    ReviewInfo reviewInfo = task.getResult();

                    Task<Void> flow = manager.launchReviewFlow(AppActivity.sActivity, reviewInfo);
                    flow.addOnCompleteListener(taskInner ->
                    {
                    });
                }
            });
        });
    }

    public static void setPlatformLanguage(String currentLanguage)
    {
        // Stores the language through LocaleManager so later LocaleManager.setLocale calls read
        // it; the Context it returns is not kept here.
        LocaleManager.setNewLocale(AppActivity.sActivity, currentLanguage);
    }

    public static void updateManagerDownloadFinished()
    {
        if (appUpdateManager != null && installStateListener != null)
        {
            appUpdateManager.unregisterListener(installStateListener);
        }
    }
}
