package com.brisato.lib.controller;

import android.util.Log;

/**
 * The SDK's log: every message goes to the Android log under one tag.
 */
public final class GlobalLog {
	private static final String TAG = "BRISATO SDK";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void v(String msg) {
		Log.v(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}
}
