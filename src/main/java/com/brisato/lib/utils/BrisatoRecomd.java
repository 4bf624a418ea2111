/*
 * Finds the service in a given package that answers an intent action and builds an explicit intent
 * for it. initConfigService uses this to start the app's own service for a fixed action.
 * getBrisatoRecomdService returns a new PushManager as a BrisatoRecomdService.
 */
package com.brisato.lib.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.List;

public class BrisatoRecomd {

	public static Intent getIntentServiceByName(Context context, String action, String pkgName) {
		PackageManager packageManager = context.getPackageManager();
		final List<ResolveInfo> infos = packageManager.queryIntentServices(new Intent(action), 0);
		// A null query result is treated like no match, so the method falls through and returns
		// null.
		if (infos != null) {
			for (ResolveInfo info : infos) {
				if (TextUtils.equals(info.serviceInfo.packageName, pkgName)) {
					// The intent's action is the package name, not the queried action; the
					// explicit component alone picks which service runs.
					Intent i = new Intent(pkgName);
					i.setComponent(new ComponentName(pkgName, info.serviceInfo.name));
					return i;
				}
			}
		}
		return null;
	}

	public static BrisatoRecomdService getBrisatoRecomdService(Context context) {
		return new PushManager(context);
	}

	public static void initConfigService(Context context) {
		String action = "com.brisato.controller.service";
		Intent intent = getIntentServiceByName(context, action, context.getPackageName());
		if (intent != null) {
			context.startService(intent);
		}
	}
}
