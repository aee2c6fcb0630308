package com.norbelix.mobile.lbs.location.net;

import android.content.Context;

import com.norbelix.mobile.lbs.location.QHLocationClientOption;

/**
 * LocationManager's network locator: its hotspot manager scans cells and access points, posts
 * them to the location server and hands the fix parsed from the answer to the listeners.
 */
public class NetLocationClient {
	private static final String LOCATION_URL = "http://restapi.map.example/api/position?";
	private final QHHotspotManager hotspotManager;

	/**
	 * Must be built on a thread with a looper; fixes arrive on that thread.
	 */
	public NetLocationClient(Context context) {
		hotspotManager = new QHHotspotManager(context, LOCATION_URL);
	}

	public void requestLocationUpdates(QHLocationClientOption option, InnNetworkLocationListener listener) {
		hotspotManager.requestLocationUpdates(option.getScanSpan(), listener, option);
	}

	public void removeLocationUpdates(InnNetworkLocationListener listener) {
		hotspotManager.removeLocationUpdates(listener);
	}

	/**
	 * Scanning and requests pause while disabled, e.g. with the screen off.
	 */
	public void setNetworkState(boolean enabled) {
		hotspotManager.enable(enabled);
	}

	/**
	 * Sends the application's key and version with every request; a custom server URL, if given,
	 * replaces the default one.
	 */
	public void reportEvent(String key, String version, String customUrl) {
		hotspotManager.setUserInfo(key, version, customUrl);
	}

	public void release() {
		hotspotManager.close();
	}
}
