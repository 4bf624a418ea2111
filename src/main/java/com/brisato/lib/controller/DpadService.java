package com.brisato.lib.controller;

/**
 * Dpad mode: once started, the controller service leaves D-pad keys to the window, so the views
 * move their focus with them (e.g. a web page). The mode number is kept; -1 means off.
 */
public class DpadService {
	int mode = -1;

	public void startDpadMode(int mode) {
		this.mode = mode;
	}
}
