/*
 * Wraps a Bundle as a command message: the command code is stored under "cmd", and a nested bundle
 * under "data_bundle" carries extra payload. A message built from a null bundle has cmd -1 and no
 * data, so every getter returns its fallback and every setter does nothing.
 */
package com.brisato.lib.utils;

import android.os.Bundle;

public final class CmdMessage {
	private int cmd;
	public Bundle data;

	public CmdMessage(int cmd) {
		this.cmd = cmd;
		data = new Bundle();
		data.putInt("cmd", cmd);
	}

	public CmdMessage(Bundle data) {
		if (data == null) {
			this.cmd = -1;
			this.data = null;
			return;
		}
		// If the bundle has no "cmd" key, Bundle.getInt yields 0.
		this.cmd = data.getInt("cmd");
		this.data = data;
	}

	public final int getCmd() {
		return cmd;
	}

	public final Bundle getDataBundle() {
		if (data != null)
			return data.getBundle("data_bundle");
		return null;
	}

	public final int getInt(String key) {
		if (data != null) {
			// A missing key yields -2, while a message with no bundle yields -3, so callers can
			// tell the two cases apart.
			return data.getInt(key, -2);
		}
		return -3;
	}

	public final long getLong(String key) {
		if (data != null) {
			return data.getLong(key);
		}
		return -1;
	}

	public final String getString(String key) {
		if (data != null) {
			return data.getString(key);
		}
		return null;
	}

	public final void putInt(String key, int value) {
		if (data != null) {
			data.putInt(key, value);
		}
	}

	public final void putLong(String key, long value) {
		if (data != null) {
			data.putLong(key, value);
		}
	}

	public final void putString(String key, String value) {
		if (data != null) {
			data.putString(key, value);
		}
	}

	public final void setData(Bundle dataBundle) {
		if (data != null) {
			data.putBundle("data_bundle", dataBundle);
		}
	}
}
