/*
 * Native activity that routes input through a controller service obtained from Controller and
 * through that service's exit manager. onCreate fetches the service, sets itself as key and
 * simple-stick listener, takes the exit manager and registers. onPause and onResume disable and
 * enable the service, and onDestroy unregisters it and drops the reference.
 */
package com.brisato.lib.controller;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class NativeControllerActivity extends NativeActivity implements OnKeyListener, OnSimpleStickListener{
	protected static final String TAG = "BRISATO SDK";
	private ControllerService controllerService;
	private ExitManager exitManager;
	
	@Override
		public boolean dispatchGenericMotionEvent(MotionEvent event) {
			if (controllerService != null) {
				if (controllerService.handleExternalInput(event)) {
					return true;
				}
			}
			return super.dispatchGenericMotionEvent(event);
		}
	
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			GlobalLog.d("DISPATCH IN UNITY: " + event);
			// Key events go to the controller service, then to the exit manager, and reach the
			// default handling only if neither consumes them.
			if (controllerService != null) {
				if (controllerService.handleExternalInput(event)) {
					return true;
				}
			}
			if(exitManager!=null){
				if(exitManager.handleKeyEvent(event.getKeyCode(), event.getAction())){
					return true;
				}
			}
			return super.dispatchKeyEvent(event);
		}

	 /* (non-Javadoc)
	  * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	  */
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // The exit manager may claim an activity result, in which case the default handling is
	  // skipped.
	  if(exitManager!=null){
	   if(exitManager.handleActivityResult(requestCode, resultCode)){
	    return;
	   }
	  }
	  super.onActivityResult(requestCode, resultCode, data);
	 }

		

	@Override
	public void onControllerKeyDown(int order, int keyCode,
			ControllerKeyEvent event) {
		GlobalLog.d("ON CONTROLLER KEY DOWN: " + keyCode);
		// Controller key-downs are passed to the exit manager with the event's action; its return
		// value changes nothing here.
		if(exitManager!=null){
			if (exitManager.handleKeyEvent(keyCode, event.getAction()));
		}

	}

	@Override
	public void onControllerKeyUp(int order, int keyCode,
			ControllerKeyEvent event) {

	}

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controllerService = Controller.getControllerService(this);
		// Listeners and the exit manager are set before register(), and the ready callback only
		// logs the outcome.
		controllerService.setKeyListener(this);
		controllerService.setSimpleStickListener(this);
		exitManager = controllerService.getExitManager();
		controllerService.setControllerServiceListener(new ControllerService.OnControllerSeviceListener() {
			
			@Override
			public void onControllerServiceReady(boolean success) {
				GlobalLog.d("Brisato REG RESULT: " + success);
			}
		});
		try {
			controllerService.register();
		} catch (ControllerServiceException e) {
			e.printStackTrace();
		}
	}

	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(controllerService!=null){
			controllerService.unregister();
			// Cleared so the null checks in the dispatch methods skip the service after teardown.
			controllerService = null;
		}
	}

	/**
	 * Stick changes are received but not acted on.
	 */
	@Override
	public void onLeftStickChanged(int order, float valueX, float valueY) {

	}

	@Override
	protected void onPause() {
		super.onPause();
		if(controllerService!=null){
			controllerService.setEnable(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(controllerService!=null){
			controllerService.setEnable(true);
		}
	}

	@Override
	public void onRightStickChanged(int order, float valueX, float valueY) {

	}



	
}
