package com.brisato.lib.controller;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry point of the controller SDK: hands out one controller service per context.
 */
public class Controller {
	/** Services by context.toString(); a service handed out here leaves the map on unregister(). */
	protected static final Map<String, ControllerService> mControllerServiceMap = new HashMap<String, ControllerService>();

	public static ControllerService getControllerService(Context context) {
		return InternalController.getControllerService(context);
	}
}
