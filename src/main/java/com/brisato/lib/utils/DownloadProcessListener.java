package com.brisato.lib.utils;

/**
 * Progress of a download in the service, as the client hears it: id is the task type, gid the
 * package the download belongs to.
 */
public interface DownloadProcessListener {
    void onDownloadProcess(int id, int state, String gid, DownloadTask task);
}
