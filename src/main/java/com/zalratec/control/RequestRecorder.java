package com.zalratec.control;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts, per host, the site page requests that succeeded and failed in this run; HostQualityManager rates hosts by them.
 */
public class RequestRecorder {
    private static RequestRecorder sInstance = null;
    // host -> {succeeded, failed, total cost in ms}
    private final Map<String, long[]> records = new HashMap<String, long[]>();

    public static synchronized RequestRecorder getInstance() {
        if (sInstance == null) {
            sInstance = new RequestRecorder();
        }
        return sInstance;
    }

    public synchronized void record(String url, long costMs, boolean success) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return;
        }
        long[] counts = records.get(host);
        if (counts == null) {
            counts = new long[3];
            records.put(host, counts);
        }
        counts[success ? 0 : 1]++;
        counts[2] += costMs;
    }

    /**
     * @return {succeeded, failed, total cost in ms} for the host, or null when it was never requested
     */
    public synchronized long[] getRecord(String host) {
        long[] counts = records.get(host);
        return counts == null ? null : counts.clone();
    }
}
