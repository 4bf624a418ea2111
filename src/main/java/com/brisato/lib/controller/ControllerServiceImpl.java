package com.brisato.lib.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brisato.lib.utils.ControllerKeyMapManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The controller service. While registered and enabled it takes key events from a gamepad,
 * joystick or D-pad source and joystick motion, maps key codes through the key map device of the
 * input device's name, and calls the listeners; anything else is left to the caller.
 */
public class ControllerServiceImpl implements IControllerInternalService, ControllerKeyMapManager.KeyMapLoadListener {
	/** When InfoActivity was last destroyed (ms). */
	public static long lastDestroyTime = 0;

	private final boolean managed;
	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ExitManager mExitManager;
	private final DpadService mDpadService = new DpadService();
	// Device ids in the order their first event came: the index is the player order.
	private final List<Integer> mDeviceIds = new ArrayList<Integer>();
	private ControllerKeyMapManager mKeyMapManager;
	private OnKeyListener mKeyListener;
	private OnSimpleStickListener mSimpleStickListener;
	private OnStickListener mStickListener;
	private OnControllerSeviceListener mServiceListener;
	private boolean mRegistered = false;
	private boolean mEnable = true;

	/**
	 * @param managed true when the service is kept in Controller's per-context map; unregister()
	 *                then removes it from there
	 */
	public ControllerServiceImpl(boolean managed, Context context) {
		this.managed = managed;
		mContext = context;
		mExitManager = new ExitManager(context);
	}

	// Only local input exists here, so enableRemote changes nothing.
	public ControllerServiceImpl(boolean managed, boolean enableRemote, Context context) {
		this(managed, context);
	}

	@Override
	public void setKeyListener(OnKeyListener listener) {
		mKeyListener = listener;
	}

	@Override
	public void setSimpleStickListener(OnSimpleStickListener listener) {
		mSimpleStickListener = listener;
	}

	@Override
	public void setStickListener(OnStickListener listener) {
		mStickListener = listener;
	}

	@Override
	public void setControllerServiceListener(OnControllerSeviceListener listener) {
		mServiceListener = listener;
	}

	/** Starts loading the key map and reports the service ready. */
	@Override
	public void register() throws ControllerServiceException {
		if (mContext == null) {
			throw new ControllerServiceException("no context");
		}
		mRegistered = true;
		mKeyMapManager = ControllerKeyMapManager.getInstance(mContext.getApplicationContext(), mHandler);
		mKeyMapManager.setListener(this);
		mKeyMapManager.loadKeyMap(false);
		if (mServiceListener != null) {
			mServiceListener.onControllerServiceReady(true);
		}
	}

	@Override
	public void unregister() {
		mRegistered = false;
		if (managed) {
			synchronized (Controller.mControllerServiceMap) {
				Controller.mControllerServiceMap.values().remove(this);
			}
		}
	}

	@Override
	public void onKeyMapLoaded() {
		GlobalLog.d("CONTROLLER SERVICE: KEY MAP LOADED");
	}

	@Override
	public void setEnable(boolean enable) {
		mEnable = enable;
	}

	@Override
	public boolean isServiceEnable() {
		return mRegistered && mEnable;
	}

	@Override
	public boolean handleExternalInput(KeyEvent event) {
		if (!isServiceEnable() || mKeyListener == null || event == null) {
			return false;
		}
		if (!event.isFromSource(InputDevice.SOURCE_GAMEPAD) && !event.isFromSource(InputDevice.SOURCE_JOYSTICK)
				&& !event.isFromSource(InputDevice.SOURCE_DPAD)) {
			return false;
		}
		int keyCode = mapKey(event.getDevice(), event.getKeyCode());
		if (mDpadService.mode >= 0 && keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER) {
			return false;
		}
		int order = getOrder(event.getDeviceId());
		ControllerKeyEvent keyEvent = new ControllerKeyEvent(event.getAction(), keyCode);
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			mKeyListener.onControllerKeyDown(order, keyCode, keyEvent);
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			mKeyListener.onControllerKeyUp(order, keyCode, keyEvent);
		}
		return true;
	}

	@Override
	public boolean handleExternalInput(MotionEvent event) {
		if (!isServiceEnable() || event == null || event.getAction() != MotionEvent.ACTION_MOVE) {
			return false;
		}
		if (!event.isFromSource(InputDevice.SOURCE_JOYSTICK) || (mSimpleStickListener == null && mStickListener == null)) {
			return false;
		}
		int order = getOrder(event.getDeviceId());
		float leftX = event.getAxisValue(MotionEvent.AXIS_X);
		float leftY = event.getAxisValue(MotionEvent.AXIS_Y);
		float rightX = event.getAxisValue(MotionEvent.AXIS_Z);
		float rightY = event.getAxisValue(MotionEvent.AXIS_RZ);
		if (mSimpleStickListener != null) {
			mSimpleStickListener.onLeftStickChanged(order, leftX, leftY);
			mSimpleStickListener.onRightStickChanged(order, rightX, rightY);
		}
		if (mStickListener != null) {
			mStickListener.onControllerStickEvent(order, new StickEvent());
		}
		return true;
	}

	@Override
	public ExitManager getExitManager() {
		return mExitManager;
	}

	@Override
	public DpadService getDpadService() {
		return mDpadService;
	}

	// The feature switches of the SDK's own screens: nothing here reads them.
	@Override
	public void enableManageFullScreenMode(boolean enable) {
	}

	@Override
	public void setAutoGameGuide(boolean enable) {
	}

	@Override
	public void setEnableL2R2(boolean enable) {
	}

	@Override
	public void setAutoDriverCheck(boolean enable) {
	}

	@Override
	public void setEnablePush(boolean enable) {
	}

	@Override
	public void setEnableTouchGame(boolean enable) {
	}

	// The key map device of the input device's name decides the code; unmapped keys keep theirs.
	private int mapKey(InputDevice device, int keyCode) {
		if (mKeyMapManager == null || device == null || device.getName() == null) {
			return keyCode;
		}
		ControllerDevice mapped = mKeyMapManager.findDevice(device.getName());
		return mapped != null ? mapped.getMappedKey(keyCode) : keyCode;
	}

	private int getOrder(int deviceId) {
		synchronized (mDeviceIds) {
			int order = mDeviceIds.indexOf(deviceId);
			if (order < 0) {
				mDeviceIds.add(deviceId);
				order = mDeviceIds.size() - 1;
			}
			return order;
		}
	}
}
