/*
 * Wraps one named SharedPreferences file. Each put applies a single key, and each get reads a
 * single key. When no Context was given, every method falls back to doing nothing or to returning
 * its default.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public final class PrefStore {
	private Context context = null;
	private SharedPreferences prefs = null;
	private String prefName = "pref_base";

	/**
	 * A null Context returns early and leaves prefs null, so every later call does nothing or
	 * returns its default; multi-process mode is only requested on API 11 and above.
	 */
	public PrefStore(Context ctx, String name) {
		if (ctx == null) {
			return;
		}

		context = ctx;
		prefName = name;
		prefs = context.getSharedPreferences(prefName,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS
						: Context.MODE_PRIVATE);
	}

	public final void clearAll() {
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		// apply() updates memory at once and writes to disk in the background, and it reports no
		// failure to the caller.
		editor.apply();
	}

	public final void putLong(String key, long value) {
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.apply();
	}

	public final void putInt(String key, int value) {
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.apply();
	}

	public final void putString(String key, String value) {
		if (prefs == null) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.apply();
	}

	public final String getStringOrDefault(String key, String defaultValue) {
		if (prefs == null) {
			return defaultValue;
		}

		return prefs.getString(key, defaultValue);
	}

	public final int getIntOrDefault(String key, int defaultValue) {
		if (prefs == null) {
			return defaultValue;
		}
		return prefs.getInt(key, defaultValue);
	}

	/**
	 * -1 comes back both for a missing key and when prefs is null, so a stored -1 looks the same
	 * as either case.
	 */
	public final long getLong(String key) {
		return prefs != null ? prefs.getLong(key, -1) : -1;
	}

	public final int getInt(String key) {
		return prefs != null ? prefs.getInt(key, -1) : -1;
	}

	public final String getString(String key) {
		// Returns null both for a missing key and when prefs is null.
		return prefs != null ? prefs.getString(key, null) : null;
	}
}
