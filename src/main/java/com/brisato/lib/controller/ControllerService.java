/*
 * Declares a context's controller input service: callers set listeners and call register(), then
 * pass window key and motion events to handleExternalInput, which returns true when the service
 * takes one.
 */
package com.brisato.lib.controller;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * A context's controller input: gamepad key and stick events in, listener callbacks out.
 */
public interface ControllerService {
	void setKeyListener(OnKeyListener listener);

	void setSimpleStickListener(OnSimpleStickListener listener);

	void setStickListener(OnStickListener listener);

	void setControllerServiceListener(OnControllerSeviceListener listener);

	void register() throws ControllerServiceException;

	/**
	 * After this, input is refused again until register() runs.
	 */
	void unregister();

	void setEnable(boolean enable);

	boolean isServiceEnable();

	boolean handleExternalInput(KeyEvent event);

	boolean handleExternalInput(MotionEvent event);

	ExitManager getExitManager();

	DpadService getDpadService();

	interface OnControllerSeviceListener {
		void onControllerServiceReady(boolean success);
	}
}
