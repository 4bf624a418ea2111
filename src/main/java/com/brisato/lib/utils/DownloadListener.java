package com.brisato.lib.utils;

/** Told of each state change of a download (see DownloadTask's state codes). */
public interface DownloadListener {
    void onDownloadChanged(int taskType, int state, DownloadTask task);
}
