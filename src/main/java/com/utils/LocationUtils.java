/*
 * Reads the device's last known position, trying the network provider first and falling back to
 * GPS, and returns it as scaled integer coordinates. It can also report whether either provider is
 * on and open the system location settings screen. Every lookup of the LocationManager goes
 * through the application-wide context from ReaderApplication.
 */
package com.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.zalratec.ReaderApplication;

public class LocationUtils {

	/**
	 * getLocation fills x with latitude and y with longitude, each multiplied by 100000 and
	 * truncated.
	 */
	public static class ILocation {
		int x;
		int y;

		public ILocation(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}
	}

	/**
	 * Blocks the calling thread while polling and returns null when neither provider is enabled or
	 * no fix appears.
	 */
	public static ILocation getLocation() {
		ILocation ret = null;
		LocationManager locationManager = (LocationManager) ReaderApplication.getGlobalContext().getSystemService(
				Context.LOCATION_SERVICE);
		String provider = LocationManager.NETWORK_PROVIDER;

		if (!locationManager.isProviderEnabled(provider)) {
			provider = LocationManager.GPS_PROVIDER;
			if (!locationManager.isProviderEnabled(provider)) {
				return ret;
			}
		}

		// A null fix counts as a retry, so up to 101 reads are made with 100 sleeps of 100 ms
		// between them (about 10 s) before giving up.
		int maxRetryTime = 100;
		int curRetryTime = 0;
		Location location = null;
		while (true) {
			location = locationManager.getLastKnownLocation(provider);
			if (null == location && ++curRetryTime > maxRetryTime) {
				break;
			}
			if (null == location) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (null != location) {
				// Truncation keeps five decimal places, e.g. latitude 39.123456 becomes 3912345.
				ret = new ILocation((int) (location.getLatitude() * 100000), (int) (location.getLongitude() * 100000));
				break;
			}
		}
		return ret;

	}

	public static void turnGPSOn(Activity cur) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// Request code 0 goes back to cur's onActivityResult when the settings screen closes.
		cur.startActivityForResult(intent, 0);
	}

	public static boolean isLocationEnable() {
		LocationManager locationManager = (LocationManager) ReaderApplication.getGlobalContext().getSystemService(
				Context.LOCATION_SERVICE);
		boolean enableNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean enableGpswork = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		return enableNetwork || enableGpswork;
	}
}
