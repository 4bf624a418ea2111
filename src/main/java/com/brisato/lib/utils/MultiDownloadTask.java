/*
 * Downloads one file over HTTP by splitting it into equal byte ranges that run in parallel on a
 * fixed thread pool. run reads the content length, reserves that many bytes in the local file and
 * submits one RangeDownloadTask per block. It then polls the blocks once a second to sum progress,
 * compute speed, retry failed blocks and detect completion. Finished files are checked against the
 * expected MD5 and renamed to filePath, while the active flag shared with stop can end polling
 * early and cleanup always runs last.
 */
package com.brisato.lib.utils;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 分块多线程下载文件
 */
final class MultiDownloadTask extends DownloadTask {
    /**
     * Recomputed in run as fileSize / blockCount, so this initial value only matters before run or
     * when reported through getBundle.
     */
    private long blockSize = 1024*1024*2;//每块下载.2MB
    private long currentSize = 0l;//当前总共下载长度
    private long usedTime = 0l;//已用时间
    private long currentTime = 0l;//当前时间
    /**
     * Number of ranges and also the size of the thread pool, so every block gets its own thread.
     */
    private int blockCount = 10;

    private ExecutorService executor = null;
    /**
     * Blocks submitted so far; the polling loop in run reads their downloadedSize, completed and
     * failed fields.
     */
    private ArrayList<RangeDownloadTask> tasks = new ArrayList<RangeDownloadTask>();

    public MultiDownloadTask(int id, String url, String dirPath, String fileName, long fileSize, String md5) {
        super(3, url, dirPath, fileName, 0l, md5);
    }

    /**
     * Copies the progress counters and block layout; the executor and block list are not copied,
     * so the copy starts with no running blocks.
     */
    public MultiDownloadTask(MultiDownloadTask task) {
        super(task);
        this.blockSize = task.blockSize;
        this.currentSize = task.currentSize;
        this.usedTime = task.usedTime;
        this.currentTime = task.currentTime;
        this.blockCount = task.blockCount;
    }

    /**
     * Does nothing when the pool is missing or shut down, and skips a task already in the list (by
     * equals) so it is never executed twice from here.
     */
    private synchronized void submitTask(RangeDownloadTask task) {
        if (task == null || tasks == null || executor == null || executor.isShutdown()) return;
        if (tasks.contains(task)) {
            GlobalLog.v("already has tasks: " + tasks.size());
            return;
        }
        tasks.add(task);
        executor.execute(task);
    }

