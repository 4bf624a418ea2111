/*
 * Binds to a service in the app's own package that answers serviceAction, and talks to it through
 * the ICmdService binder interface. Once connected, a callback stub is registered with the
 * service. Commands go out through sendCommand, sendCommandForResults and sendMessage. Bundles the
 * service pushes back are posted to the handler and handed to onMessageReceived, which subclasses
 * override. Until onServiceConnected has run, the send methods return null or false.
 */
package com.brisato.lib.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

public class CmdServiceManager {
	protected Context mContext;
	protected ServiceConnection serviceConnection = null;
	protected ICmdService remoteService;
	/**
	 * The same stub instance is registered on connect and unregistered on unbind, so the service
	 * can match the two calls.
	 */
	protected ClientCallback callbackStub = new CmdCallbackStub();
	protected ServiceReadyListener listener;

	protected Handler mHandler;
	protected String TAG = "CmdServiceManager";

	protected boolean serviceConnected;
	public String serviceAction = "com.brisato.manager.cmd.service";

	/**
	 * Set at the start of bindService even if binding then fails, and cleared by unbindService.
	 * Incoming commands are dropped while it is false.
	 */
	protected boolean bound = false;

	public CmdServiceManager(Context context, Handler handler) {
		super();
		mContext = context;
		mHandler = handler;
	}

	/**
	 * Runs on the handler's thread for each non-null bundle the service pushes; the default does
	 * nothing.
	 */
	protected void onMessageReceived(final CmdMessage msg) {
	}

	/**
	 * Returns null both when no service is connected and when the remote call throws, so callers
	 * cannot tell these apart.
	 */
	public final Bundle sendCommand(int cmd, Bundle data) {
		if (remoteService != null) {
			try {
				return remoteService.sendCommand(cmd, data);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public final void setListener(ServiceReadyListener listener) {
		this.listener = listener;
	}

	public final boolean bindService() {
		bound = true;
		Intent intent = new Intent(serviceAction);
		intent.putExtra("packageName", mContext.getPackageName());
		PackageManager pMgr = mContext.getPackageManager();
		// Of all services answering the action, only one declared in this app's own package is
		// accepted.
		final List<ResolveInfo> infos = pMgr.queryIntentServices(new Intent(serviceAction), 0);
		if (infos == null || infos.size() == 0) {
			return false;
		}
		ServiceInfo sInfo = null;
		for (ResolveInfo info : infos) {
			if (info.serviceInfo.packageName.equals(mContext.getPackageName())) {
				sInfo = info.serviceInfo;
				break;
			}
		}
		if (sInfo == null) {
			return false;
		}
		intent.setComponent(new ComponentName(sInfo.applicationInfo.packageName, sInfo.name));
		if (mContext != null) {
			// Any earlier connection is unbound first, which also unregisters the callback, so at
			// most one connection is held.
			if (serviceConnection != null) {
				unbindService();
			}
			serviceConnection = new CmdServiceConnection();
			boolean bindSuc = mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			if (!bindSuc) {
				// Clearing the failed connection makes isServiceEnable report false and keeps
				// unbindService from passing it to the context.
				serviceConnection = null;
			}
			return bindSuc;
		}
		return false;
	}

	public final void unbindService() {
		if (mContext != null && serviceConnection != null) {
			// The callback is unregistered while the binder is still usable, before the unbind
			// drops it.
			if (remoteService != null && callbackStub != null) {
				try {
					remoteService.unregisterCallback(callbackStub);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			mContext.unbindService(serviceConnection);
		}
		// Reset even when nothing was bound, so the manager always ends in the unbound state.
		serviceConnection = null;
		bound = false;
	}

	public final boolean isServiceEnable() {
		return remoteService != null && serviceConnection != null;
	}

	public final Bundle[] sendCommandForResults(int cmd, Bundle data) {
		if (remoteService != null) {
			try {
				return remoteService.sendCommandForResults(cmd, data);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public final boolean sendMessage(CmdMessage msg) {
		if (remoteService != null) {
			try {
				remoteService.sendMessage(msg.data);
				return true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	final class CmdCallbackStub extends ClientCallback.Stub {
		private CmdServiceManager owner;

		CmdCallbackStub() {
			super();
			owner = CmdServiceManager.this;
		}

		@Override
		public final void onCommandReceived(final Bundle bundle) throws RemoteException {
			// Commands arriving with no handler, or after unbinding, are dropped. The bundle
			// becomes a CmdMessage only on the handler's thread.
			if (owner.mHandler != null && owner.bound) {
				this.owner.mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (bundle != null) {
							CmdCallbackStub.this.owner.onMessageReceived(new CmdMessage(bundle));
						}
					}
				});
			}
		}

		@Override
		public final String getPackage() throws RemoteException {
			if (owner.mContext == null)
				return "";
			return owner.mContext.getPackageName();
		}

	}

	final class CmdServiceConnection implements ServiceConnection {
		private CmdServiceManager owner;

		CmdServiceConnection() {
			owner = CmdServiceManager.this;
		}

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The callback is registered before the listener is told, so the service can push
			// commands as soon as the listener reacts.
			owner.remoteService = ICmdService.Stub.asInterface(service);
			if (owner.remoteService != null) {
				try {
					owner.remoteService.registerCallback(owner.callbackStub);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			// Marked connected even if asInterface returned null, but the listener is notified
			// only when a proxy exists.
			owner.serviceConnected = true;
			if (owner.remoteService != null && owner.listener != null) {
				owner.listener.onServiceReady(owner, true);
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// After a disconnect the send methods return null or false until bindService connects
			// again; bound is left unchanged.
			owner.serviceConnection = null;
			owner.remoteService = null;
			owner.serviceConnected = false;
		}

	}
}
