/*
 * Rates a host by the share of succeeded requests in RequestRecorder's counts: 0.8 and up is nice,
 * 0.5 and up medium, lower bad, and no requests unknown.
 */
package com.zalratec.control;

import android.net.Uri;

/**
 * Rates a book site by the share of its page requests that succeeded (RequestRecorder).
 */
public class HostQualityManager {
    public enum HostQuality {
        HOST_QUALITY_UNKOWN, HOST_QUALITY_NICE, HOST_QUALITY_MEDIUM, HOST_QUALITY_BAD
    }

    private static HostQualityManager sInstance = null;

    public static synchronized HostQualityManager getInstance() {
        if (sInstance == null) {
            sInstance = new HostQualityManager();
        }
        return sInstance;
    }

    public HostQuality getQualityByHost(String host) {
        long[] record = host == null ? null : RequestRecorder.getInstance().getRecord(host);
        // A null host or a host with no requests is unknown, which also avoids dividing by zero.
        if (record == null || record[0] + record[1] == 0) {
            return HostQuality.HOST_QUALITY_UNKOWN;
        }
        // For example, 7 succeeded and 3 failed give 0.7, which is medium.
        double rate = (double) record[0] / (record[0] + record[1]);
        if (rate >= 0.8) {
            return HostQuality.HOST_QUALITY_NICE;
        } else if (rate >= 0.5) {
            return HostQuality.HOST_QUALITY_MEDIUM;
        }
        return HostQuality.HOST_QUALITY_BAD;
    }

    public HostQuality getQualityByUrl(String url) {
        // A URL without a host parses to a null host and rates unknown.
        return getQualityByHost(Uri.parse(url).getHost());
    }
}
