package com.norbelix.mobile.lbs.location;

import android.content.Context;
import android.os.Handler;

import com.norbelix.mobile.lbs.location.net.InnNetworkLocationListener;
import com.norbelix.mobile.lbs.location.net.NetLocationClient;

/**
 * Runs one LocationManager listener's requests on the manager's thread: asks the net client for
 * fixes, passes fixes and errors on, and reports an error when a request brings no answer in time.
 */
class ErrorHandler {
	/**
	 * Longer than one server request may take (10 s) after the 500 ms scan delay.
	 */
	private static final int ANSWER_TIMEOUT = 15 * 1000;

	private final QHLocationClientOption option;
	private final LocationListener listener;
	private final NetLocationClient netClient;
	private final LocationManager manager;
	private final Handler handler = new Handler();

	ErrorHandler(Context context, QHLocationClientOption option, LocationListener listener,
			NetLocationClient netClient, LocationManager manager) {
		this.option = option;
		this.listener = listener;
		this.netClient = netClient;
		this.manager = manager;
	}

	void requestLocation() {
		netClient.removeLocationUpdates(netListener);
		netClient.requestLocationUpdates(option, netListener);
		handler.removeCallbacks(noAnswer);
		handler.postDelayed(noAnswer, ANSWER_TIMEOUT);
	}

	/**
	 * The listener's callback failed, e.g. its process is gone, so its updates are removed.
	 */
	void onError() {
		manager.removeLocationUpdates(listener);
	}

	void release() {
		handler.removeCallbacks(noAnswer);
		netClient.removeLocationUpdates(netListener);
	}

	private final InnNetworkLocationListener netListener = new InnNetworkLocationListener() {
		@Override
		public void onNetworkLocationChanged(QHLocation loc) {
			handler.removeCallbacks(noAnswer);
			// Without a span one fix answers the request.
			if (!option.isIntervalMode()) {
				netClient.removeLocationUpdates(this);
			}
			listener.onLocation(new QHLocation(loc));
		}

		@Override
		public void onError(int errorCode) {
			handler.removeCallbacks(noAnswer);
			if (!option.isIntervalMode()) {
				netClient.removeLocationUpdates(this);
			}
			listener.onError(errorCode);
		}
	};

	/**
	 * No usable cell or access point, or no answer: reported like a request with no response, code 0.
	 */
	private final Runnable noAnswer = new Runnable() {
		@Override
		public void run() {
			netListener.onError(0);
		}
	};
}
