package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the update service's agent (the service is not rebuilt). It holds no newer build,
 * so update() answers "no update" (status 1), on the main thread after update() has returned, to
 * the listener set by then.
 */
public class UmengUpdateAgent {
	private static final String TAG = "UmengUpdateAgent";
	private static final int STATUS_NO_UPDATE = 1;

	private static boolean updateOnlyWifi = true;
	private static boolean updateAutoPopup = true;
	private static UmengUpdateListener updateListener;
	private static UmengDownloadListener downloadListener;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		updateOnlyWifi = onlyWifi;
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
		updateAutoPopup = autoPopup;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	public static void setDownloadListener(UmengDownloadListener listener) {
		downloadListener = listener;
	}

	public static void update(Context context) {
		Log.d(TAG, "update onlyWifi=" + updateOnlyWifi + " autoPopup=" + updateAutoPopup);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (updateListener != null) {
					updateListener.onUpdateReturned(STATUS_NO_UPDATE, null);
				}
			}
		});
	}

	// No newer build exists, so there is nothing to show or download.
	public static void showUpdateDialog(Context context, UpdateResponse response) {
		Log.d(TAG, "showUpdateDialog: no update to show, download listener "
				+ (downloadListener == null ? "unset" : "set"));
	}
}
