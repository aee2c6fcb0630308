/*
 * Shows a full-width dialog pinned to the bottom for stepping the auto-refresh speed held in the
 * ReadSetting singleton. Decelerate and accelerate each read the stored speed, change it by one
 * within 1 to 20, write it back, relabel the text and send a statistics event. Exit tells the
 * optional listener, then dismisses. The listener also hears when the dialog shows and when it
 * stops, so the caller is told of every showing and every closing.
 */
package com.zalratec.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.setting.ReadSetting;

/**
 * Bottom dialog for the auto-refresh speed stored in ReadSetting. The number shown is rewritten
 * on each show and after each step.
 */
public class AutoRefreshDialog extends Dialog {
    /**
     * Text placed before the number in the label, e.g. the prefix followed by 5 when the speed is
     * 5.
     */
    private String speedPrefix;
    private TextView speedText;

    /**
     * Optional; every callback site checks it for null first.
     */
    private AutoRefreshListener listener = null;

    public interface AutoRefreshListener
    {
        public void onDialogShow();
        public void onDialogStop();
        public void onExitClicked();
    }

    public AutoRefreshDialog(Context context)
    {
        super(context);

        // Must come before setContentView, because Android accepts window feature requests only
        // before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_auto_refresh);
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // Applies the edited attributes: full width, wrapped height, bottom center.
        onWindowAttributesChanged(wl);
        window.setBackgroundDrawableResource(R.color.transparent);
        window.setWindowAnimations(R.style.BottomPopupAnimation);
        setCanceledOnTouchOutside(true);

        speedPrefix = context.getString(R.string.auto_refresh_speed);
        speedText = (TextView)findViewById(R.id.text_view_speed);

        findViewById(R.id.text_view_decelerate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int speed = ReadSetting.getInstance().getAutoRefreshSpeed();
                // Lower bound is 1: at 1 the click saves, shows and reports nothing. Otherwise,
                // e.g. 3 is saved as 2 and the label shows the prefix plus 2.
                if (speed > 1)
                {
                    ReadSetting.getInstance().setAutoRefreshSpeed(speed - 1);
                    speedText.setText(speedPrefix + (speed - 1));
                    com.qihoo.sdk.report.QHStatAgent.onEvent(getContext(), "yuedu017");
                }
            }
        });

        findViewById(R.id.text_view_accelerate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int speed = ReadSetting.getInstance().getAutoRefreshSpeed();
                // Upper bound is 20: at 20 the click does nothing; 19 becomes 20 and is shown and
                // reported.
                if (speed < 20)
                {
                    ReadSetting.getInstance().setAutoRefreshSpeed(speed + 1);
                    speedText.setText(speedPrefix + (speed + 1));
                    com.qihoo.sdk.report.QHStatAgent.onEvent(getContext(), "yuedu016");
                }
            }
        });

        findViewById(R.id.text_view_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                {
                    listener.onExitClicked();
                }
                // Runs after the exit callback; dismissing then brings the dialog to onStop, so
                // the listener also gets onDialogStop.
                dismiss();
            }
        });
    }

    public void setListener(AutoRefreshListener l)
    {
        listener = l;
    }

    @Override
    protected void onStop() {
        // Reached however the dialog closes, including exit, back or the outside touch enabled in
        // the constructor.
        if (listener != null)
        {
            listener.onDialogStop();
        }
    }

    @Override
    public void show() {
        // The guard keeps a repeated show call from notifying the listener twice or rewriting the
        // label while the dialog is already up.
        if (!isShowing())
        {
            super.show();
            // The label is read fresh from ReadSetting on each show, so changes made while hidden
            // appear.
            if (speedText != null)
                speedText.setText(speedPrefix + ReadSetting.getInstance().getAutoRefreshSpeed());
            if (listener != null)
            {
                listener.onDialogShow();
            }
        }
    }
}
