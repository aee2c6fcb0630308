package com.norbelix.mobile.lbs.location.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.norbelix.mobile.lbs.util.QHUtil;

import java.util.List;

/**
 * Tracks the access points of Wi-Fi scans in a QHWifiCluster and marks the one the phone is
 * connected to. QHHotspotManager starts scans and reads their results through updateResult.
 */
public class QHWifiMonitor extends QHMonitor {
	private WifiManager mWifiManager;
	private ConnectivityManager mConnectivityManager;
	private QHHotspot mConnectedWifi;

	public QHWifiMonitor(Context context, String identity) {
		mContext = context;
		mWifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		mHotspotCluster = new QHWifiCluster();
		if (QHUtil.sDebug) {
			mHotspotCluster.setClusterTag("wifi_" + identity);
		}
	}

	@Override
	public boolean isValid() {
		return mWifiManager != null && mWifiManager.isWifiEnabled();
	}

	public void start() {
		if (!mRunning) {
			mRunning = true;
			scan();
		}
	}

	public void stop() {
		mRunning = false;
	}

	public void scan() {
		if (mRunning && isValid()) {
			mWifiManager.startScan();
		}
	}

	/**
	 * Takes the latest scan into the cluster; entries not seen for 20 s drop out.
	 */
	public void updateResult() {
		if (!mRunning || !isValid()) {
			return;
		}
		List<ScanResult> results = mWifiManager.getScanResults();
		if (results == null) {
			return;
		}
		long currStamp = SystemClock.elapsedRealtime();
		WifiInfo info = mWifiManager.getConnectionInfo();
		String connectedBssid = info != null ? info.getBSSID() : null;
		QHHotspot connected = null;
		for (ScanResult result : results) {
			QHHotspot hotspot = mHotspotCluster.update(result, currStamp, null);
			if (hotspot != null && result.BSSID != null && result.BSSID.equalsIgnoreCase(connectedBssid)) {
				connected = hotspot;
			}
		}
		// The connected access point goes to the server on its own, out of the selected list.
		if (mConnectedWifi != null && mConnectedWifi != connected) {
			mConnectedWifi.setConnected(false);
		}
		if (connected != null) {
			connected.setConnected(true);
		}
		mConnectedWifi = connected;
		mHotspotCluster.updateCount(currStamp);
	}

	public boolean isWiFiActive() {
		NetworkInfo wifi = mConnectivityManager != null
				? mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
		return wifi != null && wifi.isConnected();
	}

	@Override
	public String getConnectedHotspotInfo() {
		return mConnectedWifi != null ? mConnectedWifi.getLocationInfo() : null;
	}

	@Override
	public String getConnectedHotspotId() {
		return mConnectedWifi != null ? mConnectedWifi.getId() : null;
	}
}
