/*
 * Sends one "msearch_video_play" statistics event per call, with the url, the outcome, the cache
 * flag, the error and the source.
 */
package com.qihoo.haosou.video;

import com.qihoo.haosou.QihooApplication;
import com.qihoo.sdk.report.QHStatAgent;

import java.util.HashMap;

/** Reports each video play to the statistics agent. */
public class VideoReporter {

    public static void report(String url, boolean success, boolean fromCache, String error, LoadSource source) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("url", url);
        params.put("success", String.valueOf(success));
        params.put("cache", String.valueOf(fromCache));
        // String.valueOf sends the text "null" when there is no error.
        params.put("error", String.valueOf(error));
        // A null source throws NullPointerException here, before anything is sent.
        params.put("source", source.name());
        QHStatAgent.onEvent(QihooApplication.getInstance(), "msearch_video_play", params);
    }
}
