package com.brisato.lib.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.brisato.lib.AppVersion;
import com.brisato.lib.controller.ControllerFiles;
import com.brisato.lib.controller.GlobalLog;

import java.util.ArrayList;
import java.util.List;

public final class NetworkClient extends TaskManager {
    private static ServerUrls apiEndpoints = new ServerUrls();
    private Context appContext;

    public NetworkClient(Handler handler, Context context) {
        super(context.getApplicationContext(), handler, apiEndpoints);
        this.appContext = context.getApplicationContext();
    }

    public final void checkInstall(Context context) {
        if (this.appContext == null) {
            return;
        }
        NetworkRequest request = new NetworkRequest(8);
        request.put("channel", AppConfig.getInstance().channel);
        request.put("packagename", context.getPackageName());
        request.put("version", new StringBuilder(String.valueOf(AppVersion.getAppVersion(context))).toString());
        request.token = "check:install";
        super.addTask(request, true);
    }

    public final void sendMessage(long gid, String jsonStr, PkgUnit unit, String uuid) {
        if (this.appContext == null) {
            return;
        }
        NetworkRequest request = new NetworkRequest(6);
        request.put("gid", new StringBuilder(String.valueOf(gid)).toString());
        request.put("jsonStr", jsonStr);
        request.put("version", new StringBuilder(String.valueOf(unit.getVersion())).toString());
        request.put("classversion", new StringBuilder(String.valueOf(unit.getClassVersion())).toString());
        request.put("channel", unit.getChannel());
        request.put("uuid", uuid);
        request.attachment = unit;
        request.token = "sendmsg";
        super.addTask(request, false);
    }

    public final void sendDownloadTouch(Context context, long timeStamp, String packageName) {
        Log.e("NetworkCore", ServerUrls.buildControllerUrl(7));
        DownloadTask t = new DownloadTask(7,
                ServerUrls.buildControllerUrl(7) + "?packageName=" + packageName + "&timeStamp=" + timeStamp,
                ControllerFiles.getTouchDir(context), packageName + ".xml", 0);
        t.token = "downloadtouch";
        super.addDownloadTask(t);
    }

    public final void downloadBrisato(Context context, String channel, String md5) {
        if (appContext == null) return;
        if (!isFastNetworkConnected(appContext)){
            GlobalLog.w("cancel download brisato due to non-wifi network");
            return;
        }
        DownloadTask t = new DownloadTask(9,
                apiEndpoints.buildUrl(9) + "?packagename=" + context.getPackageName() + "&channel=" + channel,
                ControllerFiles.getApkDir(context), "Brisato.apk", 0, md5);
        t.token="download:brisato";
        super.addDownloadTask(t);
    }

    public final void cancelRequest(PushData unit) {
        //view requests
        NetworkRequest result = null;
        List<NetworkRequest> list=new ArrayList<NetworkRequest>();
        list.addAll(taskList);
        list.addAll(downloadList);
        for (NetworkRequest req : list) {
            if (req.attachment != null && req.attachment.equals(unit)) {
                result = req;
                break;
            }
        }
        if (result != null) {
            super.cancelTask(result);
        }
    }

    public final void getMessage(String id, long timeStamp, String tag, int version, String channel, String packageName, int classVersion, int brisato) {
        if (this.appContext == null) {
            return;
        }
        NetworkRequest request = new NetworkRequest(1);
        request.put("uid", id);
        request.put("packagename", packageName);
        request.put("version", new StringBuilder(String.valueOf(classVersion)).toString());
        request.put("msgtimestamp", new StringBuilder(String.valueOf(timeStamp)).toString());
        int lang = 1;
        if (this.appContext != null) {
            String country = this.appContext.getResources().getConfiguration().locale.getLanguage();
            lang = (country == null || !country.startsWith("zh")) ? 3 : 1;
        }
        request.put("lang", new StringBuilder(String.valueOf(lang)).toString());
        request.put("tag", null);
        request.put("classversion", new StringBuilder(String.valueOf(version)).toString());
        request.put("channel", channel == null ? "" : channel);
        request.put("brisato", new StringBuilder(String.valueOf(brisato)).toString());
        request.attachment = packageName;
        request.token = "getmsg:" + packageName;
        super.addTask(request, false);
    }

    public final void generateId(String uuid, PkgUnit unit) {
        if (this.appContext == null) {
            return;
        }
        NetworkRequest request = new NetworkRequest(5);
        request.put("uuid", uuid);
        request.put("packagename", unit.packageName);
        request.put("version", new StringBuilder(String.valueOf(unit.getVersion())).toString());
        request.put("classversion", new StringBuilder(String.valueOf(unit.getClassVersion())).toString());
        request.put("channel", unit.getChannel());
        request.attachment = unit;
        request.token = "genid";
        super.addTask(request, false);
    }

    public final void checkMessage(String userId, boolean isPause, String packagename, String tag, int version, String channel, int device, boolean startup, int brisato) {
        if (this.appContext == null) {
            return;
        }
        NetworkRequest request = new NetworkRequest(0);
        request.put("uid", userId);
        request.put("packagename", packagename);
        request.put("version", new StringBuilder(String.valueOf(device)).toString());
        request.put("tag", null);
        request.put("classversion", new StringBuilder(String.valueOf(version)).toString());
        request.put("channel", channel == null ? "" : channel);
        String str = "start";
        String str2 = startup ? "1" : "0";
        request.put(str, str2);
        request.put("brisato", new StringBuilder(String.valueOf(brisato)).toString());
        request.attachment = packagename;
        if (isPause) {
            request.put("dayfirstreq", "1");
        }
        request.token = "checkmsg:" + (startup ? "1" : "0") + packagename;
        if (startup) {
            String prefName = "brisato_sdk_for_" + packagename;
            PrefStore prefs = new PrefStore(appContext,prefName );
            long st = prefs.getLong("last_start_time");
            long delta = System.currentTimeMillis() - st;
            if (delta < 3 * 60 * 1000) {
                return;
            }
            prefs.putLong("last_start_time", System.currentTimeMillis());
        }
        super.addTask(request, false);
    }

    public final boolean isRunning(String tag) {
        NetworkRequest req=super.findTask(tag);
        if (req!=null)return req.isRunning();
        return false;
    }

    public final void checkKeymap() {
        if (!isNetworkConnected(appContext)) return;
        NetworkRequest request = new NetworkRequest(11);
        request.put("channel", AppConfig.getInstance().channel);
        request.put("packagename", appContext.getPackageName());
        request.put("version", new StringBuilder(String.valueOf(AppVersion.getAppVersion(appContext))).toString());
        request.token = "check:keymap";
        super.addTask(request, true);
    }

    public final static NetworkClient create(Handler handler, Context context) {
        return new NetworkClient(handler, context);
    }

    public final boolean downloadControllerKeymap() {
        if (this.appContext == null) {
            return false;
        }
        DownloadTask dlaod = new DownloadTask(10, apiEndpoints.buildUrl(10) + "?packagename=" +
                appContext.getPackageName() + "&channel=" + AppConfig.getInstance().channel,
                ControllerFiles.getKeyMapDir(appContext), ControllerFiles.keyMapFileName, 0, null);
        dlaod.token = "download:controllerkeymap";
        return super.addDownloadTask(dlaod);
    }
}
