package com.brisato.lib.utils;

import android.content.Context;
import android.text.TextUtils;

import com.brisato.lib.AppVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The service's store of package units and their pushes. The registered package names are kept
 * as a JSON array under "pkgs" in the PrefStore "brisato_push_store", and the unit a pushed package
 * was last stored in under "owner:<package>"; each unit keeps its own settings and pushes (see
 * PkgUnit). A null package means the service's own package.
 */
final class PushStore {
    private final Context context;
    private final PrefStore prefs;
    final Map<String, PkgUnit> pkgUnits = new LinkedHashMap<String, PkgUnit>();

    PushStore(Context context) {
        this.context = context;
        prefs = new PrefStore(context, "brisato_push_store");
    }

    private String resolve(String ref) {
        return ref != null ? ref : context.getPackageName();
    }

    /** The unit's settings, also for a package not registered yet. */
    private PrefStore unitPrefs(String ref) {
        PkgUnit unit = pkgUnits.get(resolve(ref));
        return unit != null ? unit.prefs : new PrefStore(context, "brisato_sdk_for_" + resolve(ref));
    }

    private void savePkgs() {
        prefs.putString("pkgs", new JSONArray(pkgUnits.keySet()).toString());
    }

    private static void deleteFiles(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFiles(child);
            }
        }
        file.delete();
    }

    private void deletePushFiles(PkgUnit unit, PushData data) {
        new File(unit.imgDir + data.imgId + ".png").delete();
        new File(unit.bigImgDir + data.bigImgId + ".png").delete();
        unit.getApkFile(data).delete();
    }

    final synchronized void load() {
        pkgUnits.clear();
        String json = prefs.getString("pkgs");
        if (json == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                PkgUnit unit = new PkgUnit(context, array.getString(i));
                unit.load();
                pkgUnits.put(unit.packageName, unit);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    final synchronized void close() {
        savePkgs();
        for (PkgUnit unit : pkgUnits.values()) {
            unit.save();
        }
    }

    /** The registered package's unit; for a pushed package, the unit its push was stored in. */
    final synchronized PkgUnit getPkgUnit(String ref) {
        PkgUnit unit = pkgUnits.get(resolve(ref));
        return unit != null || ref == null ? unit : pkgUnits.get(prefs.getString("owner:" + ref));
    }

    final synchronized List<PkgUnit> getPkgUnits() {
        return new ArrayList<PkgUnit>(pkgUnits.values());
    }

    /** Adds the package's unit if missing and keeps a gid other than "-1". */
    final synchronized void registerPkg(String ref, String gid) {
        String pkg = resolve(ref);
        PkgUnit unit = pkgUnits.get(pkg);
        if (unit == null) {
            unit = new PkgUnit(context, pkg);
            unit.load();
            pkgUnits.put(pkg, unit);
            savePkgs();
        }
        if (gid != null && !gid.equals("-1")) {
            unit.prefs.putString("gid", gid);
        }
    }

    /** Drops the package's unit, its pushes, files and settings. */
    final synchronized void clearPkgData(String ref) {
        PkgUnit unit = pkgUnits.remove(resolve(ref));
        if (unit == null) {
            return;
        }
        savePkgs();
        deleteFiles(new File(unit.dirPath));
        unit.prefs.clearAll();
    }

    final synchronized void setClassId(int classId, String ref) {
        unitPrefs(ref).putInt("class_id", classId);
    }

    final synchronized void setChannel(String channel, String ref) {
        unitPrefs(ref).putString("channel", channel);
    }

    final synchronized void setVersionCode(int versionCode, String ref) {
        unitPrefs(ref).putInt("version_code", versionCode);
    }

    final synchronized void setIcon(int iconId, String ref) {
        unitPrefs(ref).putInt("icon", iconId);
    }

    /** -1 when none was set. */
    final synchronized int getIcon(String ref) {
        return unitPrefs(ref).getInt("icon");
    }

    /** The channel the driver APK is asked for. */
    final synchronized String getDriverInfo(String ref) {
        return unitPrefs(ref).getString("channel");
    }

    final synchronized void savePushData(PushData data, String ref) {
        PkgUnit unit = getPkgUnit(ref);
        if (unit == null) {
            return;
        }
        data.ownerPkg = unit.packageName;
        prefs.putString("owner:" + data.packageName, unit.packageName);
        unit.pushList.add(data);
        unit.save();
    }

    /** Replaces the stored push with the same id; a null ref means the push's owner. */
    final synchronized void updatePushData(PushData data, String ref) {
        PkgUnit unit = getPkgUnit(ref != null ? ref : data.ownerPkg);
        if (unit == null) {
            return;
        }
        int index = unit.pushList.indexOf(data);
        if (index >= 0) {
            unit.pushList.set(index, data);
            unit.save();
        }
    }

    final synchronized PushData getPushData(long id, String ref) {
        PkgUnit unit = getPkgUnit(ref);
        if (unit == null) {
            return null;
        }
        for (PushData data : unit.pushList) {
            if (data.id == id) {
                return data;
            }
        }
        return null;
    }

    final synchronized PushData findPushData(long id) {
        for (PkgUnit unit : pkgUnits.values()) {
            for (PushData data : unit.pushList) {
                if (data.id == id) {
                    return data;
                }
            }
        }
        return null;
    }

    final synchronized void removePushData(long id, boolean includeFile) {
        for (PkgUnit unit : pkgUnits.values()) {
            for (Iterator<PushData> it = unit.pushList.iterator(); it.hasNext();) {
                PushData data = it.next();
                if (data.id == id) {
                    it.remove();
                    unit.save();
                    if (includeFile) {
                        deletePushFiles(unit, data);
                    }
                }
            }
        }
    }

    final synchronized void prepareCheck(String ref) {
        PkgUnit unit = getPkgUnit(ref);
        if (unit != null) {
            unit.prepare(context);
        }
    }

    /** Drops the unit's expired pushes with their files. */
    final synchronized void cleanup(String ref) {
        PkgUnit unit = getPkgUnit(ref);
        if (unit == null) {
            return;
        }
        for (PushData data : new ArrayList<PushData>(unit.pushList)) {
            if (data.isExpired()) {
                removePushData(data.id, true);
            }
        }
    }

    /** The unit's pushes not handled yet. */
    final synchronized List<PushData> getPendingPushList(String ref) {
        PkgUnit unit = getPkgUnit(ref);
        if (unit == null) {
            return new ArrayList<PushData>();
        }
        return new ArrayList<PushData>(unit.pushList);
    }

    /** Forgets the unit's last fetch, so the next check fetches its whole message list. */
    final synchronized void checkMessages(String ref) {
        PkgUnit unit = getPkgUnit(ref);
        if (unit != null) {
            unit.saveServerTime(-1);
        }
    }

    /** The unit's pushes with a big image on disk and not expired (shown on the big screen). */
    final synchronized List<PushData> getTvPushList(String ref) {
        List<PushData> list = new ArrayList<PushData>();
        PkgUnit unit = getPkgUnit(ref);
        if (unit == null) {
            return list;
        }
        for (PushData data : unit.pushList) {
            if (data.bigImgId > 0 && !data.isExpired() && unit.isImageReady(data)) {
                list.add(data);
            }
        }
        return list;
    }

    /** The unit's update push (type 4 or 5) for its own package. */
    final synchronized PushData getUpdateData(String ref) {
        PkgUnit unit = getPkgUnit(ref);
        if (unit == null) {
            return null;
        }
        for (PushData data : unit.pushList) {
            if ((data.type == 4 || data.type == 5)
                    && TextUtils.equals(data.packageName, unit.packageName)) {
                return data;
            }
        }
        return null;
    }

    /** A push offering the controller app itself. */
    final synchronized PushData getSdkPushData() {
        for (PkgUnit unit : pkgUnits.values()) {
            for (PushData data : unit.pushList) {
                if (TextUtils.equals(data.packageName, "com.brisato")
                        || TextUtils.equals(data.packageName, "com.brisato.play")) {
                    return data;
                }
            }
        }
        return null;
    }

    /**
     * 1 when the pushed package is missing or older than the push's version, -1 when the installed
     * one is as new, 0 for pushes without a package to install (types 1 and 6).
     */
    final int getPushDataFlag(PushData data, String ref) {
        if (data.type == 1 || data.type == 6
                || data.packageName == null || data.packageName.length() < 3) {
            return 0;
        }
        if (!AppVersion.isInstalled(context, data.packageName)) {
            return 1;
        }
        return data.version > AppVersion.getPackageVersion(context, data.packageName) ? 1 : -1;
    }

    /**
     * -1 when the push is expired or ref has no unit, 1 when its images (and for type 3 its APK)
     * are on disk, 0 while they are not.
     */
    final synchronized int isPushReady(PushData data, String ref) {
        PkgUnit unit = getPkgUnit(ref);
        if (data.isExpired() || unit == null) {
            return -1;
        }
        if (!unit.isImageReady(data) || (data.type == 3 && !unit.isApkReady(data))) {
            return 0;
        }
        return 1;
    }

    // Nothing here checks the components, so the entries are not kept.
    final void addPushEntries(List<PushEntry> list) {
    }
}
