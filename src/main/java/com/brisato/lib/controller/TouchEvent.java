package com.brisato.lib.controller;

import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.brisato.lib.AppVersion;

import java.util.Arrays;

/**
 * this class is responsible for transfer a touch event to unity
 */
public class TouchEvent extends BaseEvent {
	/**
	 * touch press
	 */
	public static final int ACTION_DOWN = 0;
	
	/**
	 * touch release
	 */
	public static final int ACTION_UP = 1;
	
	/**
	 * touch move
	 */
	public static final int ACTION_MOVE = 2;
	
	/**
	 * move out of the current touch group
	 */
	public static final int ACTION_CANCEL = 3;
	
	/**
	 * new touch point enter touch group
	 */
	public static final int ACTION_POINT_DOWN = 5;
	
	/**
	 * touch point out of touch group
	 */
	public static final int ACTION_POINT_UP = 6;
	
	
	/**
	 * Holds one of the ACTION_ constants. getMotionEvent may overwrite it with a pointer action.
	 */
	private int action;
	
	/**
	 * the finger id that lead to this event
	 */
	private int actionId;
	
	/**
	 * the points count
	 */
	private int pointLen;
	
	/**
	 * finger ids
	 */
	private int ids[];
	
	/**
	 * finger touch position on X axe
	 */
	private float locRatioX[];
	
	/**
	 * finger touch position on Y axe
	 */
	private float locRatioY[];
	
	/**
	 * max width of screen
	 */
	private int maxScreenW;
	
	/**
	 * max height of screen
	 */
	private int maxScreenH;
	
	private MotionEvent motionEvent;
	
	
	
	@Override
	public String toString() {
		return "TouchEvent [action=" + action + ", actionId=" + actionId
				+ ", pointLen=" + pointLen + ", ids=" + Arrays.toString(ids)
				+ ", locRatioX=" + Arrays.toString(locRatioX) + ", locRatioY="
				+ Arrays.toString(locRatioY) + ", maxScreenW=" + maxScreenW
				+ ", maxScreenH=" + maxScreenH + "]";
	}

	public TouchEvent(){
	}
	
	/**
	 * ids must not be null, because pointLen is taken from ids.length. The coordinate arrays are
	 * copied and should be at least as long as ids. The event time is the current uptime.
	 */
	public TouchEvent(int order, int action, int actionId, int[] ids, 
			float[] locRatioX, float[] locRatioY, int maxScreenW, int maxScreenH){
		super(order);
		setAction(action);
		setActionId(actionId);
		setEventTime(SystemClock.uptimeMillis());
		setIds(ids);
		setLocRatioX(locRatioX);
		setLocRatioY(locRatioY);
		setMaxScreenH(maxScreenH);
		setMaxScreenW(maxScreenW);
		setPointLen(ids.length);
		setPlayerOrder(order);
	}
	
	/**
	 * Missing keys read as 0 for ints and as null for arrays and the stored event.
	 */
	public TouchEvent(Bundle data){
		super(data);
		this.action = data.getInt("action");
		this.actionId = data.getInt("actionId");
		this.pointLen = data.getInt("pointLen");
		this.ids = data.getIntArray("ids");
		this.locRatioX = data.getFloatArray("locX");
		this.locRatioY = data.getFloatArray("locY");
		this.maxScreenH = data.getInt("maxH");
		this.maxScreenW = data.getInt("maxW");
		this.motionEvent = (MotionEvent) data.getParcelable("event");
	}
	
	
	
	/**
	 * get the action of the event
	 * @return
	 */
	public int getAction() {
		return action;
	}
	
	/**
	 * get the finger id that leads to this event
	 * @return
	 */
	public int getActionId() {
		return actionId;
	}
	
	
	
	public int[] getIds() {
		return ids;
	}

	/**
	 * get the finger position on X axe
	 * @return
	 */
	public float[] getLocRatioX() {
		return locRatioX;
	}
	
	/**
	 * get the finger position on Y axe
	 * @return
	 */
	public float[] getLocRatioY() {
		return locRatioY;
	}
	
	/**
	 * get max height of the screen
	 * @return
	 */
	public int getMaxScreenH() {
		return maxScreenH;
	}
	/**
	 * get Max width of the screen
	 * @return
	 */
	public int getMaxScreenW() {
		return maxScreenW;
	}
	
