package com.brisato.lib.controller;

/**
 * Both sticks of one controller in one event; order is the player index.
 */
public interface OnStickListener {
	void onControllerStickEvent(int order, StickEvent event);
}
