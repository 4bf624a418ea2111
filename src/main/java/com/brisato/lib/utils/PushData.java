/*
 * Holds one push and moves it between forms: a Bundle for the command service and its client, JSON
 * for the list PkgUnit stores, and the field-by-field constructor for fresh server data. getBundle
 * and the Bundle constructor carry every field, so new PushData(PushData) is a full copy. toJson
 * leaves out verifyRetried, shown and apkPath, so a push reloaded from the store has them false or
 * null. Pushes compare by id alone, which lets a copy find its original in lists and sets. The
 * token methods name the download tasks of its images and APK.
 */
package com.brisato.lib.utils;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One push message from the server, owned by the package unit it was fetched for (ownerPkg).
 * Types: 1 link or app launch, 2 app recommendation, 3 app recommendation with its APK fetched
 * ahead, 4 update, 5 forced update, 6 clear the unit's pushes.
 */
public final class PushData {
    /**
     * -1 marks a push without an id, which is also what the Bundle and JSON readers give when the
     * key is missing.
     */
    public long id = -1;
    public int type = -1;
    /**
     * Zero or less means no image; PkgUnit.isImageReady looks for <id>.png only when the id is
     * positive.
     */
    public long imgId = -1;
    public long bigImgId = -1;
    public String title;
    public String content;
    public String url;
    public String packageName;
    public int version;
    public String fullContent;
    public String md5Img;
    public String md5BigImg;
    public String md5File;
    /**
     * Milliseconds since the epoch, compared with currentTimeMillis; 0 or less never expires.
     */
    public long expireTime;
    public String ownerPkg;
    public boolean resUpdate;
    public boolean verifyRetried;
    /** Set once the recommendation image has been shown in this run; not persisted. */
    public boolean shown;
    /** The downloaded APK, when known. */
    public String apkPath;

    public PushData(long id, int type, long imgId, long bigImgId, String title, String content,
            String url, String packageName, int version, String fullContent, String md5Img,
            String md5BigImg, String md5File, long expireTime, String ownerPkg) {
        // id is set only here; update replaces the other server fields but not resUpdate or the
        // local flags.
        this.id = id;
        update(type, imgId, bigImgId, title, content, url, packageName, version, fullContent,
                md5Img, md5BigImg, md5File, expireTime, ownerPkg);
    }

    public PushData(PushData data) {
        // Goes through getBundle, so the copy gets every field, including the in-run flags, in a
        // new object.
        this(data.getBundle());
    }

    public PushData(Bundle b) {
        id = b.getLong("id", -1);
        type = b.getInt("type", -1);
        imgId = b.getLong("imgId", -1);
        bigImgId = b.getLong("bigImgId", -1);
        title = b.getString("title");
        content = b.getString("content");
        url = b.getString("url");
        packageName = b.getString("packageName");
        // A missing version or expireTime reads as 0, and isExpired treats an expireTime of 0 as
        // never expiring.
        version = b.getInt("version");
        fullContent = b.getString("fullContent");
        md5Img = b.getString("md5Img");
        md5BigImg = b.getString("md5BigImg");
        md5File = b.getString("md5File");
        expireTime = b.getLong("expireTime");
        ownerPkg = b.getString("ownerPkg");
        resUpdate = b.getBoolean("resUpdate");
        verifyRetried = b.getBoolean("verifyRetried");
        shown = b.getBoolean("shown");
        apkPath = b.getString("apkPath");
    }

    PushData(JSONObject o) {
        id = o.optLong("id", -1);
        type = o.optInt("type", -1);
        imgId = o.optLong("imgId", -1);
        bigImgId = o.optLong("bigImgId", -1);
        // JSONObject.put with a null value removes the key, so toJson drops null strings, and this
        // null fallback restores them as null.
        title = o.optString("title", null);
        content = o.optString("content", null);
        url = o.optString("url", null);
        packageName = o.optString("packageName", null);
        version = o.optInt("version");
        fullContent = o.optString("fullContent", null);
        md5Img = o.optString("md5Img", null);
        md5BigImg = o.optString("md5BigImg", null);
        md5File = o.optString("md5File", null);
        expireTime = o.optLong("expireTime");
        ownerPkg = o.optString("ownerPkg", null);
        // verifyRetried, shown and apkPath are not in the stored JSON and keep their defaults.
        resUpdate = o.optBoolean("resUpdate");
    }

