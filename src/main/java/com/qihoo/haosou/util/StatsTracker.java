package com.qihoo.haosou.util;

import android.os.SystemClock;

import com.qihoo.haosou._public.funccount.UrlCount;

/** Counts how long a screen was used, in whole minutes, when stopped. */
public class StatsTracker {
    private final long start = SystemClock.elapsedRealtime();

    public void stop() {
        UrlCount.functionCount("msearch_use_minutes_" + (SystemClock.elapsedRealtime() - start) / 60000);
    }
}
