package com.brisato.lib.controller;

/**
 * Stick positions of one controller: left stick (AXIS_X, AXIS_Y), right stick (AXIS_Z, AXIS_RZ).
 */
public class StickEvent {
	public final float leftX;
	public final float leftY;
	public final float rightX;
	public final float rightY;

	public StickEvent(float leftX, float leftY, float rightX, float rightY) {
		this.leftX = leftX;
		this.leftY = leftY;
		this.rightX = rightX;
		this.rightY = rightY;
	}
}
