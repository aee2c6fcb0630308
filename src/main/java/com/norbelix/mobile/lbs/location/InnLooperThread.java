package com.norbelix.mobile.lbs.location;

import android.os.Handler;
import android.os.Looper;

/**
 * Thread with its own looper for InnLocationManager; hander is set once the loop runs. Also
 * holds the WGS84 to GCJ02 projection of GPS fixes.
 */
final class InnLooperThread extends Thread {
	volatile Handler hander;

	@Override
	public void run() {
		Looper.prepare();
		hander = new Handler();
		Looper.loop();
	}

	void quit() {
		if (hander != null) {
			hander.getLooper().quit();
		}
	}

	/**
	 * Projects p[0], p[1] (WGS84 longitude, latitude) into p[2], p[3] (GCJ02). Returns false,
	 * leaving p[2], p[3] alone, outside China where no projection applies.
	 */
	static boolean nativeProjectWgs84ToGcj02(double[] p) {
		double lng = p[0];
		double lat = p[1];
		if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
			return false;
		}
		double x = lng - 105.0;
		double y = lat - 35.0;
		double pi = Math.PI;
		double common = (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
				+ common + (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0
				+ (160.0 * Math.sin(y / 12.0 * pi) + 320.0 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
		double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
				+ common + (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0
				+ (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
		// Krasovsky 1940 ellipsoid.
		double a = 6378245.0;
		double ee = 0.00669342162296594323;
		double radLat = lat / 180.0 * pi;
		double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
		double sqrtMagic = Math.sqrt(magic);
		p[3] = lat + dLat * 180.0 / ((a * (1 - ee)) / (magic * sqrtMagic) * pi);
		p[2] = lng + dLng * 180.0 / (a / sqrtMagic * Math.cos(radLat) * pi);
		return true;
	}
}
