/*
 * Builds the Intent that opens BrowserActivity, with the caller's "from" string as an extra.
 */
package com.qihoo.haosou.service.intent;

import android.content.Intent;

import com.qihoo.haosou.QihooApplication;
import com.qihoo.haosou.activity.BrowserActivity;

/** Intents that open the browser screen; from tells who asked. */
public class SearchIntentFactory {

    public static Intent createIntent(String from) {
        Intent intent = new Intent(QihooApplication.getInstance(), BrowserActivity.class);
        intent.putExtra("from", from);
        // The application context is not an activity, so NEW_TASK is needed to start from it;
        // CLEAR_TOP reuses a browser screen already in the task by closing the screens above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}
