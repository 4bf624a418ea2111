/*
 * Runs an APK update flow through Android dialogs and broadcasts. A task reaches it from a push
 * broadcast (registered only in overlay mode) or from showUpdateDialog. beginDownload shows a
 * progress dialog and asks the downloader to fetch the file, onStatusUpdate feeds download states
 * into that dialog, and installApk checks the file and opens the system package installer.
 * currentTask and cancellable are shared by the dialogs and listeners, which read and reset them.
 * The constructor registers receivers on the context, so release must be called to unregister
 * them.
 */
package com.brisato.lib.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.brisato.lib.AppVersion;
import com.brisato.lib.controller.ControllerDevice;
import com.brisato.lib.controller.GlobalLog;
import com.safedk.android.utils.Logger;

import java.io.File;

final class UpdateManager {
	/**
	 * May be null; beginDownload then shows its dialog without starting a download.
	 */
	ControllerInfoListener downloader;
	Context context;
	ProgressDialog progressDialog;
	Dialog messageDialog;
	Dialog confirmDialog;
	/**
	 * Set by showUpdateDialog, by beginDownload only when empty, and cleared when the task
	 * finishes, fails or is cancelled.
	 */
	PushData currentTask = null;
	PushDataListener controller;
	/**
	 * False on a type 5 task makes cancelling end the process; it is set back to true whenever the
	 * task is dropped.
	 */
	boolean cancellable = true;
	/**
	 * When true, every dialog gets the system alert window type and the push receiver is
	 * registered.
	 */
	boolean isOverlay = false;
	private PushReceiver pushReceiver;
	private PackageChangeReceiver packageReceiver;
	PushData installingTask = null;

	public UpdateManager(Context c, ControllerInfoListener d, PushDataListener controller, boolean isOverlay) {
		context = c;
		downloader = d;
		this.controller = controller;
		this.isOverlay = isOverlay;
		if (isOverlay && pushReceiver == null) {
			pushReceiver = new PushReceiver();
			context.registerReceiver(pushReceiver,
					new IntentFilter("com.brisato.push.notification"));
		}
		if (packageReceiver == null) {
			packageReceiver = new PackageChangeReceiver();
			// Package broadcasts carry a "package:" data URI, so the filter needs that scheme to
			// match; PACKAGE_REMOVED shares the same filter.
			IntentFilter filter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
			filter.addDataScheme("package");
			filter.addAction("android.intent.action.PACKAGE_REMOVED");
			context.registerReceiver(packageReceiver, filter);
		}
	}

	// Logs the call before starting the activity; a null intent is ignored.
	public static void safeStartActivity(Context context, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		context.startActivity(intent);
	}

