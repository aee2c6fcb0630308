package com.qihoo.haosou.events;

import android.content.Intent;

/** method 3: a pull-data intent, 4: a pull-data notification intent. */
public class PullDataIntentEvent {
    public final int method;
    public final Intent intent;

    public PullDataIntentEvent(int method, Intent intent) {
        this.method = method;
        this.intent = intent;
    }
}
