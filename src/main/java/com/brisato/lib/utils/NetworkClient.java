/*
 * Builds server requests and file downloads for the SDK and queues them on the TaskManager it
 * extends. Each method fills a NetworkRequest or DownloadTask with a numeric request type, form
 * parameters, a token string and sometimes an attachment, then hands it to addTask or
 * addDownloadTask. Every instance shares one static ServerUrls, which the superclass also
 * receives, and most methods return without queuing when no application context is held.
 */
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
    /**
     * Static, so all clients share the same endpoint configuration.
     */
    private static ServerUrls apiEndpoints = new ServerUrls();
    private Context appContext;

    public NetworkClient(Handler handler, Context context) {
        // Keeps the application context rather than the given one so a shorter-lived context such
        // as an Activity is not retained.
        super(context.getApplicationContext(), handler, apiEndpoints);
        this.appContext = context.getApplicationContext();
    }

    public final void checkInstall(Context context) {
        if (this.appContext == null) {
            return;
        }
        NetworkRequest request = new NetworkRequest(8);
        // The channel comes from the global AppConfig, while package name and version come from
        // the caller's context.
        request.put("channel", AppConfig.getInstance().channel);
        request.put("packagename", context.getPackageName());
        request.put("version", String.valueOf(AppVersion.getAppVersion(context)));
        request.token = "check:install";
        super.addTask(request, true);
    }

    public final void sendMessage(long gid, String jsonStr, PkgUnit unit, String uuid) {
        if (this.appContext == null) {
            return;
        }
        NetworkRequest request = new NetworkRequest(6);
        request.put("gid", String.valueOf(gid));
        request.put("jsonStr", jsonStr);
        request.put("version", String.valueOf(unit.getVersion()));
        request.put("classversion", String.valueOf(unit.getClassVersion()));
        request.put("channel", unit.getChannel());
        request.put("uuid", uuid);
        // Attaching the unit lets cancelRequest locate this request by its attachment.
        request.attachment = unit;
        request.token = "sendmsg";
        super.addTask(request, false);
    }

    public final void sendDownloadTouch(Context context, long timeStamp, String packageName) {
        Log.e("NetworkCore", ServerUrls.buildControllerUrl(7));
        // The response is saved as the package name plus .xml in the touch directory.
        DownloadTask t = new DownloadTask(7,
                ServerUrls.buildControllerUrl(7) + "?packageName=" + packageName + "&timeStamp=" + timeStamp,
                ControllerFiles.getTouchDir(context), packageName + ".xml", 0);
        t.token = "downloadtouch";
        super.addDownloadTask(t);
    }

    public final void downloadBrisato(Context context, String channel, String md5) {
        if (appContext == null) return;
        // The download is skipped entirely, not deferred, when isFastNetworkConnected reports
        // false.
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

    /**
     * Searches a snapshot of both the request and download queues and cancels only the first entry
     * whose attachment equals data; nothing happens when none matches.
     */
    public final void cancelRequest(PushData data) {
        //view requests
        NetworkRequest result = null;
        List<NetworkRequest> list=new ArrayList<NetworkRequest>();
        list.addAll(taskList);
        list.addAll(downloadList);
        for (NetworkRequest req : list) {
            if (req.attachment != null && req.attachment.equals(data)) {
                result = req;
                break;
            }
        }
        if (result != null) {
            super.cancelTask(result);
        }
    }

    public final void getMessage(String id, long timeStamp, String tag, int classId, String channel, String packageName, int msgVersion, int brisato) {
        if (this.appContext == null) {
            return;
        }
        NetworkRequest request = new NetworkRequest(1);
        request.put("uid", id);
        request.put("packagename", packageName);
        request.put("version", String.valueOf(msgVersion));
        request.put("msgtimestamp", String.valueOf(timeStamp));
        // Language code 1 is sent for locales whose language starts with zh and 3 for all others,
        // so en gives 3.
        int lang = 1;
        if (this.appContext != null) {
            String language = this.appContext.getResources().getConfiguration().locale.getLanguage();
            lang = (language == null || !language.startsWith("zh")) ? 3 : 1;
        }
        request.put("lang", String.valueOf(lang));
        // tag is always sent as null, whatever the caller passed.
        request.put("tag", null);
        request.put("classversion", String.valueOf(classId));
        request.put("channel", channel == null ? "" : channel);
        request.put("brisato", String.valueOf(brisato));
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
        request.put("version", String.valueOf(unit.getVersion()));
        request.put("classversion", String.valueOf(unit.getClassVersion()));
        request.put("channel", unit.getChannel());
        request.attachment = unit;
        request.token = "genid";
        super.addTask(request, false);
    }

    public final void checkMessage(String userId, boolean dayFirst, String packagename, String tag, int classId, String channel, int version, boolean startup, int brisato) {
        if (this.appContext == null) {
            return;
        }
        NetworkRequest request = new NetworkRequest(0);
        request.put("uid", userId);
        request.put("packagename", packagename);
        request.put("version", String.valueOf(version));
        request.put("tag", null);
        request.put("classversion", String.valueOf(classId));
        request.put("channel", channel == null ? "" : channel);
        request.put("start", startup ? "1" : "0");
        request.put("brisato", String.valueOf(brisato));
        request.attachment = packagename;
        // The dayfirstreq parameter is added only when dayFirst is true; otherwise it is absent.
        if (dayFirst) {
            request.put("dayfirstreq", "1");
        }
        request.token = "checkmsg:" + (startup ? "1" : "0") + packagename;
        if (startup) {
            // Startup checks are throttled per package through a preference file: if the last
            // recorded start was under 180,000 ms ago, for example 100,000 ms, the request is
            // dropped; otherwise the current time is stored and the request queued.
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
        // Returns false when no queued request has this tag.
        NetworkRequest req=super.findTask(tag);
        if (req!=null)return req.isRunning();
        return false;
    }

    public final void checkKeymap() {
        // Requires only some connection, unlike downloadBrisato, which needs
        // isFastNetworkConnected.
        if (!isNetworkConnected(appContext)) return;
        NetworkRequest request = new NetworkRequest(11);
        request.put("channel", AppConfig.getInstance().channel);
        request.put("packagename", appContext.getPackageName());
        request.put("version", String.valueOf(AppVersion.getAppVersion(appContext)));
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
        DownloadTask task = new DownloadTask(10, apiEndpoints.buildUrl(10) + "?packagename=" +
                appContext.getPackageName() + "&channel=" + AppConfig.getInstance().channel,
                ControllerFiles.getKeyMapDir(appContext), ControllerFiles.keyMapFileName, 0, null);
        task.token = "download:controllerkeymap";
        // Returns addDownloadTask's result; the method also returns false when no context is held.
        return super.addDownloadTask(task);
    }
}
