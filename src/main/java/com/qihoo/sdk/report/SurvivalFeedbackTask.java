package com.qihoo.sdk.report;

import android.content.Context;

/**
 * When the application goes to the background, the day's survival report is sent unless it was
 * sent today or the survival interval has not passed.
 */
class SurvivalFeedbackTask implements Runnable {
    private final Context context;

    SurvivalFeedbackTask(Context context) {
        this.context = context.getApplicationContext();
    }

    public void run() {
        if (!QHStatAgent.checkBackgroundDataIsSend(context) && QHStatAgent.checkBackgroundDataInterval(context)) {
            QHStatAgent.startSurvivalService(context);
        }
    }
}
