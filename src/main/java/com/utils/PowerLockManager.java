/*
 * Wraps one screen-bright wake lock created with the caller's tag; because it is not reference
 * counted, one release undoes any number of acquires.
 */
package com.utils;

import android.content.Context;
import android.os.PowerManager;

public class PowerLockManager {

	private PowerManager pManager;
	private PowerManager.WakeLock mWakeLock;

	public PowerLockManager(Context context,String tag) {
		pManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, tag);
		mWakeLock.setReferenceCounted(false);
	}

	public void acquireLock() {
		mWakeLock.acquire();
	}
	
	/**
	 * The lock is released on its own after timeout milliseconds.
	 */
	public void acquireLock(long timeout) {
		mWakeLock.acquire(timeout);
	}

	public void releaseLock() {
		while (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}
}
