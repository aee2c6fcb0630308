/*
 * When the detail request succeeds, the reply is parsed as a JSON object and four of its fields go
 * into the activity's texts; a failure is only logged.
 */
package com.qihoo.haosou.activity;

import com.qihoo.haosou.listener.RequestListener;
import com.qihoo.haosou.msearchpublic.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/** Fills the detail texts of AppInfoActivity from the detail reply (JSON). */
public class AppDetailCallback implements RequestListener {
    private final AppInfoActivity activity;

    public AppDetailCallback(AppInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // optString returns "" for a missing key, so an absent field clears its text instead
            // of throwing. Only a reply that is not a JSON object reaches the catch.
            activity.detailText.setText(json.optString("brief"));
            activity.versionText.setText(json.optString("version_name"));
            activity.updateText.setText(json.optString("update_time"));
            activity.authorText.setText(json.optString("soft_corp_name"));
        } catch (JSONException e) {
            Logger.printException(e);
        }
    }

    @Override
    public void onFailure(String error) {
        Logger.error("AppDetailCallback", error);
    }
}
