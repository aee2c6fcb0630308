/*
 * Builds a JSON report of type "error" holding the stack trace and hands it to
 * QHStatAgent.saveReport.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records an error with its stack trace.
 */
class ErrorTask implements Runnable {
    private final Context context;
    private final String stackTrace;

    ErrorTask(Context context, String stackTrace) {
        this.context = context;
        this.stackTrace = stackTrace;
    }

    public void run() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "error");
            json.put("stack", stackTrace);
        } catch (JSONException e) {
            // A failed put is only printed; the report is still saved with the fields set before
            // it.
            e.printStackTrace();
        }
        QHStatAgent.saveReport(context, json.toString());
    }
}
