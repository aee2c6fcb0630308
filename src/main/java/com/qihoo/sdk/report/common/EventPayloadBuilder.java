package com.qihoo.sdk.report.common;

import android.content.Context;

import com.qihoo.sdk.report.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a report (a JSON text) into the stored record: the report plus its time and network.
 */
public class EventPayloadBuilder {

    public static JSONObject build(String content, Context context) {
        JSONObject json;
        try {
            json = new JSONObject(content);
        } catch (JSONException e) {
            json = new JSONObject();
            try {
                json.put("content", content);
            } catch (JSONException ignored) {
            }
        }
        try {
            json.put("ct", System.currentTimeMillis());
            json.put("tt", NetworkUtils.getNetworkType(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
