/*
 * Keeps a singleton list of controller devices loaded from a key map file on disk. loadKeyMap
 * starts a KeyMapLoadThread, which hands the file stream and this manager to
 * ControllerKeyMapParser and then notifies the listener through the handler. As a NetworkClient
 * callback, the manager compares the server's key map time with the file's (type 11). It downloads
 * a newer file (type 10), moves it into place and forces a reload. Timestamps in the "brisato_sdk"
 * PrefStore throttle the network checks.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.brisato.lib.controller.ControllerDevice;
import com.brisato.lib.controller.ControllerFiles;
import com.brisato.lib.controller.ControllerKeyMapParser;
import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ControllerKeyMapManager implements DownloadListener, DownloadControl {
	/**
	 * Cleared by exit, so the next getInstance builds a fresh manager.
	 */
	private static ControllerKeyMapManager instance;

	private List deviceList = new ArrayList();
	private Handler handler;
	private KeyMapLoadListener listener;
	private long keyMapTime;
	private int version;
	private Context context;
	private NetworkClient requester;
	/**
	 * True while a key map download is in progress. Set by download state 101 and cleared when the
	 * download finishes or fails. It is treated as stale once the last start is older than one
	 * minute on the update path, or ten minutes in the load thread.
	 */
	private boolean loading = false;
	private long lastLoadTime = 0;
	private PrefStore prefs = null;
	private KeyMapLoadThread loadThread = null;

	public static synchronized ControllerKeyMapManager getInstance(Context context, Handler handler) {
		if (instance == null) {
			instance = new ControllerKeyMapManager(context, handler);
		}
		// Each call rebinds to the latest context and handler and creates a new NetworkClient with
		// this manager's callbacks registered.
		instance.init(context, handler);
		return instance;
	}

	private ControllerKeyMapManager(Context context, Handler handler) {
		init(context, handler);
	}

	private void init(Context context, Handler handler) {
		if (context == null) {
			return;
		}
		this.context = context;
		this.handler = handler;
		requester = NetworkClient.create(handler, this.context);
		requester.addUpdateCallback(this);
		requester.addTaskCallback(this);
		prefs = new PrefStore(this.context, "brisato_sdk");
	}

	public static boolean hasKeyMapFile(Context context) {
		// The directory string is used directly as a prefix; no separator is added here.
		return new File(ControllerFiles.getKeyMapDir(context) + ControllerFiles.keyMapFileName).exists();
	}

	public final void loadKeyMap(boolean forceUpdate) {
		if (!forceUpdate) {
			// A non-forced load is skipped while an earlier load thread is still running.
			if (loadThread != null && loadThread.running && loadThread.isAlive()) {
				GlobalLog.d("LOADING CONTROLLER EXIST");
				return;
			}
			long lastCheckTime = prefs.getLong("last_check_keymap_time");
			// A network check runs when the file is missing, or when "last_check_keymap_time" is
			// more than 30 minutes (1,800,000 ms) old. Either way the device must be online.
			if ((!hasKeyMapFile(context) || (prefs != null && System.currentTimeMillis() - lastCheckTime > 30 * 60 * 1000L)) && context != null
					&& TaskManager.isNetworkConnected(context)) {
				requester = NetworkClient.create(handler, context);
				GlobalLog.d("check key map from net");
				// A check answer stamps "check_keymap_time", and a new request is suppressed for
				// 180000 ms (three minutes) after that stamp.
				if (prefs != null && System.currentTimeMillis() - prefs.getLong("check_keymap_time") < 180000) {
					// checked within the last three minutes
				} else if (requester != null) {
					requester.addUpdateCallback(this);
					requester.addTaskCallback(this);
					requester.checkKeymap();
				}
			}
			// With devices already loaded, a non-forced call only notifies the listener and does
			// not parse again.
			if (deviceList != null && deviceList.size() > 0 && !forceUpdate) {
				GlobalLog.d("DEVICE LIST IS NOT EMPTY, NO NEED LOADING AGAIN");
				if (listener != null) {
					listener.onKeyMapLoaded();
				}
				return;
			}
		}
		// The older thread is not interrupted. Clearing its flag only stops it from notifying the
		// listener and clearing loadThread.
		if (loadThread != null) {
			loadThread.running = false;
		}
		loadThread = new KeyMapLoadThread();
		loadThread.start();
	}

	@Override
	public final void onDownloadChanged(int type, int state, DownloadTask task) {
		// Only events for type 10, the key map download, are handled.
		if (task == null || context == null || type != 10) {
			return;
		}
		// State 103 is a finished download. The temp file replaces the key map file and a forced
		// reload parses it. If the rename fails, the old file stays and nothing is reloaded.
		if (state == 103) {
			loading = false;
			File tempFile = new File(task.filePath);
			if(!tempFile.exists()) return;
			String keyMapDir = ControllerFiles.getKeyMapDir(context);
			File file = new File(keyMapDir + ControllerFiles.keyMapFileName);
			ControllerFiles.prepareFile(file.getParentFile());
			ControllerFiles.prepareFile(file);
			if(tempFile.renameTo(file)){
				loadKeyMap(true);
			}
		} else if (state == -2 || state == -3) {
			loading = false;
			GlobalLog.e("DOWNLOAD CONTROLLER KEYMAP FILE FAILED");
		} else if(state == 101) {
			loading = true;
		}
	}

	@Override
	public final void onStateChanged(int type, String token, int code, NetworkRequest request) {
		if (type != 11)
			return;
		// The check stamp is written before the answer is parsed, so a malformed answer still
		// counts as a check.
		if (code == 0) {
			if (request == null || request.getResult() == null || context == null) {
				return;
			}
			if (prefs != null) {
				prefs.putLong("check_keymap_time", System.currentTimeMillis());
			}
			final String response = request.getResult();
			if (response == null) {
				return;
			}
			if (handler == null) {
				return;
			}
			// The JSON parsing, the file read and the decision to download run on the handler's
			// thread.
			handler.post(new Runnable() {

				@Override
				public final void run() {
					JSONObject json = new JSONObject();
					long serverTime = -1;
					try {
						json = new JSONObject(response);
						// serverTime stays -1 when the field is missing or the JSON is invalid.
						// With no file, fileTime stays 0, so any positive server time starts a
						// download.
						if (!json.isNull("controllerKeyMapTime")) {
							serverTime = json.getLong("controllerKeyMapTime");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					long fileTime = 0;
					try {
						InputStream inputStream = null;
						String keyMapDir = ControllerFiles.getKeyMapDir(context);
						if (keyMapDir != null) {
							File file = new File(keyMapDir + ControllerFiles.keyMapFileName);
							if (file.exists()) {
								inputStream = new FileInputStream(file);
								fileTime = ControllerKeyMapParser.getControllerKeyMapTime(inputStream);
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					if (serverTime > fileTime && requester != null) {
						GlobalLog.d("DOWNLOAD CONTRONLLER KEYMAP FILE: File time: " + fileTime + " Server time: " + serverTime);
						// A loading flag set more than one minute ago counts as stale. For
						// example, if the last start was 90 s ago, the flag is reset and a new
						// download begins.
						if (System.currentTimeMillis() - lastLoadTime > 1 * 60 * 1000) {
							loading = false;
						}
						if (!loading) {
							lastLoadTime = System.currentTimeMillis();
							// If the download cannot be started, the flag is cleared so a later
							// check can retry.
							if (!requester.downloadControllerKeymap()) {
								loading = false;
							}
						}
					} else {
						GlobalLog.d("NO UPDATE CONTROLLER KEYMAP TIME: " + serverTime);
					}
				}
			});

		} else if (code == -1) {
			if (prefs != null) {
				prefs.putLong("check_keymap_time", System.currentTimeMillis());
			}
		}
	}

	public final void setListener(KeyMapLoadListener listener) {
		this.listener = listener;
	}

	public final void setKeyMapTime(long keyMapTime) {
		this.keyMapTime = keyMapTime;
	}

	public final void setDeviceList(List deviceList) {
		// Locks on the list object itself. A null or empty list leaves the current devices in
		// place.
		synchronized (this.deviceList) {
			if (deviceList != null && deviceList.size() > 0) {
				this.deviceList.clear();
				this.deviceList.addAll(deviceList);
			}
		}
	}

	/**
	 * Afterwards the context is null, so the load thread and the update callback return early.
	 */
	public final void exit() {
		context = null;
		requester.removeUpdateCallback(this);
		requester.removeTaskCallback(this);
		requester = null;
		deviceList.clear();
		instance = null;
	}

	/**
	 * The list is copied under its lock, so matching runs without holding it. Only devices with
	 * driver type 4 whose trimmed name equals the trimmed deviceName match, and deviceName must
	 * not be null.
	 */
	public final synchronized ControllerDevice findDevice(String deviceName) {
		List tempList = new ArrayList();
		synchronized (deviceList) {
			tempList.addAll(deviceList);
		}
		ControllerDevice device = null;
		for (Iterator iterator = tempList.iterator(); iterator.hasNext();) {
			device = (ControllerDevice) iterator.next();
			if (device.getDeviceName() != null && device.getDriverType() == 4
					&& TextUtils.equals(device.getDeviceName().trim(), deviceName.trim()))
				return device;

		}
		return null;
	}

	public final void setVersion(int version) {
		this.version = version;
	}

	final class KeyMapLoadThread extends Thread {
		private ControllerKeyMapManager owner;
		public boolean running = false;

		KeyMapLoadThread() {
			super();
			owner = ControllerKeyMapManager.this;

		}

		@Override
		public final void run() {
			if (owner.context == null)
				return;
			running = true;
			try {
				InputStream stream = null;
				String keyMapDir = ControllerFiles.getKeyMapDir(owner.context);
				File file = null;
				if (keyMapDir != null) {
					file = new File(keyMapDir + ControllerFiles.keyMapFileName);
					if (file.exists()) {
						// A directory, or a file of at most 20000 bytes, is deleted and treated as
						// absent, which leads to a download.
						if (file.isDirectory() || file.length() <= 20000) {
							file.delete();
						} else {
							ControllerFiles.prepareFile(file.getParentFile());
							ControllerFiles.prepareFile(file);
							stream = new FileInputStream(file);
						}
					}
				}

				if (stream == null) {
					if (owner.requester != null) {
						owner.requester.addUpdateCallback(this.owner);
						owner.requester.addTaskCallback(this.owner);
						// This path uses a ten-minute stale threshold for the loading flag.
						if (System.currentTimeMillis() - owner.lastLoadTime > 10 * 60 * 1000) {
							owner.loading = false;
						}
						if (!owner.loading) {
							owner.lastLoadTime = System.currentTimeMillis();
							owner.requester.downloadControllerKeymap();
						}
					}
					return;
				} else {
					ControllerKeyMapParser.parseXMLtoControllerKeyMap(stream, owner);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (owner.deviceList != null) {
				GlobalLog.d("LOAD CONTROLLER MAP COMPLETE:  devicelist: " + owner.deviceList.size() + " time: " + owner.keyMapTime
						+ " ver: " + owner.version);
			} else {
				GlobalLog.d("LOAD CONTROLLER MAP FAILED");
			}
			// running is false when a newer loadKeyMap replaced this thread. The superseded thread
			// then skips the listener and leaves loadThread to its successor.
			if (!running) {
				return;
			}
			running = false;

			if (owner.handler != null) {
				owner.handler.post(new Runnable() {

					@Override
					public final void run() {
						if (owner.listener != null) {
							owner.listener.onKeyMapLoaded();
						}
					}
				});
			}
			owner.loadThread = null;
		}
	}

	public interface KeyMapLoadListener {
		public abstract void onKeyMapLoaded();
	}
}
