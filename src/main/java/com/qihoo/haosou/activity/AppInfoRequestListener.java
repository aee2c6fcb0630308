/*
 * Success is ignored here; on failure the error text is shown as a short toast through the given
 * context.
 */
package com.qihoo.haosou.activity;

import android.content.Context;
import android.widget.Toast;

import com.qihoo.haosou.listener.RequestListener;

/** Request listener of AppInfoActivity: a failed request is shown as a toast. */
public class AppInfoRequestListener implements RequestListener {
    private final AppInfoActivity activity;
    private final Context context;

    public AppInfoRequestListener(AppInfoActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onSuccess(String response) {
    }

    @Override
    public void onFailure(String error) {
        // Skipped once the activity is finishing, so no toast appears after the screen has been
        // left.
        if (!activity.isFinishing()) {
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
        }
    }
}
