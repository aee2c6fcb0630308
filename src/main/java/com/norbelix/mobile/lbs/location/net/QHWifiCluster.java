/*
 * Adapts Wi-Fi ScanResult objects to the cluster: the key is the BSSID, the hotspot is a
 * QHWifiHotspot and the RSSI is the scan level. Any other object yields null, or -1 for the RSSI.
 */
package com.norbelix.mobile.lbs.location.net;

import android.net.wifi.ScanResult;

public class QHWifiCluster extends QHCluster
{
	public String getHotspotKey( Object connected )
	{
		String bssid = null;
		if ( connected instanceof ScanResult )
		{
			ScanResult wifi = (ScanResult) connected;
			bssid = wifi.BSSID;
		}
		return bssid;
	}

	public QHHotspot makeHotspot( Object connected, long timestamp, String key, int accuracy )
	{
		QHHotspot hotspot = null;
		if ( connected instanceof ScanResult )
		{
			ScanResult wifi = (ScanResult) connected;
			hotspot = new QHWifiHotspot( wifi, key, timestamp, accuracy );
		}
		return hotspot;
	}

	public int getRssi( Object connected, Object previous )
	{
		int rssi = -1;
		if ( connected instanceof ScanResult )
		{
			ScanResult wifi = (ScanResult) connected;
			rssi = wifi.level;
		}
		return rssi;
	}
}