    private URL buildUrl() {
        URL _url = null;
        try {
            _url = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return _url;
    }

    /**
     * Cancels over a snapshot of the list, then empties it so the polling loop and later submits
     * start from nothing.
     */
    private synchronized void cancelTasks() {
        List<RangeDownloadTask> list = new ArrayList<RangeDownloadTask>();
        list.addAll(tasks);
        for (RangeDownloadTask t : list) {
            if (t != null) t.cancel();
        }
        tasks.clear();
    }

    /**
     * Unlike cancelTasks, only asks each block to stop and keeps them all in the list.
     */
    private synchronized void stopTasks() {
        List<RangeDownloadTask> list = new ArrayList<RangeDownloadTask>();
        list.addAll(tasks);
        for (RangeDownloadTask t : list) {
            if (t != null) t.stopRequest();
        }
    }

    /**
     * Runs from run's finally block. shutdownNow interrupts running blocks, and the loop keeps
     * waiting until every pool thread has ended before the executor is dropped.
     */
    private void cleanup() {
        cancelTasks();
        if (executor != null) {
            executor.shutdownNow();
            try {
                while (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            executor = null;
        }

        // The working file is removed unless the task reached state 103; after a successful rename
        // it no longer exists at this path, so the else branch logs instead.
        if (file != null && file.exists() && state != 103) {
            boolean res = file.delete();
            GlobalLog.e("Delete download file: " + file.getAbsolutePath() + "\ndel res:" + res);
        } else {
            GlobalLog.e("Del file is not existed: " + (file == null ? "null" : file.getAbsolutePath()));
        }
    }


    /**
     * Removes every file in the target's directory whose name begins with the target's name and
     * ends in .temp, for example app.apk1.temp beside app.apk.
     */
    private static void deleteTempFiles(File destFile) {
        //刪除所有.temp临时文件
        File dir = destFile.getParentFile();
        if (!dir.isDirectory()) return;

        File[] files = dir.listFiles();
        if (files == null || files.length == 0) return;

        for (File f : files) {
            if (f.getName().startsWith(destFile.getName()) && f.getName().endsWith(".temp")) {
                GlobalLog.i("DEL FILE: " + f.getName());
                f.delete();
            }
        }
    }

    @Override
    public final void notifyListener(TaskManager manager) {
        super.notifyListener(manager);
    }

    @Override
    public final void stop() {
        GlobalLog.e("MultiDownloadTask REQ STOP TASK" + token);
        // Clearing active makes run's polling loop return at its next check, before hash
        // verification or rename.
        active = false;
        stopTasks();
        super.stop();
    }

    @Override
    public final Bundle getBundle() {
        Bundle bundle = super.getBundle();
        if (bundle == null) bundle = new Bundle();

        bundle.putLong("block_size", blockSize);//每块的大小
        bundle.putLong("current_size", currentSize);
        bundle.putLong("used_time", usedTime);
        bundle.putLong("current_time", currentTime);
        // The key single_count carries blockCount.
        bundle.putLong("single_count", blockCount);
        return bundle;
    }

    @Override
    public final void run() {
        Log.e("MuliteDownloadFileTask", "START-MULITE-DOWNLOAD");
        // A stop requested before the thread starts means no request is made and no state is
        // reported.
        if (stopRequested) {
            GlobalLog.w("HAS REQ STOP");
            return;
        }
        if (manager == null) {
            Log.e("MuliteDownloadFileTask", "WHY Manager is null?");
            state = -2;
            notifyStateChanged();
            return;
        }

        active = true;
        try {
            int lastPercent = 0;
            state = 100;
            notifyStateChanged();

            URL _url = buildUrl();

            GlobalLog.v("DOWNLOAD URL:" + _url.toString());
            //开始统计时间
            long time = System.currentTimeMillis();

            try {
                HttpURLConnection connection = (HttpURLConnection) _url.openConnection();
                connection.setConnectTimeout(5 * 1000);
                connection.setRequestMethod("GET");
                url = connection.getURL().toString();
                //获取下载文件大小
                fileSize = connection.getContentLength();
                connection.disconnect();
            } catch (ProtocolException e) {
                e.printStackTrace();
                fileSize = -1l;
            } catch (IOException e) {
                e.printStackTrace();
                fileSize = -1l;
            }

            GlobalLog.v("GET FILE LENGTH TIME: " + (System.currentTimeMillis() - time) + "ms");
            if (fileSize <= 0) {
                //FAIL
                state = -2;
                notifyStateChanged();
                return;
            }

            //准备本地下载文件
            if (file == null) {
                file = createDownloadFile();
                if (file == null) {
                    state = -2;
                    notifyStateChanged();
                    return;
                }
            }

            //文件下载目标临时文件,rwd:文件的内容以及更新都同步到磁盘,实时同步文件内容
            RandomAccessFile accessFile = new RandomAccessFile(file, "rwd");
            //programmatically reserve space on end of file
            try {
                // Reserving the full length lets each block write at its own offset in any order.
                accessFile.setLength(fileSize);
            } finally {
                accessFile.close();
            }

            // Integer division; for example 1005 bytes over 10 blocks gives blockSize 100.
            blockSize = fileSize / blockCount;
            if (executor == null) {
                executor = Executors.newFixedThreadPool(blockCount);
            }

            for (int i = 0; i < blockCount; i++) {
                //计算每个线程的开始位置和结束位置
                long startPos = i * blockSize;
                long endPos = (i + 1) * blockSize - 1;
                // The last block extends to fileSize so the remainder of the division falls into
                // it: with 1005 bytes it covers 900 to 1005.
                if (i == (blockCount - 1)) {
                    endPos = fileSize;
                }
                RangeDownloadTask t = new RangeDownloadTask(i, fileSize, url, file, startPos, endPos);
                submitTask(t);
            }

            lastPercent = 0;
            state = 101;
            notifyStateChanged();
            // speed is measured from the moment all blocks are submitted
            time = System.currentTimeMillis();

            boolean allTaskCompleted = false;
            //download loop
            while (!allTaskCompleted && active) {
                int completedCount = 0;
                currentSize = 0;

                for (RangeDownloadTask task : tasks) {
                    if (!active) {
                        return;
                    }
                    // A failed block is resubmitted straight to the pool, bypassing submitTask so
                    // it stays a single list entry; each retry costs one of its maxRetries and the
                    // whole download fails once they run out. Its bytes are not counted in this
                    // pass.
                    if (task.failed && active && !task.completed && executor != null) {
                        //fault
                        GlobalLog.e("FOUND FAILED TASK: " + task.id);
                        task.failed = false;
                        task.maxRetries--;
                        if (task.maxRetries <= 0) {
                            state = -2;
                            notifyStateChanged();
                            return;
                        } else {
                            executor.execute(task);
                        }
                    } else {
                        currentSize += task.downloadedSize;
                        if (task.completed) {
                            ++completedCount;
                        }
                    }
                }

                progressBytes = currentSize;
                // Percent comes from the bytes summed in this pass: 512,000 of 1,024,000 bytes
                // gives 50.
                percent = (int) (currentSize * 100 / fileSize);
                if (percent == 100 || completedCount==tasks.size()) {
                    allTaskCompleted = true;
                }

                currentTime = System.currentTimeMillis();
                // Seconds since all blocks were submitted, floored at 1 to avoid dividing by zero;
                // 3,145,728 bytes after 3 s gives 1,048,576 B/s, so speedKb is 1024.
                usedTime = (int) ((currentTime - time) / 1000);
                if (usedTime == 0) {
                    usedTime = 1;
                }
                this.speedKb = (int) ((currentSize / usedTime)) / 1024;
                GlobalLog.v("download percent: " + percent + " speed: " + speedKb+" compCount: "+completedCount);
                state = 102;
                // Listeners hear about progress only when the whole-number percent rises.
                if (percent - lastPercent > 0) {
                    notifyStateChanged();
                }
                lastPercent = percent;

                Thread.sleep(1000);
            }

            if (!active) {
                return;
            }

            String md5 = FileHasher.computeHash(file);
            boolean pass = true;
            // Verification only runs when both hashes are longer than three characters; otherwise
            // the file passes unchecked.
            if (md5 != null && expectedHash != null && expectedHash.length() > 3 && md5.length() > 3) {
                if (!TextUtils.equals(expectedHash, md5)) {
                    state = -3;
                    GlobalLog.e("DOWNLOAD NO PASS VERIFY: NET->" + expectedHash + " CUR->" + md5);
                    notifyStateChanged();
                    pass = false;
                    active = false;
                }
            }

            if (pass && active) {
                GlobalLog.i("DOWNLOAD PASS VERIFY");
                File dest = new File(filePath);
                prepareTargetFile(dest);
                // A rename failure is thrown into the catch below, which reports state -2.
                if (!file.renameTo(dest)) {
                    throw new IOException("cannot rename " + file + " to " + dest);
                }
                state = 103;
                percent = 100;
                notifyStateChanged();

                //delete temp files
                deleteTempFiles(dest);
            }
        } catch (Exception e) {
            e.printStackTrace();
            state = -2;
            notifyStateChanged();
        } finally {
            cleanup();
        }
    }
}
