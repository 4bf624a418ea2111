/*
 * Runs requests in two modes. Plain NetworkRequests go through taskList, a serial queue where only
 * the head runs on the cached pool. DownloadTasks go straight to a three-thread pool and are
 * tracked in downloadList. Tasks report back through onTaskStateChanged: states -3, -2, -1, 0 and
 * 103 remove the task and, for queued ones, start the next head, and every change is posted on the
 * handler to download listeners or, through ListenerDispatcher, to state callbacks. release()
 * cancels everything and shuts both pools, after which adds are ignored.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.brisato.lib.controller.GlobalLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class TaskManager {

    /**
     * Static, so it is shared by every instance and by ListenerDispatcher, which holds it while
     * calling state callbacks; list changes wait for that dispatch.
     */
    static final Object LOCK = new Object();

    /**
     * Only cancelTask takes this lock.
     */
    private static Object LIST_LOCK = new Object();
    private ExecutorService cachedPool = Executors.newCachedThreadPool();
    /**
     * At most three downloads run at once; more wait in the pool's own queue.
     */
    private ExecutorService downloadPool = Executors.newFixedThreadPool(3);

    /**
     * Every download handed to the pool stays here until removed on a state change or cancelled.
     */
    protected final ArrayList downloadList = new ArrayList();
    /**
     * The head is the running request; the rest wait their turn.
     */
    protected LinkedList taskList = new LinkedList();

    private Handler handler;
    List updateCallbacks;
    List stateCallbacks;
    private List stateListeners;
    /**
     * Supplies the url of queued requests that have none, chosen by task type.
     */
    private ServerUrls urlResolver;

    private TaskManager(Context context, Handler handler) {
        this.handler = handler;
        updateCallbacks = new ArrayList();
        stateCallbacks = new ArrayList();
        stateListeners = new ArrayList();
    }

    public TaskManager(Context context, Handler handler, ServerUrls resolver) {
        this(context, handler);
        urlResolver = resolver;
    }

    /**
     * WIFI/LAN或者LTE网络是否已连接
     */
    public static boolean isFastNetworkConnected(Context context) {
        // The LTE subtype test is applied whatever the network type is.
        ConnectivityManager conn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }
        return info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI
                || info.getType() == ConnectivityManager.TYPE_ETHERNET || info
                .getSubtype() == TelephonyManager.NETWORK_TYPE_LTE);
    }

    /**
     * Takes both this object's monitor and LOCK and always returns true.
     */
    private synchronized boolean removeTask(NetworkRequest task) {
        synchronized(TaskManager.LOCK) {
        if (null != taskList) {
            taskList.remove(task);
            }
            if (null != downloadList) {
                downloadList.remove(task);
            }
        }

        return true;
    }

    /**
     * 网络是否连接
     */
    public static boolean isNetworkConnected(Context context) {

        ConnectivityManager conn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        if (info == null) {
            return false;
        } else if (info.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Downloads have queued set to false, so only plain requests start the next queue entry here.
     * A non-download change is dispatched with a copy of the request, so callbacks see the state
     * of this moment.
     */
    public void onTaskStateChanged(int id, NetworkRequest task) {
        int state = task.state;
        if (state == -3 || state == -2
                || state == -1 || state == 0
                || state == 103) {
            removeFromQueue(task);
            if (task.queued)
                startNextTask();
        }

        // 下载状态
        if (task instanceof DownloadTask) {
            notifyDownloadChanged((DownloadTask) task);
        } else {
            if (handler != null) {
                handler.post(new ListenerDispatcher(this, new NetworkRequest(task)));
            }
        }
    }

    public void addStateListener(ServiceTag listener) {
        stateListeners.add(listener);
    }

    /**
     * add task to queue
     */
    public synchronized void addTask(NetworkRequest task, boolean first) {
        // Does nothing for a null task or after release(), when cachedPool is null.
        if (task != null && taskList != null && cachedPool != null) {
            // A task is refused if an equal task is in either list, or if a task with its token is
            // active.
            if (!(taskList.contains(task) || downloadList.contains(task)
                    || hasActiveTask(task.token))) {
                synchronized (LOCK) {
                    // With first set while a request runs, the new entry becomes head but only
                    // starts once the running one is removed.
                    if (first) {
                        taskList.addFirst(task);
                    } else {
                        taskList.addLast(task);
                    }
                    task.queued = true;
                    GlobalLog.d("ADD TASK: " + task + " LIST SIZE: " + taskList.size());
                    // A size of 1 means nothing was running; otherwise the running head starts the
                    // next task when it finishes. Example: add A and it starts; add B and it
                    // waits; A reaches state 0, is polled, and B starts.
                    if (taskList.size() == 1) {
                        startNextTask();
                    }
                }
            } else {
                GlobalLog.e("REPEAT TASK: " + task);
            }
        }
    }

    public void addUpdateCallback(DownloadListener callback) {
        updateCallbacks.add(callback);
    }

    public void addTaskCallback(DownloadControl callback) {
        stateCallbacks.add(callback);
    }

    public synchronized boolean addDownloadTask(DownloadTask task) {
        if (task != null && downloadList != null && downloadPool != null
                && !downloadPool.isShutdown()) {
            if (!(downloadList.contains(task) || taskList.contains(task)
                    || hasActiveTask(task.token))) {
                task.queued = false; // set false here, just normal task can be add
                // to the queue
                task.put("sdk_version", "260");

                // Sent as "1" when a driver is present, otherwise "0".
                task.put("driver", AppConfig.getInstance().hasDriver ? "1" : "0");


                task.setManager(this);
                synchronized (LOCK) {
                    downloadList.add(task);
                }
                // Returns true once the task is handed to the pool, and false for a duplicate or
                // after release().
                downloadPool.execute(task);
                return true;
            } else {
                GlobalLog.e("REPEAT DOWNLOAD TASK: " + task);
                return false;
            }
        }

        return false;
    }

    public void notifyDownloadChanged(DownloadTask live) {
        // the task as it was at this change, not as it is when the handler runs
        final DownloadTask task = live instanceof MultiDownloadTask
                ? new MultiDownloadTask((MultiDownloadTask) live) : new DownloadTask(live);
        // Without a handler, which is the case after release(), no listener hears of the change.
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // 列出下载进度
                    List copy = new ArrayList();
                    copy.addAll(updateCallbacks);
                    for (Iterator iterator = copy.iterator(); iterator.hasNext(); ) {
                        DownloadListener updater = (DownloadListener) iterator.next();
                        if (updater != null) {
                            updater.onDownloadChanged(task.taskType, task.state, task);
                        }
                    }
                }
            });
        }
    }

    /**
     * Finds the stored task equal to the argument, which may be a different object, and cancels
     * that one. The next queue entry only starts when the cancelled task was the head, and
     * removeTask then clears it from both lists.
     */
    public synchronized void cancelTask(NetworkRequest task) {
        List temp = new ArrayList();
        temp.addAll(taskList);
        temp.addAll(downloadList);
        synchronized (LIST_LOCK) {

            int index = temp.indexOf(task);
            if (index >= 0) {
                task = (NetworkRequest) temp.get(index);
                if (task != null) {
                    task.cancel();
                    if (task.queued) {
                        if (removeFromQueue(task)) {
                            startNextTask();
                        }
                    }
                    removeTask(task);
                }
            }
        }
    }

    public void removeUpdateCallback(DownloadListener listener) {
        updateCallbacks.remove(listener);
    }

    public void removeTaskCallback(DownloadControl listener) {
        stateCallbacks.remove(listener);
    }

    /**
     * Peeks without removing: the head stays in taskList while it runs, until removeFromQueue
     * polls it.
     */
    public synchronized void startNextTask() {
        if (null == taskList) {
            return;
        }
        synchronized (taskList) {
            NetworkRequest request = (NetworkRequest) taskList.peek();
            if (request != null && cachedPool != null && !cachedPool.isShutdown()
                    && !cachedPool.isTerminated()) {
                // A url already set on the request is kept.
                if (request.url == null && urlResolver != null) {
                    request.url = urlResolver.buildUrl(request.taskType);
                }
                request.put("sdk_version", "260");
                request.put("driver", AppConfig.getInstance().hasDriver ? "1" : "0");
                request.setManager(this);
                GlobalLog.v("============= PREPARE TO START TASK ============== " + taskList.size());
                GlobalLog.v(request.toString());
                cachedPool.execute(request);
            } else {
                GlobalLog.d("task is list is empty");
            }
        }

    }

    /**
     * Tasks are cancelled before the pools shut down. Nulling the handler stops later state
     * changes from posting anything.
     */
    public void release() {
        cancelAllTasks();
        cancelAllDownloads();
        if (cachedPool != null) {
            cachedPool.shutdown();
            cachedPool = null;
        }
        if (downloadPool != null) {
            downloadPool.shutdown();
            downloadPool = null;
        }

        if (updateCallbacks != null) {
            updateCallbacks.clear();
        }
        if (stateCallbacks != null) {
            stateCallbacks.clear();
        }
        if (stateListeners != null) {
            stateListeners.clear();
        }
        handler = null;
    }

    /**
     * Cancels through a copy, so removals set off while cancelling do not disturb the loop.
     */
    public synchronized void cancelAllTasks() {
        if (null != taskList && taskList.size() > 0) {
        synchronized (LOCK) {
            List<NetworkRequest> temp = new ArrayList<NetworkRequest>();
            temp.addAll(taskList);
            for (NetworkRequest task : temp) {
                task.cancel();
            }
            if (taskList.size() != 0) {
                taskList.clear();
            }
            }
        }
    }

    /**
     * Unlike cancelAllTasks, this does not take this object's monitor, only LOCK.
     */
    public void cancelAllDownloads() {
        if (null != downloadList && downloadList.size() > 0) {
            synchronized (LOCK) {
                List temp = new ArrayList();
                temp.addAll(downloadList);
                for (Iterator iterator = temp.iterator(); iterator.hasNext(); ) {
                    DownloadTask task = (DownloadTask) iterator.next();
                    task.cancel();
                }
                if (downloadList.size() != 0) {
                    downloadList.clear();
                }
        }
        }
    }

    /**
     * Returns true only when the head was polled, which is the signal callers use to start the
     * next task; removing a non-head entry or a download returns false.
     */
    public boolean removeFromQueue(NetworkRequest task) {
        synchronized(LOCK) {
        if (null != taskList) {
                if (taskList.peek() == task) {
                    GlobalLog.v("remove head");
                    taskList.poll();
                    return true;
                } else {
                    GlobalLog.v("remove NO head");
                    taskList.remove(task);
                }
            }
            if (downloadList.remove(task)) {
                GlobalLog.v("remove from downloadlist");
            }
        }

        return false;
    }

    /**
     * The first task with the token decides, downloads before queued tasks: states -2, -1, 0 and
     * 103 count as inactive, any other as active. Example: a download with token "a" in state 0
     * and a queued "a" in state 1 gives false.
     */
    public boolean hasActiveTask(String token) {

        if (token == null)
            return false;
        List temp = new ArrayList();
        temp.addAll(downloadList);
        temp.addAll(taskList);
        for (Iterator iterator = temp.iterator(); iterator.hasNext(); ) {
            NetworkRequest task = (NetworkRequest) iterator.next();
            if (task.token != null && task.token.equals(token)) {
                int state = task.state;
                if (state != -2 && state != 103
                        && state != 0 && state != -1) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * 找到一个处理的任务Item
     */
    public NetworkRequest findTask(String token) {
        if (token == null) return null;
        List temp = new ArrayList();
        temp.addAll(downloadList);
        temp.addAll(taskList);
        for (Iterator iterator = temp.iterator(); iterator.hasNext(); ) {
            NetworkRequest task = (NetworkRequest) iterator.next();
            if (task.token != null && task.token.equals(token)) {
                return task;
            }
        }

        return null;
    }

}
