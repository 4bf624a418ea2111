package com.brisato.lib.controller;

/**
 * Controller key callbacks; order is the player index (0 for the first controller).
 */
public interface OnKeyListener {
	void onControllerKeyDown(int order, int keyCode, ControllerKeyEvent event);

	void onControllerKeyUp(int order, int keyCode, ControllerKeyEvent event);
}
