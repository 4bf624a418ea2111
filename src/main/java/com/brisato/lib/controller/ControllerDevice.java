package com.brisato.lib.controller;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseIntArray;

import com.brisato.lib.AppVersion;

/**
 * A device of the controller key map (its input device name, driver type and key mapping), and
 * the SDK's UI texts by index.
 */
public class ControllerDevice {
	private final String deviceName;
	private final int driverType;
	private final SparseIntArray keyMap;

	public ControllerDevice(String deviceName, int driverType, SparseIntArray keyMap) {
		this.deviceName = deviceName;
		this.driverType = driverType;
		this.keyMap = keyMap;
	}

	/** The device as getSendBundle() sent it (PushService's request 19). */
	public ControllerDevice(Bundle bundle) {
		this(bundle.getString("deviceName"), bundle.getInt("driverType"), new SparseIntArray());
		int[] from = bundle.getIntArray("keyFrom");
		int[] to = bundle.getIntArray("keyTo");
		for (int i = 0; i < from.length; i++) {
			keyMap.put(from[i], to[i]);
		}
	}

	public String getDeviceName() {
		return deviceName;
	}

	public int getDriverType() {
		return driverType;
	}

	/** The key code this device's key is mapped to; an unmapped key keeps its code. */
	public int getMappedKey(int keyCode) {
		return keyMap.get(keyCode, keyCode);
	}

	/** The device for a binder reply: name, driver type, and the mapping as two parallel arrays. */
	public Bundle getSendBundle() {
		int[] from = new int[keyMap.size()];
		int[] to = new int[keyMap.size()];
		for (int i = 0; i < keyMap.size(); i++) {
			from[i] = keyMap.keyAt(i);
			to[i] = keyMap.valueAt(i);
		}
		Bundle bundle = new Bundle();
		bundle.putString("deviceName", deviceName);
		bundle.putInt("driverType", driverType);
		bundle.putIntArray("keyFrom", from);
		bundle.putIntArray("keyTo", to);
		return bundle;
	}

	/** The UI text of an index, in Chinese when the language is Chinese, else in English; null if unknown. */
	public static String getString(Context context, int index) {
		boolean zh = AppVersion.getLanguage(context, true) == 1;
		switch (index) {
		case 0: // confirm message when BACK is pressed during a download; yes stops it and leaves
			return zh ? "\u505c\u6b62\u4e0b\u8f7d\u5e76\u9000\u51fa\uff1f" : "Stop the download and leave?";
		case 1: // toast after a failed download
			return zh ? "\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5" : "Download failed, please try again later";
		case 2: // progress dialog before the download starts
			return zh ? "\u6b63\u5728\u51c6\u5907\u4e0b\u8f7d..." : "Preparing download...";
		case 3: // progress of a recommended game's download
			return zh ? "\u6b63\u5728\u4e0b\u8f7d..." : "Downloading...";
		case 4: // progress of an update's download
			return zh ? "\u6b63\u5728\u4e0b\u8f7d\u66f4\u65b0..." : "Downloading update...";
		case 6: // more games page while loading
			return zh ? "\u6b63\u5728\u52a0\u8f7d..." : "Loading...";
		case 8: // positive button of the update dialog
			return zh ? "\u66f4\u65b0" : "Update";
		case 11: // title of the stop-download confirm
			return zh ? "\u4e0b\u8f7d" : "Download";
		default:
			return null;
		}
	}
}
