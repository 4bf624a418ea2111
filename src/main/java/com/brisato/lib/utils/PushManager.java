/*
 * Fronts a PushService. initialize() starts BrisatoControllerService, creates the service,
 * registers this object as its download and key-map listener, and binds it. Most methods delegate
 * to the service and return null, 0, "" or false while it is absent, which is before initialize()
 * or after exit(). When binding reports success, a pending update dialog is shown through
 * UpdateManager and, if allowed, a one-time recommendation image through InfoActivity. Events from
 * the service are forwarded to listeners set by the host, and pause() and resume() detach and
 * reattach download progress.
 */
package com.brisato.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brisato.lib.controller.ControllerDevice;
import com.brisato.lib.controller.GlobalLog;
import com.brisato.lib.controller.InfoActivity;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.List;

final class PushManager implements BrisatoRecomdService, ControllerKeyMapManager.KeyMapLoadListener,
        ControllerInfoListener, PushDataListener, DownloadProcessListener {

    /**
     * The host's key-map listener, which onKeyMapLoaded forwards to; may stay null.
     */
    private ControllerKeyMapManager.KeyMapLoadListener controllerInfoListener;
    ServiceReadyListener serviceReadyListener;
    private DownloadProcessListener downloadProcessListener;

    private PushService service;
    UpdateManager recomdUiManager;
    private Context context;
    /**
     * Stays -1 until setIconResource accepts a positive id, and initialize() only passes it to
     * BrisatoControllerService when positive.
     */
    private int iconResId = -1;
    /**
     * Starts from AppConfig.isPushEnabled and is overridden by setAutoCheckUpdate; an update of
     * type 5 is shown even when this is false.
     */
    private boolean autoCheckUpdate = true;
    /**
     * Read when the service reports ready, and set by initialize(boolean) or setAutoRecomdImg.
     */
    boolean autoRecomdImg = true;

    PushManager(Context context) {
        this.context = context;
        recomdUiManager = new UpdateManager(context, this, this,
                false);
        autoCheckUpdate = AppConfig.isPushEnabled(context);
    }

    /**
     * Returns the service's update push data for pkg, or null while no service exists; the callers
     * in this class pass null as pkg.
     */
    private PushData findPushData(String pkg) {
        PushData data = null;
        if (service != null) {
            data = service.getUpdatePushData(pkg);
        }
        return data;
    }


    @Override
    public final void onKeyMapLoaded() {
        if (controllerInfoListener != null) {
            controllerInfoListener.onKeyMapLoaded();
        }
    }

    @Override
    public final int checkInstallState(PushData data, String pkg) {
        if (service != null) {
            return service.checkInstallState(data, pkg);
        }
        return 0;
    }

    @Override
    public final void onDownloadProcess(int type, int state, String pkg, DownloadTask task) {
        // Only type 3 reaches the update UI and the outer listener. Other types are dropped.
        if (type == 3 && recomdUiManager != null) {
            GlobalLog.e("imple rev download processed: \n" + task);
            recomdUiManager.onStatusUpdate(task);
        }

        if (type == 3) {
            if (downloadProcessListener != null) {
                downloadProcessListener.onDownloadProcess(type, state, pkg, task);
            }
        }
    }

    @Override
    public final void onPushProcessed(long id, boolean cancel) {
        if (service != null && context != null) {
            service.markPushHandled((int) id, false, context.getPackageName());
        }
    }

    @Override
    public final void addStatItem(long id, int op) {
        if (service != null) {
            service.addStatItem(id, op);
        }
    }

    @Override
    public final int checkUpdateVersion(PushData data, String pkg) {
        if (service != null) {
            return service.checkUpdateVersion(data, pkg);
        }
        return 0;
    }

    /**
     * Does nothing inside InfoActivity, so the dialog is not opened from the screen that shows
     * pushes; recomdUiManager must still exist, that is exit() must not have run.
     */
    final void checkUpdateAndShow() {
		if (context instanceof InfoActivity) {
			return;
		}

        PushData pd = getUpdateInfo(null);
        // Example: with autoCheckUpdate false, an update of type 5 still opens the dialog and an
        // update of any other type does not.
        if ((autoCheckUpdate && pd != null) || (pd != null && pd.type == 5)) {
            recomdUiManager.showUpdateDialog(pd, false);
        }
    }

    @Override
    public final void exit() {
        // Both fields are nulled, so every later delegating call takes its fallback path instead
        // of reaching a released manager or an unbound service.
        if (recomdUiManager != null) {
            recomdUiManager.release();
            recomdUiManager = null;
        }
        if (service != null) {
            service.unbindService();
            service = null;
        }
    }

    @Override
    public final PushData getAvailablePushData(String pkg) {
        if (service != null) {
            List list = service.getAvailablePushList(pkg);
            if (list != null && list.size() > 0) {
                return (PushData) list.get(0);
            }
        }

        return null;
    }

    @Override
    public final ControllerDevice getControllerInfo(String deviceName) {
        // Besides a service, this needs the service to report itself enabled.
        if (service != null && isServiceEnable()) {
            return service.getControllerInfo(deviceName);
        }
        return null;
    }

    @Override
    public final PushData getGameInstallMsg() {
        if (service != null && isServiceEnable()) {
            return service.getGameInstallMsg();
        }
        return null;
    }

    @Override
    public final String getGid() {
        if (service != null) {
            return service.getGid();
        }
        return "";
    }

    @Override
    public final PkgUnit getPkgUnit(String pkg) {
        if (service != null) {
            return service.getPkgUnit(pkg);
        }
        return null;
    }

    @Override
    public final PushData getPushData(long id, String pkg) {
        if (service != null) {
            return service.getPushData((int) id, pkg);
        }
        return null;
    }

    @Override
    public final PushData getUpdateInfo(String pkg) {
        PushData data = findPushData(pkg);
        if (data != null && checkUpdateVersion(data, pkg) > 0) {
            return data;
        }
        return null;
    }

    @Override
    public final void handlePushData(int id, boolean open) {
        handlePushData(id, open, null);
    }

    @Override
    public final void handlePushData(int id, boolean open, String pkg) {
        // With open set, the item is broadcast as "com.brisato.push.notification" and stat 1 is
        // recorded. Without it, the push is marked handled and stat 2 is recorded. A missing item
        // does nothing.
        if (service != null) {
            PushData item = service.getPushData(id, pkg);
            if (item != null && open) {
                Intent intent = new Intent("com.brisato.push.notification");
                intent.putExtra("data", item.getBundle());
                intent.putExtra("package", context.getPackageName());
                context.sendBroadcast(intent);
                addStatItem(item.id, 1);
            } else if (item != null) { // 忽略
                if (service != null) {
                    service.markPushHandled(id, true, pkg);
                }
                addStatItem(item.id, 2);
            }
        }
    }

    @Override
    public final void initialize() {
        // The controller service is started before the PushService is created, carrying the icon
        // id only if one was set before this call.
        Intent intent = new Intent(context,
                BrisatoControllerService.class);
        if (iconResId > 0) {
            intent.putExtra("iconResId", iconResId);
        }
        context.startService(intent); 
        this.service = new PushService(context, null);
        this.service.setDownloadProcessListener(this);
        this.service.setControllerInfoListener(this);
        // All listeners are attached before bindService(), so the ready callback and early
        // download events already have a receiver.
        this.service.setServiceReadyListener(new ServiceReadyListener() {

            public final void onServiceReady(Object source, boolean success) {
                // On success the update check runs first, then the image, so an open update dialog
                // can block the image.
                if (success) {
                    checkUpdateAndShow();
                    if (autoRecomdImg) {
                        // The image is skipped while either dialog of the update manager is
                        // showing, so it does not open on top of one.
                        if (recomdUiManager != null
                                && !((recomdUiManager.messageDialog != null && recomdUiManager.messageDialog
                                .isShowing())
                                || (recomdUiManager.confirmDialog != null && recomdUiManager.confirmDialog
                                .isShowing()))) {
                            showRecomdImg();
                        }
                    }
                }
                // The host's listener is told in both the success and the failure case.
                if (serviceReadyListener != null) {
                    serviceReadyListener.onServiceReady(source, success);
                }
            }
        });
        this.service.bindService();
    }

    @Override
    public final void initialize(boolean recomd) {
        // Set before initialize() so the ready callback reads the new value.
        autoRecomdImg = recomd;
        initialize();
    }

    @Override
    public final void installUpdate() {
        // The update is looked up again here, so it must still be pending at the service.
        PushData data = getUpdateInfo(null);
        if (data != null) {
            if (recomdUiManager == null) {
                Log.e("SamplePush", "SAMPLE PUSH INTERNAL EXCEPTION: UPDATE MANAGER IS NULL!");
            }
            recomdUiManager.installApk(data);
        } else {
            Log.e("SamplePush", "WHY PUSH DATA IS NULL? PLEASE CHECK UPDATE AGAIN!");
        }
    }

    @Override
    public final boolean isExistRecomdImg() {
        if (context == null) {
            return false;
        }
        PushData item = getAvailablePushData(context.getPackageName());
        if (item != null)
            return true;

        return false;
    }

    @Override
    public final boolean isExistUpdate() {
        if (service == null) {
            return false;
        }
        // Same test as getUpdateInfo(null) returning non-null.
        PushData item = findPushData(null);
        if (item != null && checkUpdateVersion(item, null) > 0) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean isExistUpdateForce() {
        PushData item = findPushData(null);
        // Additionally requires type 5, the same type that checkUpdateAndShow shows even with
        // automatic checks off.
        if (item != null && checkUpdateVersion(item, null) > 0
                && item.type == 5) {
            return true;
        }

        return false;
    }

    @Override
    public final boolean isServiceEnable() {
        if (service == null) {
            return false;
        }
        return service.isServiceEnable();
    }

    @Override
    public final void pause() {
        // Detaches this object from download progress, so onDownloadProcess gets nothing until
        // resume().
        if (service != null) {
            service.setDownloadProcessListener(null);
        }
    }

    @Override
    public final void removeCheckUnit(String pkg) {
        if (service != null) {
            service.removeCheckUnit(pkg);
        }
    }

    @Override
    public final void resume() {
        if (service != null) {
            // Progress reporting is reattached first, then the APK of the last install task is
            // deleted if its file is still on disk.
            service.setDownloadProcessListener(this);
        }
        if (recomdUiManager != null && recomdUiManager.installingTask != null) {
            if (new File(recomdUiManager.installingTask.apkPath).exists()) {
                new File(recomdUiManager.installingTask.apkPath).delete();
            }
        }
    }

    @Override
    public final void setAutoCheckUpdate(boolean should) {
        autoCheckUpdate = should;
    }

    @Override
    public final void setAutoRecomdImg(boolean yesNo) {
        autoRecomdImg = yesNo;
    }

    @Override
    public final void setChannelCode(String channel) {
        if (service != null) {
            service.setProperty("channel", channel);
        }
    }

    @Override
    public final void setControllerInfoListener(
            ControllerKeyMapManager.KeyMapLoadListener listener) {
        this.controllerInfoListener = listener;
    }

    @Override
    public final void setDownalodProcessListener(DownloadProcessListener listener) {
        downloadProcessListener = listener;
    }

    @Override
    public final void setIconResource(int res) {
        // Only a positive id is taken, after the drawable lookup succeeds; an unknown id throws
        // inside getDrawable and is caught and printed, leaving iconResId unchanged.
        try {
            if (res > 0) {
                if (context.getResources().getDrawable(res) == null
                        || context == null)
                    return;
                iconResId = res;

                if (service != null) {
                    // Sent to the service as a string, for example 2131 becomes "2131".
                    service.setProperty("icon", res + "");
                }
            } else {
                Log.e("Sample Push", "res id < 0 ?");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void setServiceReadyListener(ServiceReadyListener listener) {
        this.serviceReadyListener = listener;
    }

    @Override
    public final void setVersionId(int classId) {
        if (service != null) {
            // The id goes to the service as a string property; without a service it is dropped.
            service.setProperty("class", classId + "");
        }
    }

    @Override
    public final void showRecomdImg() {
        if (context == null) {
            return;
        }
        PushData item = getAvailablePushData(context.getPackageName());
        if (item != null) {
            PkgUnit unit = getPkgUnit(item.packageName);
            if (null == unit) {
                Log.e("MSG", "pkg unit is null");
                return;
            }
            long id = item.id;
            String gid = item.getGid(unit);
            if (id >= 0 && gid != null) {
                if (!AppConfig.isPushEnabled(context)) { // do not show
                    return;
                }

                if (item.shown) { // has shown
                    return;
                }
                // Only an Activity context reaches the display path.
                if (context != null && (context instanceof Activity)) {
                    GlobalLog.v("START DISPLAY RECOMD IMG");
                    // The item is marked shown and reported to the service before the image file
                    // is checked, so a missing file still uses up its one showing.
                    item.shown = true; // just show once when app is running

                    service.onPushShown(item, null);

                    Intent intent = new Intent(context,
                            InfoActivity.class);
                    intent.putExtra("view", 2);
                    // dirPath is joined directly to the big image id, so it must end with a
                    // separator: "/sdcard/x/" plus 7 gives "/sdcard/x/7.png".
                    File imgFile = new File((unit.dirPath) + item.bigImgId
                            + ".png");
                    if (imgFile.exists()) {
                        intent.putExtra("push_path", imgFile.getAbsolutePath());
                        intent.putExtra("push_id", (int) item.id);
                        intent.putExtra("source", 1);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        safeStartActivity(context, intent);
                    }
                }
            }
        }
    }

    @Override
    public final void showRecomdUI() {
        // 显示推荐banner
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, InfoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        safeStartActivity(context, intent);
    }

    @Override
    public final void startCheckPushData(String gid, String channel) {
        if (service != null) {
            service.startCheckPushData(gid, channel);
        }
    }

    @Override
    public final void startDownload(PushData item) {
        // Needs an enabled service; otherwise the request is logged and dropped.
        if (service == null || !service.isServiceEnable()) {
            Log.e("MSG", "Push service manager is invalid");
            return;
        }
        // Downloads are always attributed to this app's package name.
        service.startDownload(item, context.getPackageName());
    }


    @Override
    public final void startService() {
        // The service intent is looked up by its action name for this package, and nothing starts
        // if the lookup returns null.
        Intent intent = BrisatoRecomd.getIntentServiceByName(
                context, "com.brisato.controller.service",
                context.getPackageName());
        if (intent != null && context != null) {
            context.startService(intent);
        }
    }

    @Override
    public final void stopDownload(PushData item) {
        // Returns silently when the service is missing or disabled.
        if (service == null || !service.isServiceEnable()) {
            return;
        }
        service.stopDownload(item, context.getPackageName());
    }

    /**
     * 同步要替换的组件
     */
    public final void syncCheckComponent(List receiverActions) {
        // Forwarded only when this app's package name starts with "com.brisato".
        if (service == null || context == null) {
            return;
        }
        if (context != null) {
            String pkg = context.getPackageName();
            if (pkg.startsWith("com.brisato")) {
                service.syncCheckComponent(receiverActions);
            }
        }
    }

    @Override
    public final void checkPushData(String pkg) {
        if (service != null) {
            service.checkPushData(pkg);
        }
    }

    /**
     * Logs the call, ignores a null intent, and otherwise starts the activity; the context must
     * not be null, and any exception from startActivity reaches the caller.
     */
    public static void safeStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
