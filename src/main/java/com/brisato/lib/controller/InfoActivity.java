/*
 * Shows one of four guide screens, chosen by the integer "view" extra, and connects it to a
 * locally built controller service and a recommendation service. onCreate builds and registers
 * both services, then creates the GuideView, hands it both services and shows it. Controller key
 * presses, raw key presses and touches are then passed on to that view. onPause and onResume
 * switch the controller service, the recommendation service and keep-screen-on off and on
 * together. onDestroy releases the view and both services, and later clears the static isStart
 * flag.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.brisato.lib.guide.Guide3DInfoView;
import com.brisato.lib.guide.GuideImageView;
import com.brisato.lib.guide.GuideInfoView;
import com.brisato.lib.guide.GuideView;
import com.brisato.lib.guide.MoreGamesView;
import com.brisato.lib.utils.BrisatoRecomd;
import com.brisato.lib.utils.BrisatoRecomdService;

public class InfoActivity extends Activity implements OnKeyListener, OnStickListener{
	
	protected BrisatoRecomdService mRecomdService;
	
	protected IControllerInternalService mControllerService;
	
	private GuideView helper;
	
	private Handler handler = new Handler();
	
	/**
	 * Set true in onCreate and cleared 500 ms after onDestroy, so for that short time the activity
	 * still counts as started after teardown. An instance created meanwhile keeps it set.
	 */
	public static boolean isStart = false;

	private static int created = 0;
	
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		// The controller service sees every generic motion event first; when it consumes one, the
		// activity's default handling is skipped.
		if (mControllerService != null) {
			if (mControllerService.handleExternalInput(event)) {
				return true;
			}
		}
		return super.dispatchGenericMotionEvent(event);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Key events take the same route: the controller service first, then the default dispatch.
		if (mControllerService != null) {
			if (mControllerService.handleExternalInput(event)) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}


	
	@Override
	public void onControllerKeyDown(int order, int keyCode, ControllerKeyEvent event) {
		// Only key-down events reach the guide view; the key-up and stick callbacks below do
		// nothing.
		if(helper!=null){
			helper.onControllerKeyEvent(event);
		}
		
	}

	@Override
	public void onControllerKeyUp(int order, int keyCode, ControllerKeyEvent event) {
	

	}

	@Override
	public void onControllerStickEvent(int order, StickEvent event) {
		

	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isStart = true;
		created++;
		// A missing extra yields -1, so it counts as a negative code.
		int viewCode = getIntent().getIntExtra("view", -1);
		if(viewCode<0){
			finish();
		}
		mRecomdService = BrisatoRecomd.getBrisatoRecomdService(this);
		mRecomdService.setAutoCheckUpdate(false);
		mRecomdService.initialize(false);
		// A new service is built unless one exists and reports itself enabled; listeners and
		// options are all set before register().
		if(mControllerService==null||(mControllerService!=null&&!mControllerService.isServiceEnable())){
			mControllerService = new ControllerServiceImpl(false,false,this);
			mControllerService.setKeyListener(this);
			mControllerService.setStickListener(this);
			mControllerService.enableManageFullScreenMode(false);
			mControllerService.setAutoGameGuide(false);
			mControllerService.setEnableL2R2(true);
			mControllerService.setAutoDriverCheck(false);
			mControllerService.setEnablePush(false);
			mControllerService.setEnableTouchGame(false);
			try {
				mControllerService.register();
			} catch (ControllerServiceException e) {
				e.printStackTrace();
			}
		}
		
		// Codes 0 to 3 pick the view, e.g. 2 gives GuideImageView; any other code leaves helper
		// null, and the activity then finishes below.
		switch (viewCode) {
		case 0:
			helper = new GuideInfoView(this);
			break;
		case 1:
			helper = new MoreGamesView(this);
			break;
		case 2:
			helper = new GuideImageView(this);
			break;
		case 3:
			helper = new Guide3DInfoView(this);
			break;
		default:
			break;
		}
		if(helper!=null){
			// The view receives both services before show().
			helper.onControllerService(mControllerService);
			helper.onRecomdService(mRecomdService);
			helper.show();
		}else{
			Log.e("InfoActivity", "cannot find views finish now");
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(helper!=null){
			helper.release();
		}
	    if(mControllerService != null){
	    	mControllerService.unregister();
	    }
	    
	    if(mRecomdService!=null){
	    	mRecomdService.exit();
	    	mRecomdService = null;
	    }
	    // Each teardown stamps its time into this static on ControllerServiceImpl.
	    ControllerServiceImpl.lastDestroyTime = System.currentTimeMillis();
		if(handler!=null){
			// Snapshot of the creation count. If another instance is created within the 500 ms,
			// created no longer matches and isStart stays true, e.g. seen is 3, a new onCreate
			// makes it 4, so the runnable does nothing.
			final int seen = created;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (created == seen) {
						isStart = false;
					}
				}
			}, 500);
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The guide view may consume a key first; otherwise the default handling runs.
		if(helper!=null&&helper.onKeyEvent(event)){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onPause() {
		super.onPause();
		if(mControllerService!=null){
			mControllerService.setEnable(false);
		}
		// The screen is kept on only while the activity is resumed; onResume sets the flag again.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if(mRecomdService!=null){
			mRecomdService.pause();
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if(mControllerService!=null){
			mControllerService.setEnable(true);
		}
		if(mRecomdService!=null){
			mRecomdService.resume();
		}
	}

	
@Override
public boolean onTouchEvent(MotionEvent event) {
	if(helper!=null){
		// Every touch event, whatever its action, asks the view to handle back before the default
		// handling runs.
		helper.handleBack();
	}
		return super.onTouchEvent(event);
	}
}
