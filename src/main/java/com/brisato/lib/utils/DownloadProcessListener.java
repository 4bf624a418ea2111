package com.brisato.lib.utils;

/**
 * Progress of a download in the service, as the client hears it: type is the task type, pkg the
 * package the download belongs to.
 */
public interface DownloadProcessListener {
    void onDownloadProcess(int type, int state, String pkg, DownloadTask task);
}
