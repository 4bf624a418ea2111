/*
 * Hands out one controller service per context, cached in the map inherited from Controller under
 * context.toString() and built on first request. Both getters return null for a null context.
 */
package com.brisato.lib.controller;

import android.content.Context;

public class InternalController extends Controller{
	public static ControllerService getControllerService(Context context, boolean enableRemote){
		if(context == null){
			return null;
		}
		ControllerService ret = null;
		// Locking makes lookup and insert one step, so racing callers get one instance;
		// enableRemote only matters when the entry is created.
		synchronized (mControllerServiceMap) {
			ret = mControllerServiceMap.get(context.toString());
			if(ret == null){
				ret = new ControllerServiceImpl(true, enableRemote, context);
				mControllerServiceMap.put(context.toString(), ret);
			}
		}
		return ret;
	}
	public static ControllerService getControllerService(Context context){
		if(context == null){
			return null;
		}
		ControllerService ret = null;
		synchronized (mControllerServiceMap) {
			ret = mControllerServiceMap.get(context.toString());
			if(ret == null){
				ret = new ControllerServiceImpl(true, context);
				mControllerServiceMap.put(context.toString(), ret);
			}
		}
		return ret;
	}
}
