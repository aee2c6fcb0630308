package com.norbelix.mobile.lbs.location;

/**
 * Listener of LocationManager: fixes, speed, provider status and errors.
 */
public interface LocationListener {
	void onLocation(QHLocation location);

	void onSpeed(float speed);

	void onStatusInt(String status, int desc);

	void onStatusFlag(String provider, boolean enabledOrAvailable);

	void onCode(int code);

	void onError(int code);
}
