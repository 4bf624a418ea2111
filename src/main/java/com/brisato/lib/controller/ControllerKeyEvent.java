package com.brisato.lib.controller;

/**
 * A controller key press or release: the KeyEvent action and the key code after the key map.
 */
public class ControllerKeyEvent {
	private final int action;
	private final int keyCode;

	public ControllerKeyEvent(int action, int keyCode) {
		this.action = action;
		this.keyCode = keyCode;
	}

	public int getAction() {
		return action;
	}

	public int getKeyCode() {
		return keyCode;
	}
}
