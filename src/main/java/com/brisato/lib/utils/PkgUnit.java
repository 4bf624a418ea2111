package com.brisato.lib.utils;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A package registered with the push service: its settings and check times in the PrefStore
 * "brisato_sdk_for_<package>", its pushes (JSON under "messages" there) and its folders under
 * files/brisato_push/<package>/ (images in img/; big images and APKs in the folder itself).
 */
public final class PkgUnit {
    public final String packageName;
    final PrefStore prefs;
    /** Folders end with a separator. */
    public String dirPath;
    String imgDir;
    String bigImgDir;
    String apkDir;
    final List<PushData> pushList = new ArrayList<PushData>();

    public PkgUnit(Context context, String packageName) {
        this.packageName = packageName;
        prefs = new PrefStore(context, "brisato_sdk_for_" + packageName);
        prepare(context);
    }

    final void prepare(Context context) {
        dirPath = context.getFilesDir().getAbsolutePath() + "/brisato_push/" + packageName + "/";
        imgDir = dirPath + "img/";
        bigImgDir = dirPath;
        apkDir = dirPath;
    }

    final synchronized void load() {
        pushList.clear();
        String json = prefs.getString("messages");
        if (json == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                pushList.add(new PushData(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            GlobalLog.e("BAD STORED PUSH LIST: " + packageName);
        }
    }

    final synchronized void save() {
        JSONArray array = new JSONArray();
        try {
            for (PushData data : pushList) {
                array.put(data.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        prefs.putString("messages", array.toString());
    }

    final synchronized void clearPushData() {
        pushList.clear();
        save();
    }

    final File getApkFile(PushData data) {
        return new File(apkDir + data.id + ".apk");
    }

    final boolean isImageReady(PushData data) {
        if (data.imgId > 0 && !new File(imgDir + data.imgId + ".png").exists()) {
            return false;
        }
        return data.bigImgId <= 0 || new File(bigImgDir + data.bigImgId + ".png").exists();
    }

    final boolean isApkReady(PushData data) {
        return getApkFile(data).exists();
    }

    /** The push's APK is on disk, ready to install. */
    public final boolean isInstalled(PushData data) {
        if (data.apkPath != null && new File(data.apkPath).exists()) {
            return true;
        }
        return isApkReady(data);
    }

    /** The file's MD5 matches the push's, when the push gives one. */
    static boolean verify(PushData data, File file) {
        if (data.md5File == null || data.md5File.length() <= 3) {
            return true;
        }
        return TextUtils.equals(data.md5File, FileHasher.computeHash(file));
    }

    /** Server time of the last fetched message list, -1 before the first. */
    final long getLastCheckTime() {
        return prefs.getLong("last_check_time");
    }

    final void saveServerTime(long serverTime) {
        prefs.putLong("last_check_time", serverTime);
    }

    /** True while no check marked as the day's first has been answered today. */
    final boolean getLastFirstDayTime() {
        return !DateUtils.isToday(prefs.getLong("last_first_day"));
    }

    /** "-1" until a gid is assigned. */
    public final String getGid() {
        return prefs.getStringOrDefault("gid", "-1");
    }

    final int getClassId() {
        return prefs.getInt("class_id");
    }

    final String getChannel() {
        return prefs.getString("channel");
    }

    /** The app's version code, sent as the message list's "version". */
    final int getMsgVersion() {
        return getVersion();
    }

    final int getVersion() {
        return prefs.getInt("version_code");
    }

    final int getClassVersion() {
        return getClassId();
    }

    @Override
    public String toString() {
        return "PkgUnit[" + packageName + " gid=" + getGid() + " pushes=" + pushList.size() + "]";
    }
}
