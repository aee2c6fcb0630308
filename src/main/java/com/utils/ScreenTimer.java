package com.utils;

import android.content.Context;

/**
 * Keeps the screen on while reading, for a while or until released.
 */
public class ScreenTimer extends PowerLockManager {

    public ScreenTimer(Context context, String tag) {
        super(context, tag);
    }

    public void keepScreenOn(long timeoutMs) {
        acquireLock(timeoutMs);
    }

    public void keepScreenOn() {
        acquireLock();
    }

    public void release() {
        releaseLock();
    }
}
