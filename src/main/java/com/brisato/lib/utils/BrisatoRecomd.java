package com.brisato.lib.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.List;

public class BrisatoRecomd {

	public static Intent getIntentServiceByName(Context activity, String action, String pkgName) {
		PackageManager packageManager = activity.getPackageManager();
		final List<ResolveInfo> queryIntentServices = packageManager.queryIntentServices(new Intent(action), 0);
		if (queryIntentServices != null) {
			for (ResolveInfo info : queryIntentServices) {
				if (TextUtils.equals(info.serviceInfo.packageName, pkgName)) {
					Intent i = new Intent(pkgName);
					i.setComponent(new ComponentName(pkgName, info.serviceInfo.name));
					return i;
				}
			}
		}
		return null;
	}

	public static BrisatoRecomdService getBrisatoRecomdService(Context activity) {
		return new PushManager(activity);
	}

	public static void initConfigService(Context activity) {
		String action = "com.brisato.controller.service";
		Intent intent = getIntentServiceByName(activity, action, activity.getPackageName());
		if (intent != null) {
			activity.startService(intent);
		}
	}
}
