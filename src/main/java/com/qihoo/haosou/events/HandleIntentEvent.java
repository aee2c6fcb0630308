/*
 * Pairs an intent with a hasInit flag; both are final and set only by the constructor.
 */
package com.qihoo.haosou.events;

import android.content.Intent;

public class HandleIntentEvent {
    public final Intent intent;
    public final boolean hasInit;

    public HandleIntentEvent(Intent intent, boolean hasInit) {
        this.intent = intent;
        this.hasInit = hasInit;
    }
}
