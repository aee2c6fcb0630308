/*
 * Builds a push record when run: a JSON object with type "push", the event type under "et" and the
 * params map as a nested object. Its text then goes to QHStatAgent.saveReport with the stored
 * context.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records a push message event (received, shown, clicked: the type).
 */
class PushEventTask implements Runnable {
    private final Context context;
    private final HashMap<String, String> params;
    private final long type;

    PushEventTask(Context context, HashMap<String, String> params, long type) {
        this.context = context;
        this.params = params;
        this.type = type;
    }

    public void run() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "push");
            json.put("et", type);
            json.put("params", new JSONObject(params));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Saving happens even after a failed put, so a partly filled record can still be stored.
        QHStatAgent.saveReport(context, json.toString());
    }
}
