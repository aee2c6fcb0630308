package com.norbelix.mobile.lbs.location.net;

import com.norbelix.mobile.lbs.location.QHLocation;

/**
 * Receiver of QHHotspotManager's network fixes; the manager keeps its span and flags in it.
 */
public abstract class InnNetworkLocationListener {
	long spanScan;
	boolean enableOfflineLocation;
	boolean isNeedAddress;
	/**
	 * Elapsed realtime of the last fix sent to this listener.
	 */
	long lastTime;

	public abstract void onNetworkLocationChanged(QHLocation loc);

	public abstract void onError(int errorCode);
}
