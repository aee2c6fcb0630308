/*
 * Turns one event's fields into a JSON report of type "event" and hands it to
 * QHStatAgent.saveReport.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records one event: its id, label, parameters, type and duration.
 */
class EventTask implements Runnable {
    private final Context context;
    private final String eventId;
    private final String label;
    private final HashMap<String, String> params;
    private final int type;
    private final Long du;

    EventTask(Context context, String eventId, String label, HashMap<String, String> params, int type, Long du) {
        this.context = context;
        this.eventId = eventId;
        this.label = label;
        this.params = params;
        this.type = type;
        this.du = du;
    }

    public void run() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "event");
            json.put("id", eventId);
            json.put("label", label);
            if (params != null) {
                // Parameters become a nested JSON object; a null map leaves the key out.
                json.put("params", new JSONObject(params));
            }
            json.put("et", type);
            // With org.json, putting a null value removes the key, so a null du or label is left
            // out of the report.
            json.put("du", du);
        } catch (JSONException e) {
            // On failure the report is still saved, with whatever fields were set before it.
            e.printStackTrace();
        }
        QHStatAgent.saveReport(context, json.toString());
    }
}
