/*
 * Closes the dialog and nothing else; the manager argument is not stored, so any download keeps
 * running.
 */
package com.brisato.lib.utils;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener
{
	DismissListener(UpdateManager manager)
	{
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
