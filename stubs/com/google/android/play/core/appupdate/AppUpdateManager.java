// Stand-in for Play Core's AppUpdateManager: no update is offered unless a test or run sets one;
// a started flow is logged with its type (tag "AppUpdateManager") and reports DOWNLOADING then
// DOWNLOADED to the registered listeners.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;
import com.google.android.play.core.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateManager {
    private static final long UPDATE_SIZE = 1 << 20;

    // Priority of the offered update, or -1 when none is offered.
    private static volatile int availablePriority = -1;

    private final List<InstallStateUpdatedListener> listeners = new ArrayList<InstallStateUpdatedListener>();
    private boolean downloaded;

    AppUpdateManager() {
    }

    /** Test hook: offer an update with this priority (0-5) to every manager; -1 offers none. */
    public static void setAvailableUpdate(int priority) {
        availablePriority = priority;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        int priority = availablePriority;
        if (priority < 0) {
            return Tasks.forResult(new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE, 0));
        }
        return Tasks.forResult(new AppUpdateInfo(UpdateAvailability.UPDATE_AVAILABLE, priority));
    }

    public synchronized void registerListener(InstallStateUpdatedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregisterListener(InstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity,
                                            int requestCode) throws IntentSender.SendIntentException {
        if (!appUpdateInfo.isUpdateTypeAllowed(appUpdateType)) {
            return false;
        }
        Log.i("AppUpdateManager", (appUpdateType == AppUpdateType.IMMEDIATE ? "immediate" : "flexible") + " update flow started");
        report(new InstallState(InstallStatus.DOWNLOADING, UPDATE_SIZE / 2, UPDATE_SIZE));
        downloaded = true;
        report(new InstallState(InstallStatus.DOWNLOADED, UPDATE_SIZE, UPDATE_SIZE));
        return true;
    }

    /** Installs the downloaded update, after which none is offered. */
    public Task<Void> completeUpdate() {
        if (!downloaded) {
            return Tasks.forException(new IllegalStateException("no downloaded update to install"));
        }
        downloaded = false;
        availablePriority = -1;
        return Tasks.forResult(null);
    }

    private void report(InstallState state) {
        // A copy, so a listener may unregister itself while being told.
        List<InstallStateUpdatedListener> current;
        synchronized (this) {
            current = new ArrayList<InstallStateUpdatedListener>(listeners);
        }
        for (InstallStateUpdatedListener listener : current) {
            listener.onStateUpdate(state);
        }
    }
}
