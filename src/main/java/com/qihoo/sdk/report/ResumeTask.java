/*
 * Calls QHStatAgent.handleSessionResume with the stored context each time run is called.
 */
package com.qihoo.sdk.report;

import android.content.Context;

class ResumeTask implements Runnable {
    private final Context context;

    ResumeTask(Context context) {
        this.context = context;
    }

    public void run() {
        QHStatAgent.handleSessionResume(context);
    }
}
