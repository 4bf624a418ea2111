package com.brisato.lib.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.brisato.lib.controller.ControllerDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The client of BrisatoControllerService ("com.brisato.controller.service"). Its calls become the
 * service's commands (sendMessage, answered by handleCommand) and requests (sendCommand /
 * sendCommandForResults, answered by ControllerBinder.handleRequest / handleArrayRequest).
 * Once bound it registers its package (command 12). The service's commands come back in
 * onMessageReceived: 2 a download changed, 21 the key map was loaded.
 */
final class PushService extends CmdServiceManager {
    private DownloadProcessListener downloadProcessListener;
    private ControllerKeyMapManager.KeyMapLoadListener controllerInfoListener;
    private ServiceReadyListener serviceReadyListener;

    PushService(Context context, Handler handler) {
        // The service's commands are posted to the handler: without one, to the main thread.
        super(context, handler != null ? handler : new Handler(Looper.getMainLooper()));
        serviceAction = "com.brisato.controller.service";
        TAG = "PushService";
        setListener(new ServiceReadyListener() {
            @Override
            public void onServiceReady(Object source, boolean success) {
                if (success) {
                    CmdMessage cmd = new CmdMessage(12);
                    cmd.putString("pkg", mContext.getPackageName());
                    sendMessage(cmd);
                }
                if (serviceReadyListener != null) {
                    serviceReadyListener.onServiceReady(source, success);
                }
            }
        });
    }

    final void setServiceReadyListener(ServiceReadyListener listener) {
        serviceReadyListener = listener;
    }

    final void setDownloadProcessListener(DownloadProcessListener listener) {
        downloadProcessListener = listener;
    }

    final void setControllerInfoListener(ControllerKeyMapManager.KeyMapLoadListener listener) {
        controllerInfoListener = listener;
    }

    @Override
    protected void onMessageReceived(CmdMessage msg) {
        if (msg.getCmd() == 2 && msg.getDataBundle() != null) {
            DownloadTask task = toDownloadTask(msg.getDataBundle());
            if (downloadProcessListener != null) {
                downloadProcessListener.onDownloadProcess(task.taskType, task.state,
                        msg.getString("pkg"), task);
            }
        } else if (msg.getCmd() == 21) {
            if (controllerInfoListener != null) {
                controllerInfoListener.onKeyMapLoaded();
            }
        }
    }

    /** The client's copy of a download, from DownloadTask.getBundle(). */
    private static DownloadTask toDownloadTask(Bundle b) {
        File file = new File(b.getString("file_path"));
        DownloadTask task = new DownloadTask(b.getInt("type"), b.getString("url"), file.getParent(),
                file.getName(), b.getLong("file_size"), b.getString("md5"));
        task.token = b.getString("token");
        task.state = b.getInt("state");
        task.percent = b.getInt("percent");
        return task;
    }

    private static Bundle params(String pkg) {
        Bundle b = new Bundle();
        b.putString("pkg", pkg);
        return b;
    }

    private static PushData toPushData(Bundle b) {
        return b == null ? null : new PushData(b);
    }

    // requests

    /** Request 0: the package's update push, when newer than the installed app. */
    final PushData getUpdatePushData(String pkg) {
        return toPushData(sendCommand(0, params(pkg)));
    }

    /** Request 6. */
    final PushData getPushData(int id, String pkg) {
        Bundle b = params(pkg);
        b.putInt("id", id);
        return toPushData(sendCommand(6, b));
    }

    /** Request 16: the service's isPushReady. */
    final int checkInstallState(PushData data, String pkg) {
        Bundle b = params(pkg);
        b.putInt("id", (int) data.id);
        Bundle res = sendCommand(16, b);
        return res == null ? 0 : res.getInt("res");
    }

    /** Request 17: the service's version flag. */
    final int checkUpdateVersion(PushData data, String pkg) {
        Bundle b = params(pkg);
        b.putInt("id", (int) data.id);
        Bundle res = sendCommand(17, b);
        return res == null ? 0 : res.getInt("res");
    }

    /** Request 18. */
    final String getGid() {
        Bundle res = sendCommand(18, new Bundle());
        return res == null ? null : res.getString("gid");
    }

