package com.brisato.lib.utils;

/**
 * Starts and stops the APK download of a push (UpdateManager's downloader).
 */
interface ControllerInfoListener {
    void startDownload(PushData data);

    void stopDownload(PushData data);
}
