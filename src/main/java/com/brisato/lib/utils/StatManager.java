package com.brisato.lib.utils;

import android.content.Context;
import android.os.Handler;

import com.brisato.lib.controller.GlobalLog;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records what happened to pushes (id, op, time) as a JSON array under "items" in the PrefStore
 * "brisato_stats" and reports them to the server (addOperationRecord); keeps the device's gid
 * (getCountId answers it as the response body) and a uuid made once.
 * Ops: 0 notified, 1 opened, 2 ignored, 3 link opened, 5 app launched, 7 downloaded,
 * 8 download cancelled, 9 install started.
 */
final class StatManager implements DownloadControl {
    private final PushStore store;
    private final PrefStore prefs;
    private NetworkClient client;
    private String gid;
    /** Items in the report on its way, dropped once the server took it. */
    private int reportingCount = 0;

    private StatManager(Context context, Handler handler, PushStore store) {
        this.store = store;
        prefs = new PrefStore(context, "brisato_stats");
        gid = prefs.getStringOrDefault("gid", "-1");
        client = NetworkClient.create(handler, context);
        client.addTaskCallback(this);
    }

    static StatManager create(Context context, Handler handler, PushStore store) {
        return new StatManager(context, handler, store);
    }

    private JSONArray readItems() {
        try {
            return new JSONArray(prefs.getStringOrDefault("items", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private String getUuid() {
        String uuid = prefs.getString("uuid");
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.putString("uuid", uuid);
        }
        return uuid;
    }

    final synchronized void addItem(long id, int op) {
        JSONArray items = readItems();
        try {
            JSONObject item = new JSONObject();
            item.put("id", id);
            item.put("op", op);
            item.put("time", System.currentTimeMillis());
            items.put(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        prefs.putString("items", items.toString());
        GlobalLog.v("STAT ITEM: " + id + " op " + op);
    }

    /** "-1" until the server assigned one. */
    final String getGid() {
        return gid;
    }

    /** Gives the unit the device's gid, asking the server for one when there is none yet. */
    final void assignGid(PkgUnit unit) {
        if (!gid.equals("-1")) {
            unit.prefs.putString("gid", gid);
        } else if (client != null) {
            client.generateId(getUuid(), unit);
        }
    }

    /** Rereads the gid, which another process of the app may have stored. */
    final void refreshGid() {
        gid = prefs.getStringOrDefault("gid", "-1");
    }

    final void reportStats() {
        PkgUnit unit = store.getPkgUnit(null);
        if (unit == null) {
            List<PkgUnit> units = store.getPkgUnits();
            if (units.isEmpty()) {
                return;
            }
            unit = units.get(0);
        }
        JSONArray items;
        NetworkClient c;
        synchronized (this) {
            c = client;
            items = readItems();
            if (c == null || reportingCount > 0 || items.length() == 0) {
                return;
            }
            reportingCount = items.length();
        }
        long id = -1;
        try {
            id = Long.parseLong(gid);
        } catch (NumberFormatException e) {
            // no gid yet
        }
        // sent outside the lock: the answer comes back under TaskManager.LOCK
        c.sendMessage(id, items.toString(), unit, getUuid());
    }

    @Override
    public final synchronized void onStateChanged(int taskType, String token, int state,
            NetworkRequest request) {
        if (taskType == 5 && state == 0 && request.getResult() != null) {
            String answer = request.getResult().trim();
            try {
                Long.parseLong(answer);
            } catch (NumberFormatException e) {
                GlobalLog.e("BAD GID: " + answer);
                return;
            }
            gid = answer;
            prefs.putString("gid", gid);
            if (request.attachment instanceof PkgUnit) {
                ((PkgUnit) request.attachment).prefs.putString("gid", gid);
            }
        } else if (taskType == 6 && state == 0) {
            JSONArray items = readItems();
            JSONArray rest = new JSONArray();
            for (int i = reportingCount; i < items.length(); i++) {
                rest.put(items.opt(i));
            }
            prefs.putString("items", rest.toString());
            reportingCount = 0;
        } else if (taskType == 6 && state == -1) {
            reportingCount = 0;
        }
    }

    final void exit() {
        if (client != null) {
            client.release();
            client = null;
        }
    }
}
