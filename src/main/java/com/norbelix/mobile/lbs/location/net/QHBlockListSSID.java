package com.norbelix.mobile.lbs.location.net;

import android.net.wifi.ScanResult;

/**
 * Access points whose place can't be trusted, by name: phone hotspots and networks whose owners
 * opted out of location use with "_nomap".
 */
public class QHBlockListSSID {
	private static final String[] MOBILE_NAMES = { "androidap", "iphone", "mobile hotspot" };

	public static boolean contains(ScanResult result) {
		String ssid = result.SSID == null ? "" : result.SSID.toLowerCase();
		if (ssid.endsWith("_nomap")) {
			return true;
		}
		for (String name : MOBILE_NAMES) {
			if (ssid.contains(name)) {
				return true;
			}
		}
		return false;
	}
}
