package com.brisato.lib.controller;

import android.os.Bundle;
import android.view.MotionEvent;

import java.util.Locale;

/**
 * Setters mirror each field into the inherited data bundle, so the Bundle constructor can rebuild
 * the event from it.
 */
public class MouseEvent extends BaseEvent {
	/**
	 * Same values as the Android MotionEvent hover actions.
	 */
	public static final int ACTION_HOVER_MOVE= 7;
	public static final int ACTION_HOVER_ENTER = 9;
	public static final int ACTION_HOVER_EXIT = 10;
	
	/**
	 * 鼠标动作
	 */
	public int action;
	
	/**
	 * 鼠标在X上相对左上角的位置
	 */
	public float x;
	
	/**
	 * 鼠标在Y轴上相对左上角的位置
	 */
	public float y;

	private int maxScreenW;
	
	private int maxScreenH;
	
	/**
	 * get the origin mouse event of this mouse event.
	 */
	private MotionEvent originEvent;

	public MouseEvent(){		
	}
	/**
	 * 
	 * @param playerId
	 * @param eventAction
	 * @param x
	 * @param y
	 */
	public MouseEvent(int playerId, int eventAction, float x, float y){
		super(playerId);
		this.action = eventAction;
		data.putInt("action", eventAction);
		this.x = x;
		data.putFloat("x", x);
		this.y = y;
		data.putFloat("y", y);
	}
	
	/**
	 * Fields are copied but not written into data. The copy obtains its own originEvent, so each
	 * one recycles only its own.
	 */
	public MouseEvent(MouseEvent event){
		if(event == null){
			return;
		}
		this.x = event.x;
		this.y = event.y;
		this.action = event.action;
		this.maxScreenH = event.maxScreenH;
		this.maxScreenW = event.maxScreenW;
		this.originEvent = event.originEvent != null ? MotionEvent.obtain(event.originEvent) : null;
	}
	
	
	/**
	 * Keeps its own obtained copy of e, released by recycle(). No field is written into data here.
	 */
	public MouseEvent(MotionEvent e){
		this.action = e.getAction();
		this.originEvent = MotionEvent.obtain(e);
		this.x = e.getX();
		this.y = e.getY();
	}
	
	
	/**
	 * A missing x or y reads as 0.
	 */
	public MouseEvent(Bundle data){
		super(data);
		this.action = data.getInt("action");
		this.maxScreenH = data.getInt("maxH") ;
		this.maxScreenW = data.getInt("maxW") ;
		this.originEvent = (MotionEvent) data.getParcelable("event");
		this.x = data.getFloat("x", 0);
		this.y = data.getFloat("y", 0);
		
	}
	/**
	 * get the mouse action
	 * @return
	 */
	public int getAction() {
		return action;
	}
	
	/**
	 * get MaxScreenW 
	 * @return
	 */
	public int getMaxScreenW() {
		return maxScreenW;
	}
	/**
	 * get max screen Height of the client
	 * @return
	 */
	public int getMaxScrrenH() {
		return maxScreenH;
	}
	/**
	 * get the origin android mouse event used to create this move event
	 * @return
	 */
	public MotionEvent getOriginEvent(){
		return originEvent;
	}
	/**
	 * get the unity message for this mouse event <br/>
	 * format is "x y playerOrder"
	 */
	@Override
	public String getUnityMessage() {
		// Locale.US keeps a dot decimal separator: x 12.5, y 40, order 1 gives "12.500000
		// 40.000000 1".
		return String.format(Locale.US, "%f %f %d", Float.valueOf(x), Float.valueOf(y), Integer.valueOf(playerOrder));
	}
	
	public float  getX() {

		return x;
	}
	
	public float  getY() {

		return y;
	}
	
	/**
	 * call it when nofity unity this event occur
	 */
	public void recycle(){
		// Set to null after recycling, so a second call does nothing.
		if(originEvent != null){
			originEvent.recycle();
			originEvent = null;
		}
	}
	
	/**
	 * set the mouse action
	 * @param eventAction
	 */
	public void setAction(int eventAction) {
		this.action = eventAction;
		data.putInt("action", eventAction);
	}
	
	/**
	 * set MaxScreenW of the client
	 * @param maxScreenW
	 */
	public void setMaxScreenW(int maxScreenW) {
		this.maxScreenW = maxScreenW;
		data.putInt("maxW", maxScreenW);
	}

	/**
	 * set max screen Height of the client
	 * @param maxScreenH
	 */
	public void setMaxScrrenH(int maxScreenH) {
		this.maxScreenH = maxScreenH;
		data.putInt("maxH", maxScreenH);
	}
	
	/**
	 * set the origin event used to make this event
	 * @param originEvent 
	 */
	public void setOriginEvent(MotionEvent originEvent) {
		this.originEvent = originEvent;
		data.putParcelable("event", originEvent);
	}
	
	public void setX(float  value) {

		this.x = value;
		data.putFloat("x", value);
	}
	
	public void setY(float  value) {

		this.y = value;
		data.putFloat("y", value);
	}

}
