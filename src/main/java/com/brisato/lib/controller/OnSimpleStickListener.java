package com.brisato.lib.controller;

/**
 * Stick positions (-1..1 on each axis) of the left and right sticks; order is the player index.
 */
public interface OnSimpleStickListener {
	void onLeftStickChanged(int order, float valueX, float valueY);

	void onRightStickChanged(int order, float valueX, float valueY);
}
