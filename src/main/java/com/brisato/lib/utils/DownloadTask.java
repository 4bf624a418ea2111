/*
 * Runs as a NetworkRequest on a worker thread and streams an HTTP GET body into a fresh temp file.
 * Each stage is reported through notifyStateChanged to the task's manager. stop() and cancel()
 * clear active, which ends the copy loop, and a stopped or cancelled run reports no failure state.
 * The finally block closes the streams, drops the shared connection and deletes the temp file
 * unless the state reached 103, so a failed or stopped download leaves no partial file.
 * getBundle() is the form PushService turns back into a client-side copy.
 */
package com.brisato.lib.utils;

import android.os.Bundle;
import android.text.TextUtils;

import com.brisato.lib.controller.ControllerFiles;
import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url into dirPath/fileName through a ".temp" file beside it, checks the MD5 when one
 * is expected, then renames the file into place. State: 100 started, 101 downloading,
 * 102 progress, 103 done, -2 failed, -3 MD5 mismatch.
 */
public class DownloadTask extends NetworkRequest {
    /**
     * Absolute path of the finished file, dirPath plus fileName; the temp file sits beside it as
     * fileName plus ".temp".
     */
    public String filePath;
    /**
     * Whole percent done, 0 to 100; run only ever raises it, so a copy carries the last reported
     * value.
     */
    public int percent = 0;
    public String expectedHash;

    protected String dirPath;
    protected String fileName;
    /**
     * The temp file of the current run, null before it is made or when making it failed.
     */
    protected File file;
    /**
     * Expected size from the constructor, replaced by the server's Content-Length when that is
     * positive; 0 or less turns percent reporting off.
     */
    protected long fileSize;
    /**
     * True only while run() is copying; cleared by stop() and again at the end of run.
     */
    protected volatile boolean active = false;
    protected long progressBytes = 0;
    // Used only by the subclasses' own run().
    protected volatile boolean running = false;
    protected int speedKb = 0;

    public DownloadTask(int type, String url, String dirPath, String fileName, long size) {
        this(type, url, dirPath, fileName, size, null);
    }

    public DownloadTask(int type, String url, String dirPath, String fileName, long size, String md5) {
        super(type);
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
        this.fileSize = size;
        this.expectedHash = md5;
        this.filePath = new File(dirPath, fileName).getAbsolutePath();
    }

    /**
     * Copies paths and progress but not the manager, connection or run flags, so the copy reports
     * to no one until setManager is called.
     */
    public DownloadTask(DownloadTask other) {
        super(other);
        filePath = other.filePath;
        percent = other.percent;
        expectedHash = other.expectedHash;
        dirPath = other.dirPath;
        fileName = other.fileName;
        fileSize = other.fileSize;
        progressBytes = other.progressBytes;
    }

    /** Opens the file to other apps (e.g. the package installer); despite its name it deletes nothing. */
    public static void removeFile(File file) {
        ControllerFiles.prepareFile(file);
    }

    /** A new empty ".temp" file in the target folder, or null when it cannot be made. */
    protected File createDownloadFile() {
        File dir = new File(dirPath);
        // mkdirs returns false when the folder already exists, so isDirectory decides whether that
        // is a real failure.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            return null;
        }
        File temp = new File(dir, fileName + ".temp");
        try {
            // A leftover temp file from an earlier run is deleted so that createNewFile can
            // succeed and the download starts at byte 0.
            if (temp.exists()) {
                temp.delete();
            }
            return temp.createNewFile() ? temp : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Makes room for the finished file: creates its folder, removes an old copy. */
    protected void prepareTargetFile(File dest) {
        File parent = dest.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        if (dest.exists()) {
            dest.delete();
        }
    }

    public void stop() {
        stopRequested = true;
        active = false;
    }

    @Override
    public void cancel() {
        // stop() runs first and clears active, so the disconnect in super.cancel() makes the copy
        // loop fail quietly instead of reporting state -2.
        stop();
        super.cancel();
    }

    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("type", taskType);
        bundle.putString("token", token);
        bundle.putInt("state", state);
        bundle.putString("url", url);
        bundle.putString("file_path", filePath);
        bundle.putLong("file_size", fileSize);
        bundle.putInt("percent", percent);
        bundle.putString("md5", expectedHash);
        return bundle;
    }

    @Override
    public void run() {
        if (stopRequested) {
            return;
        }
        active = true;
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            state = 100;
            notifyStateChanged();
            file = createDownloadFile();
            if (file == null) {
                throw new IOException("cannot create " + fileName + ".temp in " + dirPath);
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Published so that cancel() on another thread can disconnect a blocked connect or
            // read.
            connection = conn;
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            if (conn.getContentLength() > 0) {
                fileSize = conn.getContentLength();
            }
            in = conn.getInputStream();
            out = new FileOutputStream(file);
            state = 101;
            notifyStateChanged();

            byte[] buffer = new byte[10240];
            int n;
            while (active && (n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                progressBytes += n;
                // Example: 25,600 of 2,000,000 bytes gives 2,560,000 / 2,000,000 = 1, so the
                // percent becomes 1; listeners hear 102 only when the whole percent rises.
                int p = fileSize > 0 ? (int) (progressBytes * 100 / fileSize) : 0;
                if (p > percent) {
                    percent = p;
                    state = 102;
                    notifyStateChanged();
                }
            }
            out.close();
            out = null;
            // A stop() during the copy ends here: no state is reported, and finally deletes the
            // temp file.
            if (!active) {
                return;
            }

            // same rule as MultiDownloadTask: checked only when both hashes are there
            String md5 = FileHasher.computeHash(file);
            // Skipped when the hash cannot be computed or no expected hash longer than three
            // characters was given; a mismatch reports -3, and finally then deletes the temp file.
            if (md5 != null && expectedHash != null && expectedHash.length() > 3
                    && !TextUtils.equals(expectedHash, md5)) {
                GlobalLog.e("DOWNLOAD NO PASS VERIFY: NET->" + expectedHash + " CUR->" + md5);
                state = -3;
                notifyStateChanged();
                return;
            }
            File dest = new File(filePath);
            prepareTargetFile(dest);
            // Only a successful rename reaches state 103, the one state that finally leaves the
            // file in place.
            if (!file.renameTo(dest)) {
                throw new IOException("cannot rename " + file + " to " + dest);
            }
            percent = 100;
            state = 103;
            notifyStateChanged();
        } catch (Exception e) {
            GlobalLog.e("DOWNLOAD FAILED: " + url + " " + e);
            // A failure after stop() or cancel() is expected, so it is logged but not reported.
            if (active) {
                state = -2;
                notifyStateChanged();
            }
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
            if (conn != null) {
                conn.disconnect();
            }
            connection = null;
            active = false;
            // Every outcome except 103, including -3 and a stop, removes the partial temp file
            // here.
            if (file != null && file.exists() && state != 103) {
                file.delete();
            }
        }
    }
}
