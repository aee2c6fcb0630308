/*
 * Serializes the social event with SocialEvent.toJson when run and passes the text to
 * QHStatAgent.saveReport. If toJson throws, the stack trace is printed and nothing is saved.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.d.SocialEvent;

import org.json.JSONException;

class SocialEventTask implements Runnable {
    private final Context context;
    private final SocialEvent socialEvent;

    SocialEventTask(Context context, SocialEvent socialEvent) {
        this.context = context;
        this.socialEvent = socialEvent;
    }

    public void run() {
        try {
            QHStatAgent.saveReport(context, socialEvent.toJson().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
