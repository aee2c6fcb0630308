/*
 * A Dialog that dismisses itself after a timeout, 30 seconds unless setTimeout is called, and then
 * calls an optional listener. The timer is armed by setContentView.
 */
package com.qihoo360.accounts.ui.v;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

public class TimeoutDialog extends Dialog {
    private final Context ownerContext;

    private int timeoutMillis = 30000;
    private View contentView = null;
    private TimeoutListener listener = null;

    public TimeoutDialog(Context context, int theme) {
        super(context, theme);

        ownerContext = context;

    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        contentView = view;
        // The delay is read here, so setTimeout must be called before setContentView;
        // cancelTimeout needs this call first, since contentView is null until then.
        contentView.postDelayed(timeoutTask, timeoutMillis);
    }

    public void setOnTimeoutListener(TimeoutListener l) {
        listener = l;
    }

    public void setTimeout(int timeout) {
        timeoutMillis = timeout;
    }

    public void cancelTimeout() {
        contentView.removeCallbacks(timeoutTask);
    }

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {

            // The owner context must be an Activity, otherwise this cast throws. The dialog is
            // dismissed only if that Activity is not finishing and the dialog is showing.
            if (!((Activity) ownerContext).isFinishing() && isShowing()) {
                dismiss();
            }


            // The listener runs even when the dialog was already closed.
            if (listener != null) {
                listener.onTimeout(TimeoutDialog.this);
            }
        }
    };

    public interface TimeoutListener {
        void onTimeout(Dialog dialog);
    }
}
