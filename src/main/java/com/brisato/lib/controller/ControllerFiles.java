package com.brisato.lib.controller;

import android.content.Context;

import java.io.File;

/** The SDK's folders under the app's files dir, e.g. <filesDir>/brisato/keymap/, and its file names. */
public final class ControllerFiles {
    public static final String keyMapFileName = "controller_keymap.xml";

    public static String getKeyMapDir(Context context) {
        return getDir(context, "keymap");
    }

    public static String getApkDir(Context context) {
        return getDir(context, "apk");
    }

    public static String getTouchDir(Context context) {
        return getDir(context, "touch");
    }

    private static String getDir(Context context, String name) {
        return context.getFilesDir().getAbsolutePath() + File.separator + "brisato" + File.separator
                + name + File.separator;
    }

    /** Opens an existing file or folder to other apps: readable by all, and a folder searchable. */
    public static void prepareFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        file.setReadable(true, false);
        if (file.isDirectory()) {
            file.setExecutable(true, false);
        }
    }
}
