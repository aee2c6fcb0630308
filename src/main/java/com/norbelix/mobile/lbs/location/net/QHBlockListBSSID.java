package com.norbelix.mobile.lbs.location.net;

import android.net.wifi.ScanResult;

/**
 * Access points whose place can't be trusted, by BSSID: empty or broadcast addresses and locally
 * administered ones, which phones and cars use for their hotspots.
 */
public class QHBlockListBSSID {
	/**
	 * "00:1A:2B:3C:4D:5E" becomes "001a2b3c4d5e"; null stays null.
	 */
	public static String canonicalizeBSSID(String bssid) {
		return bssid == null ? null : bssid.replace(":", "").toLowerCase();
	}

	public static boolean contains(ScanResult result) {
		String id = canonicalizeBSSID(result.BSSID);
		if (id == null || id.length() != 12 || id.equals("000000000000") || id.equals("ffffffffffff")) {
			return true;
		}
		try {
			return (Integer.parseInt(id.substring(0, 2), 16) & 0x02) != 0;
		} catch (NumberFormatException e) {
			return true;
		}
	}
}
