/*
 * Handles the stop button of the confirmation shown when back is pressed during a download. It
 * closes both dialogs, stops the manager's current download and records stat code 8, and finishes
 * the hosting Activity. It kills the process for a type 5 task that is not cancellable, then
 * resets the manager's shared task state.
 */
package com.brisato.lib.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

final class CancelDownloadListener implements DialogInterface.OnClickListener
{
	private UpdateManager owner;

	CancelDownloadListener(UpdateManager manager)
	{
		this.owner = manager;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		ProgressDialog progress = this.owner.progressDialog;
		if (progress != null)
		{
			progress.dismiss();
			this.owner.progressDialog = null;
		}
		if (this.owner.currentTask != null)
		{
			this.owner.downloader.stopDownload(this.owner.currentTask);
			if (this.owner.controller != null) {
				this.owner.controller.addStatItem(this.owner.currentTask.id, 8);
			}
		}
		Context context = this.owner.context;
		if ((context != null) && ((context instanceof Activity))) {
			((Activity)context).finish();
		}
		// The kill follows the finish request, so the reset below only takes effect when the
		// process survives.
		if ((this.owner.currentTask != null) && (this.owner.currentTask.type == 5) && (!this.owner.cancellable)) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		this.owner.currentTask = null;
		this.owner.cancellable = true;
	}
}