    /** Request 19: the key-map device of that name. */
    final ControllerDevice getControllerInfo(String deviceName) {
        Bundle b = new Bundle();
        b.putString("deviceName", deviceName);
        Bundle res = sendCommand(19, b);
        return res == null ? null : new ControllerDevice(res);
    }

    /** Request 20: the push offering the controller app. */
    final PushData getGameInstallMsg() {
        return toPushData(sendCommand(20, new Bundle()));
    }

    /** Array request 8: the package's pushes with a big image ready. */
    final List getAvailablePushList(String pkg) {
        List<PushData> list = new ArrayList<PushData>();
        Bundle[] res = sendCommandForResults(8, params(pkg));
        if (res != null) {
            for (Bundle b : res) {
                list.add(new PushData(b));
            }
        }
        return list;
    }

    /** Array request 14: the package's unit, when registered. */
    final PkgUnit getPkgUnit(String pkg) {
        Bundle[] res = sendCommandForResults(14, params(pkg));
        if (res == null || res.length == 0) {
            return null;
        }
        return new PkgUnit(mContext, res[0].getString("pkg"));
    }

    // commands

    /** Command 3. */
    final void startDownload(PushData data, String pkg) {
        CmdMessage cmd = new CmdMessage(3);
        cmd.putLong("dataid", data.id);
        cmd.putString("pkg", pkg);
        sendMessage(cmd);
    }

    /** Command 4. */
    final void stopDownload(PushData data, String pkg) {
        CmdMessage cmd = new CmdMessage(4);
        cmd.putLong("dataid", data.id);
        cmd.putString("pkg", pkg);
        sendMessage(cmd);
    }

    /** Command 5: "channel", "icon" or "class" for this package. */
    final void setProperty(String key, String value) {
        CmdMessage cmd = new CmdMessage(5);
        cmd.putString("key", key);
        cmd.putString("value", value);
        cmd.putString("pkg", mContext.getPackageName());
        sendMessage(cmd);
    }

    /** Command 7: the push is dropped from the store, its files too when handled is true. */
    final void markPushHandled(int id, boolean handled, String pkg) {
        CmdMessage cmd = new CmdMessage(7);
        cmd.putInt("dataid", id);
        cmd.data.putBoolean("isIncludeFile", handled);
        cmd.putString("pkg", pkg);
        sendMessage(cmd);
    }

    /** Command 9: stores the shown flag. */
    final void onPushShown(PushData data, String pkg) {
        CmdMessage cmd = new CmdMessage(9);
        cmd.setData(data.getBundle());
        cmd.putString("pkg", pkg);
        sendMessage(cmd);
    }

    /** Command 10: one entry per receiver action of this package. */
    final void syncCheckComponent(List receiverActions) {
        ArrayList<Bundle> list = new ArrayList<Bundle>();
        for (Object action : receiverActions) {
            Bundle b = params(mContext.getPackageName());
            b.putString("action", String.valueOf(action));
            list.add(b);
        }
        CmdMessage cmd = new CmdMessage(10);
        cmd.data.putParcelableArrayList("list", list);
        sendMessage(cmd);
    }

    /** Command 11: the next check fetches the package's whole message list. */
    final void checkPushData(String pkg) {
        CmdMessage cmd = new CmdMessage(11);
        cmd.putString("pkg", pkg);
        sendMessage(cmd);
    }

    /** Commands 5 (the channel, when given) and 12: registers this package with gid and checks it. */
    final void startCheckPushData(String gid, String channel) {
        if (channel != null) {
            setProperty("channel", channel);
        }
        CmdMessage cmd = new CmdMessage(12);
        cmd.putString("pkg", mContext.getPackageName());
        cmd.putString("gid", gid);
        sendMessage(cmd);
    }

    /** Command 13. */
    final void addStatItem(long id, int op) {
        CmdMessage cmd = new CmdMessage(13);
        cmd.putLong("pid", id);
        cmd.putInt("op", op);
        sendMessage(cmd);
    }

    /** Command 15: the package's unit and pushes are dropped. */
    final void removeCheckUnit(String pkg) {
        CmdMessage cmd = new CmdMessage(15);
        cmd.putString("pkg", pkg);
        sendMessage(cmd);
    }
}
