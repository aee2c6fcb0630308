/*
 * Reports on the active network through one helper that returns null unless the
 * ConnectivityManager's active network is connected. Callers turn that null into -1 for the type
 * or into a fixed Chinese "network unavailable" message for the name.
 */
package com.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalratec.ReaderApplication;

public class NetUtils {
	public static boolean isNetworkAvailable() {
		return -1 != getNetworkType();
	}

	/**
	 * The -1 sentinel is what isNetworkAvailable tests for, and it never equals TYPE_WIFI, so
	 * isWifiEnable is false when offline.
	 */
	public static int getNetworkType() {
		NetworkInfo netInfo = getAvaliableNetwork();
		return null == netInfo ? -1 : netInfo.getType();
	}

	public static String getNetworkTypeName() {
		NetworkInfo netInfo = getAvaliableNetwork();
		return null == netInfo ? "当前网络不可用" : netInfo.getTypeName();
	}

	private static NetworkInfo getAvaliableNetwork() {
		ConnectivityManager selectanetwork = (ConnectivityManager) ReaderApplication.getGlobalContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (selectanetwork == null) {
			return null;
		}
		NetworkInfo netInfo = selectanetwork.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return netInfo;
		}
		return null;
	}

	public static boolean isWifiEnable() {
		return getNetworkType() == ConnectivityManager.TYPE_WIFI;
	}
}
