/*
 * Exposes the location held in LocationStore to pages as strings. Each getter blocks the calling
 * thread in WaitForData until LOCATION_INFO is set or 16 seconds pass, then returns the value or
 * an empty string. Only getLongitude first posts a LocationRequestEvent. One shared instance is
 * reached through GetInstace.
 */
package com.qihoo.haosou.jsInterface;

import android.webkit.JavascriptInterface;

import com.qihoo.haosou._public.events.LocationRequestEvent;
import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.config.AppConfig;
import com.qihoo.haosou.config.LocationStore;
import com.qihoo.haosou.msearchpublic.util.Logger;

public class Position extends JsInterface {
	private Position() {
	}

	private static Position gInstance = new Position();

	public static Position GetInstace() {
		return gInstance;
	}

	public static boolean IsLocationValid() {
		return LocationStore.LOCATION_INFO != null;
	}

	public void WaitForData() {
		// Polls once a second. i counts completed sleeps and the loop breaks when it reaches 16,
		// so the wait lasts at most 16 seconds; it ends at once on interrupt, and never starts if
		// a location already exists.
		int i = 0;
		while (LocationStore.LOCATION_INFO == null) {
			try {
				Thread.sleep(1000);
				++i;
				if (i > 15)
					break;
			} catch (InterruptedException e) {
				Logger.printException(e);
				break;
			}
		}
	}

	private void updata() {
		QEventBus.getEventBus().post(new LocationRequestEvent(true, true));
	}

	@JavascriptInterface
	public String getLatitude() {
		WaitForData();
		// Rechecked after waiting, because the wait can time out with no location.
		if (LocationStore.LOCATION_INFO == null)
			return "";
		return String.valueOf(LocationStore.LOCATION_INFO.getLatitude());
	}

	@JavascriptInterface
	public String getLongitude() {
		// 更新位置信息
		updata();

		WaitForData();
		if (LocationStore.LOCATION_INFO == null)
			return "";
		return String.valueOf(LocationStore.LOCATION_INFO.getLongitude());
	}

	@JavascriptInterface
	public String getAccuracy() {
		WaitForData();
		if (LocationStore.LOCATION_INFO == null)
			return "";
		return String.valueOf(LocationStore.LOCATION_INFO.getAccuracy());
	}

	@JavascriptInterface
	public String getAltitude() {
		WaitForData();
		if (LocationStore.LOCATION_INFO == null)
			return "";
		return String.valueOf(LocationStore.LOCATION_INFO.getAltitude());
	}

	@Override
	public boolean canInject() {
		return AppConfig.isLocationEnabled();
	}
}
