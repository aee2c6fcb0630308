package com.norbelix.mobile.lbs.location;

/**
 * Listener of a QHLocationClient; its calls run on the thread that built the client.
 */
public interface IQHLocationListener {
	void onReceiveLocation(QHLocation location);

	void onReceiveCompass(float direction);

	void onProviderServiceChanged(String provider, boolean enable);

	void onProviderStatusChanged(String provider, int status);

	void onGpsSatelliteStatusChanged(int satellites);

	void onLocationError(int errorCode);
}