    public final void update(int type, long imgId, long bigImgId, String title, String content,
            String url, String packageName, int version, String fullContent, String md5Img,
            String md5BigImg, String md5File, long expireTime, String ownerPkg) {
        this.type = type;
        this.imgId = imgId;
        this.bigImgId = bigImgId;
        this.title = title;
        this.content = content;
        this.url = url;
        this.packageName = packageName;
        this.version = version;
        this.fullContent = fullContent;
        this.md5Img = md5Img;
        this.md5BigImg = md5BigImg;
        this.md5File = md5File;
        this.expireTime = expireTime;
        this.ownerPkg = ownerPkg;
    }

    public final Bundle getBundle() {
        Bundle b = new Bundle();
        b.putLong("id", id);
        b.putInt("type", type);
        b.putLong("imgId", imgId);
        b.putLong("bigImgId", bigImgId);
        b.putString("title", title);
        b.putString("content", content);
        b.putString("url", url);
        b.putString("packageName", packageName);
        b.putInt("version", version);
        b.putString("fullContent", fullContent);
        b.putString("md5Img", md5Img);
        b.putString("md5BigImg", md5BigImg);
        b.putString("md5File", md5File);
        b.putLong("expireTime", expireTime);
        b.putString("ownerPkg", ownerPkg);
        b.putBoolean("resUpdate", resUpdate);
        b.putBoolean("verifyRetried", verifyRetried);
        b.putBoolean("shown", shown);
        b.putString("apkPath", apkPath);
        return b;
    }

    /**
     * Mirrors the JSON constructor field for field; PkgUnit.save writes the result into the stored
     * list.
     */
    final JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("type", type);
        o.put("imgId", imgId);
        o.put("bigImgId", bigImgId);
        o.put("title", title);
        o.put("content", content);
        o.put("url", url);
        o.put("packageName", packageName);
        o.put("version", version);
        o.put("fullContent", fullContent);
        o.put("md5Img", md5Img);
        o.put("md5BigImg", md5BigImg);
        o.put("md5File", md5File);
        o.put("expireTime", expireTime);
        o.put("ownerPkg", ownerPkg);
        o.put("resUpdate", resUpdate);
        return o;
    }

    public final long getId() {
        return id;
    }

    /** The gid of the unit the push is shown for. */
    public final String getGid(PkgUnit unit) {
        // Reads the gid from the unit passed in, not from this push; null when there is no unit.
        return unit == null ? null : unit.getGid();
    }

    public final String getImgToken(boolean big) {
        // Example: id 42 gives "download:img:42", or "download:bigimg:42" when big is true.
        return (big ? "download:bigimg:" : "download:img:") + id;
    }

    /** An update (type 4 or 5) downloads as "update", the one update task; others by id. */
    public final String getApkToken() {
        // Every type 4 or 5 push shares the token "update"; a type 3 push with id 42 gets
        // "download:42".
        if (type == 4 || type == 5) {
            return "update";
        }
        return "download:" + id;
    }

    final boolean isExpired() {
        // The comparison is strict, so at exactly expireTime the push is still live.
        return expireTime > 0 && System.currentTimeMillis() > expireTime;
    }

    /** Same push: same id (a download task carries a copy of its push). */
    @Override
    public boolean equals(Object o) {
        // Ignores every field but id, so an updated or copied push equals the stored one.
        return o instanceof PushData && ((PushData) o).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id to 32 bits as Long.hashCode does, so equal ids give equal hashes, as
        // equals requires.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "PushData[id=" + id + " type=" + type + " pkg=" + packageName + " owner=" + ownerPkg
                + " img=" + imgId + " bigImg=" + bigImgId + " title=" + title + "]";
    }
}
