package com.brisato.lib.utils;

/** Told of each state change of a queued request (0 succeeded, -1 failed). */
public interface DownloadControl {
    void onStateChanged(int taskType, String token, int state, NetworkRequest request);
}
