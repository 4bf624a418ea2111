/*
 * Maps numeric request types to server endpoint URLs. Push-related types join the main or push
 * host with the app name. Types 7, 10 and 11 go through buildControllerUrl, which adds the "Api/"
 * prefix to a separate host.
 */
package com.brisato.lib.utils;

public final class ServerUrls {
	private static String mainUrl = "http://www.server-one.example:8080/";

	private static String pushUrl = "http://push.server-one.example:8080/";

	private static String testUrl = "http://test.server-two.example:8080/";

	private static String appName = "PushService";

	private static String currentUrl = "http://www.server-two.example:8080/";

	private static String ipUrl = "http://203.0.113.10:80/";

	private static String pathPrefix = "Api/";

	public final String buildUrl(int type) {
		// The host fields are static and are never restored. Once test mode is seen, the test host
		// stays in use for later calls in the process, even if testMode turns off.
		if (AppConfig.getInstance().testMode) {
			mainUrl = testUrl;
			pushUrl = testUrl;
		}
		switch (type) {
		case 0:
			return mainUrl + appName + "/checkpushmessage";
		case 1:
			return pushUrl + appName + "/getpushmessage";
		case 2:
			return pushUrl + appName + "/getpushimg";
		case 3:
			// Type 3 yields an empty string, while unknown types yield null.
			return "";
		case 4:
			return pushUrl + appName + "/getpushbigimg";
		case 5:
			return pushUrl + appName + "/getCountId";
		case 6:
			return pushUrl + appName + "/addOperationRecord";
		case 7:
		case 10:
		case 11:
			return buildControllerUrl(type);
		case 8:
			return pushUrl + appName + "/checkIsOpen";
		case 9:
			return pushUrl + appName + "/findPlatformApkURL";
		default:
			return null;
		}
	}

	public static String buildControllerUrl(int type) {
		// Like buildUrl, this permanently overwrites the static host once test mode is on.
		if (AppConfig.getInstance().testMode)
			currentUrl = ipUrl;
		switch (type) {
		case 7:
			return currentUrl + pathPrefix + "game/TouchSimulateCheckAction";
		case 10:
			return currentUrl + pathPrefix + "app/loadControllerKeyMap";
		case 11:
			return currentUrl + pathPrefix + "app/CheckControllerKeyMapUpdateTimeAction";
		default:
			return null;
		}
	}
}
