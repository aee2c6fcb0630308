/*
 * Wi-Fi hotspot built from a ScanResult, marked ignored when either block list matches it, and
 * described by its id plus a two-digit signal.
 */
package com.norbelix.mobile.lbs.location.net;

import android.net.wifi.ScanResult;

public class QHWifiHotspot extends QHHotspot
{
	public QHWifiHotspot( ScanResult connected, String connectedKey, long timestamp, int rssi )
	{
		super( QHBlockListBSSID.canonicalizeBSSID( connectedKey ), connectedKey, timestamp, rssi );
		this.mHotspot = connected;
		this.mIgnore = QHBlockListBSSID.contains( connected );
		if( !this.mIgnore )
			this.mIgnore = QHBlockListSSID.contains( connected );
		this.mName = connected.SSID;
	}

	/**
	 * Signals below 1 give 00, 1 to 9 are zero-padded (5 gives 05), and 100 or more is capped at
	 * 99.
	 */
	public String getLocationInfo()
	{
		int signal = getRssi();
		if ( signal < 1 )
			return ( this.mId + "00" );
		if ( signal < 10 )
			return ( this.mId + "0" + signal );
		else if ( signal >= 100 )
			signal = 99;
		return ( this.mId + signal );
	}
}
