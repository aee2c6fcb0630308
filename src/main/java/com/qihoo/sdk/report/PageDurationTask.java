/*
 * Builds a page report from the page name, start and end times and referer through
 * QHStatAgent.buildActivityJson, marks its type as "page" and saves it.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records the time spent on one page or activity.
 */
class PageDurationTask implements Runnable {
    private final Context context;
    private final String pageName;
    private final long endTime;
    private final long startTime;
    private final String referer;

    PageDurationTask(Context context, String pageName, long endTime, long startTime, String referer) {
        this.context = context;
        this.pageName = pageName;
        this.endTime = endTime;
        this.startTime = startTime;
        this.referer = referer;
    }

    public void run() {
        // The duration is end minus start: start 1000 and end 4000 give 3000, in whatever unit the
        // caller passes.
        JSONObject json = QHStatAgent.buildActivityJson(pageName, startTime, endTime, endTime - startTime, null, referer);
        try {
            // Set after building, so it replaces any type the built object already had.
            json.put("type", "page");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        QHStatAgent.saveReport(context, json.toString());
    }
}
