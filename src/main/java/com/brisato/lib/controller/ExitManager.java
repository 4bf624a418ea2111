package com.brisato.lib.controller;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;

/**
 * Leaves the service's activity on BACK: BACK down finishes it, and every BACK event is consumed.
 * Other keys, and a context that is not an Activity, are not handled. It starts no activity, so no
 * activity result is its own.
 */
public class ExitManager {
	private final Context context;

	public ExitManager(Context context) {
		this.context = context;
	}

	public boolean handleKeyEvent(int keyCode, int action) {
		if (keyCode != KeyEvent.KEYCODE_BACK || !(context instanceof Activity)) {
			return false;
		}
		if (action == KeyEvent.ACTION_DOWN) {
			((Activity) context).finish();
		}
		return true;
	}

	public boolean handleActivityResult(int requestCode, int resultCode) {
		return false;
	}
}