	/**
	 * Replaces any showing dialogs with a new progress dialog and starts the download. If a
	 * progress dialog was showing, its task is dropped so data becomes current. Otherwise an
	 * existing currentTask is kept and data and cancellable are ignored.
	 */
	public final void beginDownload(PushData data, boolean cancellable) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			this.currentTask = null;
		}
		if (messageDialog != null && messageDialog.isShowing()) {
			messageDialog.dismiss();
		}
		if (confirmDialog != null && confirmDialog.isShowing()) {
			confirmDialog.dismiss();
		}
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMessage(ControllerDevice.getString(context, 2));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		// Back opens a stop confirmation instead of closing the progress dialog. Returning true
		// for every key consumes it, so setCancelable(true) never lets back dismiss the dialog
		// directly.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent e) {

				if (keyCode == KeyEvent.KEYCODE_BACK
						&& e.getAction() == KeyEvent.ACTION_DOWN) {
					if (messageDialog != null && messageDialog.isShowing()) {
						messageDialog.dismiss();
					}
					if (confirmDialog != null && confirmDialog.isShowing()) {
						confirmDialog.dismiss();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(ControllerDevice.getString(context, 0));
					builder.setTitle(ControllerDevice.getString(context, 11));
					builder.setCancelable(false);
					DialogInterface.OnClickListener stopListener = new CancelDownloadListener(
                            UpdateManager.this);
					DialogInterface.OnClickListener goOnListener = new DismissListener(
                            UpdateManager.this);
					builder.setPositiveButton(android.R.string.yes, stopListener);
					builder.setNegativeButton(android.R.string.cancel, goOnListener);
					confirmDialog = builder.create();
					if(isOverlay) {
						confirmDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					}
					confirmDialog.show();
				}
				return true;
			}
		});
		if(isOverlay) {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		this.progressDialog = dialog;
		// Only an empty slot takes the new task, so a call during an active task restarts that
		// task's download.
		if (currentTask == null) {
			currentTask = data;
			this.cancellable = cancellable;
		}
		dialog.show();
		if (downloader != null) {
			downloader.startDownload(currentTask);
		}
	}

	/**
	 * Closes the other dialogs, shows the update prompt, and makes data the current task with
	 * cancellable set to false.
	 */
	final void showUpdateDialog(PushData data, boolean beMandatory) {
		if (this.messageDialog != null && this.messageDialog.isShowing()) {
			this.messageDialog.dismiss();
		}
		if (confirmDialog != null && confirmDialog.isShowing()) {
			confirmDialog.dismiss();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String display = null;
		// Long text is reformatted by removing newlines and turning ';' and ':' into line breaks,
		// so "a;b:c" shows as three lines. Spaces are also removed unless the language code is 3.
		// Null or short fullContent falls back to content.
		if (data.fullContent != null && data.fullContent.length() > 5) {
			display = data.fullContent.replace("\n", "").replace(";", "\n")
					.replace(":", "\n");
			if (AppVersion.getLanguage(context, true) != 3) {
				display = display.replace(" ", "");
			}
		} else {
			display = data.content;
		}
		builder.setMessage(display);
		builder.setTitle(data.title);
		builder.setCancelable(false);
		this.currentTask = data;
		this.cancellable = false;
		// Goes straight to installApk when the package unit's isInstalled check passes. Otherwise
		// it downloads with the current cancellable flag, which showUpdateDialog set to false.
		DialogInterface.OnClickListener updateListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (currentTask != null && controller != null) {
					PkgUnit unit = controller.getPkgUnit(currentTask.packageName);
					if (unit == null) {
						Log.e("MSG", "pkg unit is null");
						return;
					}
					if(unit.isInstalled(currentTask)){
						installApk(currentTask);
					}else {
						beginDownload(currentTask, cancellable);
					}
				}
			}
		};
		// Stops the download, and for a type 5 task that is still not cancellable it finishes the
		// Activity and kills the process.
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				downloader.stopDownload(currentTask);
				if(currentTask != null && currentTask.type == 5 && !cancellable) {
					if(context != null && context instanceof Activity) {
						((Activity)context).finish();
					}
					android.os.Process.killProcess(android.os.Process.myPid());
				}
				currentTask = null;
				cancellable = true;
			}
		};
		builder.setPositiveButton(ControllerDevice.getString(context, 8), updateListener);
		builder.setNegativeButton(android.R.string.cancel, cancelListener);
		this.messageDialog = builder.create();
		if(isOverlay) {
			messageDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		this.messageDialog.show();
	}

	/**
	 * Returns false unless the dialog is showing for a current task whose apk token matches and
	 * taskType is 3. States 101 and 102 set a message chosen by task type, and 102 also moves the
	 * bar to percent. State 103 hands the file to installApk, and -2 or -3 close the dialog and
	 * toast string 1. Other states change nothing but still return true.
	 */
	public final boolean onStatusUpdate(DownloadTask task) {
      if ((this.progressDialog == null) || (!this.progressDialog.isShowing()) || (this.currentTask == null)) {
        return false;
      }
      if ((!TextUtils.equals(this.currentTask.getApkToken(), task.token)) || (task.taskType != 3)) {
        return false;
      }
      if (task.state == 101) {
        if ((this.currentTask.type != 5) && (this.currentTask.type != 4))
        {
          this.progressDialog.setMessage(ControllerDevice.getString(this.context, 3));
        } else
        {
          this.progressDialog.setMessage(ControllerDevice.getString(this.context, 4));
        }
      }
      else if (task.state == 102) {
        if ((this.currentTask.type != 5) && (this.currentTask.type != 4))
        {
          this.progressDialog.setMessage(ControllerDevice.getString(this.context, 3));
        } else
        {
          this.progressDialog.setMessage(ControllerDevice.getString(this.context, 4));
        }
        this.progressDialog.setProgress(task.percent);
      } else if (task.state == 103) {
        this.progressDialog.dismiss();
        this.currentTask.apkPath = task.filePath;
        // currentTask is cleared first, so if installApk rejects the file, its beginDownload call
        // takes done as the new task.
        PushData done = this.currentTask;
        this.currentTask = null;
        installApk(done);
      } else if ((task.state == -2) || (task.state == -3))
      {
        this.progressDialog.dismiss();
        this.currentTask = null;
        Toast.makeText(this.context, ControllerDevice.getString(this.context, 1), Toast.LENGTH_LONG).show();
      }
      return true;
    }

	/**
	 * A dialog reference is cleared only if that dialog was showing.
	 */
	public final void release() {
		if (pushReceiver != null) {
			context.unregisterReceiver(pushReceiver);
			pushReceiver = null;
		}
		if (packageReceiver != null) {
			context.unregisterReceiver(packageReceiver);
			packageReceiver = null;
		}
		if (messageDialog != null && messageDialog.isShowing()) {
			messageDialog.dismiss();
			messageDialog = null;
		}
		if (confirmDialog != null && confirmDialog.isShowing()) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	 /**
	  * When apkPath is missing or shorter than 3 characters, it defaults to dirPath + id + ".apk";
	  * for example "/d/" and "7" give "/d/7.apk". A missing or unverified file is deleted and
	  * downloaded again as a non-cancellable task. On success the installer intent is started and
	  * stat code 9 is recorded.
	  */
	 public final void installApk(PushData data)
	  {
	    if ((data == null) || (this.controller == null)) {
	      Log.e("UpdateManager", "WHY PUSH DATA IS NULL BEFORE INSTALLATION");
	      return;
	    }
	    if (this.context == null) {
	      Log.e("UpdateManager", "WHY CONTEXT IS NULL?");
	      return;
	    }
	    GlobalLog.v("PREPARE TO INSTALL APK: " + data.apkPath);
	    PkgUnit unit = this.controller.getPkgUnit(data.packageName);
	    if (unit == null)
	    {
	      Log.e("MSG", "pkg unit is null");
	      return;
	    }
	    if ((data.apkPath == null) || (data.apkPath.length() < 3)) {
	      File target = new File(unit.dirPath + data.id + ".apk");
	      data.apkPath = target.getAbsolutePath();
	    }
	    File file = new File(data.apkPath);
	    if ((!file.exists()) || (!PkgUnit.verify(data, file))) {
	      GlobalLog.e("APK FILE PATH INVALID: " + data.apkPath);
	      file.delete();
	      beginDownload(data, false);
	      return;
	    }
	    GlobalLog.e("PREPARE INTSLL APK: " + file.getAbsolutePath());
	    DownloadTask.removeFile(file.getParentFile());
	    DownloadTask.removeFile(file);
	    this.installingTask = data;
	    Uri uri = Uri.fromFile(file);
	    Intent intent = new Intent("android.intent.action.VIEW");
	    intent.setDataAndType(uri, "application/vnd.android.package-archive");
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    safeStartActivity(context, intent);
	    if (this.controller != null) {
	      this.controller.addStatItem(data.id, 9);
	    }
	  }

	/**
	 * On each package added or removed, drops the controller's check unit for that package name.
	 */
	class PackageChangeReceiver extends BroadcastReceiver {
		private UpdateManager owner;

		PackageChangeReceiver() {
			this.owner = UpdateManager.this;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (owner.context == null || owner.controller == null)
				return;
			if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")
					|| intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
				String pkg = intent.getDataString();
				// A data string like "package:com.example" keeps the part after the last colon,
				// and names shorter than 3 characters are ignored.
				String[] packages = pkg.split("\\:");
				if (packages.length > 0)
					pkg = packages[packages.length - 1];
				if (pkg == null || pkg.length() < 3)
					return;
				if (owner.controller != null)
					owner.controller.removeCheckUnit(pkg);
			}
		}
	}

	/**
	 * Accepts only broadcasts whose "package" extra equals this app's package and that carry a
	 * "data" bundle. It needs a package unit and non-negative version and install checks before
	 * acting on the type.
	 */
	class PushReceiver extends BroadcastReceiver {
		private UpdateManager owner;

		PushReceiver()
		{
			this.owner = UpdateManager.this;
		}

		// Logs the call before starting the activity; a null intent is ignored.
		public static void safeStartActivity(Context context, Intent intent) {
			Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
			if (intent == null) {
				return;
			}
			context.startActivity(intent);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.brisato.push.notification")) {
				Bundle bundle = intent.getBundleExtra("data");
				String pkg = intent.getStringExtra("package");
				String gamePkg = intent.getStringExtra("game_package");
				GlobalLog.i("REQ START MSG: " + pkg
						+ " REV PKG: " + owner.context.getPackageName());
				if (pkg == null) {
					return;
				}
				if (!TextUtils.equals(pkg, owner.context.getPackageName())) {
					Log.w("UpdateManager", "NOT SELF SERVICE MSG: " + pkg);
					return;
				}
				if (bundle == null) {
					return;
				}
				PushData data = new PushData(bundle);
				Log.e("UpdateManager", "start push data: " + data);
				PkgUnit unit = owner.controller.getPkgUnit(data.packageName);
				if (unit == null)
				{
					Log.e("MSG", "pkg unit is null");
					return;
				}
				if (owner.controller.checkUpdateVersion(data, gamePkg) < 0) {
					return;
				}
				if (owner.controller.checkInstallState(data, gamePkg) < 0) {
					return;
				}
				// Type 1 marks the push processed even when no URL longer than 5 characters was
				// opened.
				if (data.type == 1) {
					if (data.url != null && data.url.length() > 5) {
						Uri uri = Uri.parse(data.url);
						Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
						viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						viewIntent.putExtra("package", gamePkg);
						safeStartActivity(owner.context, viewIntent);
						if (owner.controller != null) {
							owner.controller.addStatItem(data.id, 3);
						}
					}
					if (owner.controller != null) {
						owner.controller.onPushProcessed(data.id, false);
					}
				} else if ((data.type == 5)
						|| (data.type == 4)
						|| (data.type == 3)
						|| (data.type == 2)) {

					// Types 2 to 5 download as cancellable; only types 2 and 3 are marked
					// processed here.
					if(unit.isInstalled(data)){
                      GlobalLog.e("prepare install apk");
                      owner.installApk(data);
                    }else {
                      GlobalLog.e("prepare download apk");
                      owner.beginDownload(data, true);
					}

              if ((data.type != 5) && (data.type != 4))
              {
							owner.controller.onPushProcessed(data.id, false);
						}
				}
			}
		}
	}
}
