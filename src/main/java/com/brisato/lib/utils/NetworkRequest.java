/*
 * A unit of work queued on a TaskManager: a Runnable whose run() sends one form POST and then
 * reports the final state through the manager's onTaskStateChanged. params go into the request
 * body, while extras stay on the object and are looked up first by getExtra. cancel() may be
 * called from any thread and stops both the connection and any report. equals and hashCode let a
 * copy stand for its original in the manager's lists. DownloadTask reuses the state, token,
 * connection and cancel handling with its own run().
 */
package com.brisato.lib.utils;

import android.text.TextUtils;

import com.brisato.lib.controller.GlobalLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * One request to the SDK's server: run() posts the params to url as a form and keeps the
 * response body as the result. State: 1 while queued or running, 0 succeeded, -1 failed.
 */
public class NetworkRequest implements Runnable {
    public int taskType;
    public String token;
    public String url;
    public Object attachment;
    /**
     * volatile because run() writes it on a worker thread while isRunning and listeners read it
     * elsewhere.
     */
    public volatile int state = 1;
    public boolean queued;

    protected TaskManager manager;
    protected volatile boolean stopRequested = false;
    /**
     * Set only while a connection is open, so that cancel() can disconnect it from another thread.
     */
    protected volatile HttpURLConnection connection;
    private HashMap<String, String> params = new HashMap<String, String>();
    private HashMap<String, String> extras = new HashMap<String, String>();
    private String result;

    public NetworkRequest(int type) {
        taskType = type;
    }

    /**
     * Copies params and extras into the copy's own maps; the manager, stopRequested and the
     * connection are not copied.
     */
    public NetworkRequest(NetworkRequest other) {
        taskType = other.taskType;
        token = other.token;
        url = other.url;
        attachment = other.attachment;
        state = other.state;
        queued = other.queued;
        params.putAll(other.params);
        extras.putAll(other.extras);
        result = other.result;
    }

    public void put(String key, String value) {
        params.put(key, value);
    }

    public void putExtra(String key, String value) {
        extras.put(key, value);
    }

    /** An extra, or else the request param of that name (e.g. "dayfirstreq"). */
    public String getExtra(String key) {
        String value = extras.get(key);
        return value != null ? value : params.get(key);
    }

    /** The response body, null until the request has succeeded. */
    public String getResult() {
        return result;
    }

    public void setManager(TaskManager manager) {
        this.manager = manager;
    }

    /** True while queued or running: not ended and not cancelled. */
    public boolean isRunning() {
        int s = state;
        // Covers the end states of both classes: 0 and -1 here, and 103, -2 and -3 in
        // DownloadTask; 1, 100, 101 and 102 count as running.
        return !stopRequested && s != 0 && s != -1 && s != -2 && s != -3 && s != 103;
    }

    /** Stops the request; a cancelled request ends without telling its manager. */
    public void cancel() {
        stopRequested = true;
        // Read into a local once, because run() may set connection to null at any moment.
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    /**
     * Without a manager, as with a fresh copy, state changes go unheard.
     */
    protected void notifyStateChanged() {
        if (manager != null) {
            notifyListener(manager);
        }
    }

    public void notifyListener(TaskManager manager) {
        manager.onTaskStateChanged(taskType, this);
    }

    @Override
    public void run() {
        if (stopRequested) {
            return;
        }
        String body = null;
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Null values are left out, and each pair is URL-encoded in UTF-8, so name "a b"
                // becomes name=a+b; the pairs come in HashMap order.
                if (e.getValue() == null) {
                    continue;
                }
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200 leaves body null, which becomes state -1 just as an
            // exception does.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
                body = bytes.toString("UTF-8");
            }
        } catch (Exception e) {
            GlobalLog.e("REQUEST FAILED: " + url + " " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            connection = null;
        }
        // A cancel during the request drops the body and reports nothing, so the state stays at
        // its queued value.
        if (stopRequested) {
            return;
        }
        result = body;
        // An empty 200 response gives an empty string, not null, so it still counts as success.
        state = body != null ? 0 : -1;
        notifyStateChanged();
    }

    /** Same type, token and url: TaskManager's contains/indexOf find a copy's original this way. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NetworkRequest)) {
            return false;
        }
        NetworkRequest other = (NetworkRequest) o;
        return taskType == other.taskType && TextUtils.equals(token, other.token)
                && TextUtils.equals(url, other.url);
    }

    @Override
    public int hashCode() {
        // Leaves url out, which stays consistent with equals, because equal requests share type
        // and token.
        return taskType * 31 + (token == null ? 0 : token.hashCode());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + taskType + " token=" + token + " state=" + state
                + " url=" + url + "]";
    }
}