	/**
	 * Returns the stored event if one was set. Otherwise it builds a new event from the ratios on
	 * every call, and the caller owns that event. An empty locRatioX gives null.
	 */
	public MotionEvent getMotionEvent() {
		if(motionEvent == null){
			final long eventTime = SystemClock.uptimeMillis();
			if(locRatioX.length == 0){
				return null;
			}
			// Before API 9 only the first pointer is sent, scaled to pixels: ratio 0.5 on width
			// 1280 gives x 640.
			if(AppVersion.getSdkVersion() < Build.VERSION_CODES.GINGERBREAD){
				return MotionEvent.obtain(eventTime, eventTime, action, locRatioX[0] * maxScreenW, locRatioY[0] * maxScreenH, 0.6f, 0.3f, 32768, 0, 0, deviceId, 0);
			}
			
			MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[ids.length];
			// Below API 14 the overload taking pointer ids is used. From 14 on, the
			// PointerProperties overload is used instead.
			if(AppVersion.getSdkVersion() < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				int curId = 0;
				int size = ids.length;
				int[] pointerIds = new int[size];
				for(int i = 0; i < size; ++i ){
					pointerIds[i] = ids[i];
					// curId is the index of the pointer whose id equals actionId, and stays 0 when
					// none match.
					if(pointerIds[i] == actionId){
						curId = i;
					}
					pointerCoords[i] = new MotionEvent.PointerCoords();
					pointerCoords[i].x = locRatioX[i] * maxScreenW;
					pointerCoords[i].y = locRatioY[i] * maxScreenH;
					pointerCoords[i].pressure = 0.68f;
					pointerCoords[i].size = 0.6f;
					pointerCoords[i].setAxisValue(MotionEvent.AXIS_X, locRatioX[i] * maxScreenW);
					pointerCoords[i].setAxisValue(MotionEvent.AXIS_Y, locRatioY[i] * maxScreenH);
				}
				// a release of a secondary finger becomes a pointer up
				if(action == ACTION_UP && actionId > 0){
					// With curId 1 and a shift of 8 this gives (1<<8)|6 = 0x106. Only the field
					// changes; data keeps the old action.
					action = (curId << MotionEvent.ACTION_POINTER_ID_SHIFT) | 6;
				}
				// a press of a further finger becomes a pointer down
				if(action == ACTION_DOWN && actionId > 0){
					// With curId 2 and a shift of 8 this gives (2<<8)|5 = 0x205.
					action = (curId << MotionEvent.ACTION_POINTER_ID_SHIFT) | 5;
				}
				return MotionEvent.obtain(eventTime, eventTime, action, size, pointerIds, pointerCoords, 32768, 0, 0, deviceId, 0, MotionEvent.SOURCE_TOUCHSCREEN, 0);
			}else{
				int curId = 0;
				int size = ids.length;		
				MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[size];
				for(int i = 0; i < ids.length; ++i){
					pointerProperties[i] = new MotionEvent.PointerProperties();
					pointerProperties[i].clear();
					pointerProperties[i].id = ids[i];
					if(actionId ==  ids[i]){
						curId = i;
					}
					pointerProperties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
					pointerCoords[i] = new MotionEvent.PointerCoords();
					pointerCoords[i].x = locRatioX[i] * maxScreenW;
					pointerCoords[i].y = locRatioY[i] * maxScreenH;
					pointerCoords[i].pressure = 0.68f;
					pointerCoords[i].size = 0.6f;
					pointerCoords[i].setAxisValue(MotionEvent.AXIS_X, locRatioX[i] * maxScreenW);
					pointerCoords[i].setAxisValue(MotionEvent.AXIS_Y, locRatioY[i] * maxScreenH);
					
				}
				// a release of a secondary finger becomes a pointer up
				if(action == ACTION_UP && actionId > 0){
					action = (curId << MotionEvent.ACTION_POINTER_ID_SHIFT) | 6;
				}
				
				// a press of a further finger becomes a pointer down
				if(action == ACTION_DOWN && actionId > 0){
					action = (curId << MotionEvent.ACTION_POINTER_ID_SHIFT) | 5;
				}
				return MotionEvent.obtain(eventTime, eventTime, action, size, pointerProperties, pointerCoords, 32768, 0, 0, 0, deviceId, 0, MotionEvent.SOURCE_TOUCHSCREEN, 0);
			}
			
			
		}
		return motionEvent;
	}
	
	public int getPointLen() {
		return pointLen;
	}
	
	@Override
	public String getUnityMessage() {
		
		return "";
	}
	
	
	public void setAction(int action) {
		this.action = action;
		data.putInt("action", action);
	}

	public void setActionId(int actionNumber) {
		this.actionId = actionNumber;
		data.putInt("actionId", actionNumber);
	}
	
	/**
	 * A null array is ignored, leaving the previous ids. pointLen is updated to match the new
	 * length.
	 */
	public void setIds(int[] ids) {
		if(ids == null)return;
		this.ids = Arrays.copyOf(ids, ids.length);
		this.pointLen = this.ids.length;
		this.data.putIntArray("ids", this.ids);
		this.data.putInt("pointLen", this.ids.length);
	}


	/**
	 * set the finger position on X axe
	 * @param locRatioX
	 */
	public void setLocRatioX(float[] locRatioX) {
		// The field holds a copy, while the bundle holds the caller's array.
		this.locRatioX =  Arrays.copyOf(locRatioX, locRatioX.length);
		this.data.putFloatArray("locX",locRatioX);
	}

	/**
	 * set the finger position on Y axe
	 * @param locRatioY
	 */
	public void setLocRatioY(float[] locRatioY) {
		this.locRatioY = Arrays.copyOf(locRatioY, locRatioY.length);
		this.data.putFloatArray("locY", locRatioY);
	}
	
	/**
	 * set the max Height of the screen
	 * @param maxScreenH
	 */
	public void setMaxScreenH(int maxScreenH) {
		this.maxScreenH = maxScreenH;
		data.putInt("maxH", maxScreenH);
	}

	/**
	 * set the Max width of screen
	 * @param maxScreenW
	 */
	public void setMaxScreenW(int maxScreenW) {
		this.maxScreenW = maxScreenW;
		data.putInt("maxW", maxScreenW);
	}

	public void setPointLen(int pointLen) {
		this.pointLen = pointLen;
		data.putInt("pointLen", pointLen);
	}
	
	/**
	 * Keeps its own obtained copy, which getMotionEvent then returns instead of building one.
	 */
	public void setTouchEvent(MotionEvent event){
		if(event == null)return;
		this.motionEvent = MotionEvent.obtain(event);
		this.data.putParcelable("event", this.motionEvent);
	}
	
}
