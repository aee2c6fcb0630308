/*
 * Shows a non-cancelable loading dialog with an animated image, a message and an optional close
 * button, timed so it neither flashes for quick work nor vanishes too fast. show() records the
 * request time and posts the real show after delayMillis. hide() cancels a pending show and, if
 * the dialog is up, delays dismissal until MIN_DELAY_MILLIS have passed since show() was called;
 * the close button dismisses at once. Both the show and hide steps travel as Runnables on one
 * lazily created handler, and showRequested together with isShowing() keeps repeat calls from
 * stacking.
 */
package com.zalratec.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.Global;
import com.zalratec.activity.readview.BaseReadViewActivity;
import com.zalratec.setting.ReadSetting;
import com.zalratec.util.StringUtils;
import com.zalratec.widget.GifDrawable;
import com.utils.config.AppConfig;
import com.utils.log.Log.Logger;

public class LoadingDialog extends BaseDialog implements View.OnClickListener {
    private TextView infoView = null;
    private View closeButton = null;

    private View.OnClickListener closeListener = null;

    private GifDrawable loadingDrawable = null;
    private Activity activity;
    /**
     * Set by show() and cleared on each path through hideAfterMinimumDelay. It blocks a second
     * show() while the first is still waiting in the handler.
     */
    private boolean showRequested = false;

    /**
     * Read only in onCreate, so setCloseVisible takes effect only when called before the dialog is
     * first created.
     */
    private boolean closeVisible = true;

    private String loadingText = null;
    private String message = null;

    private long showStartTime = 0;
    private Handler handler = null;
    /**
     * Wait in ms before a requested show really happens; a hide arriving sooner cancels the show
     * entirely.
     */
    private int delayMillis = 500;

    private static final long MIN_DELAY_MILLIS = 800;
    private static final int MWHAT_SHOW = 100;
    private static final int MWHAT_HIDE = 200;

    private static final String TAG = "WaitingDialog";
    private View layoutBase;

    public LoadingDialog(Context context) {
        super(context, R.style.CustomDialog);

        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //设置窗口样式为无标题
        setContentView(R.layout.dialog_waiting);

        // The drawable is built once and reused if onCreate runs again.
        if (loadingDrawable == null) {
            loadingDrawable = new GifDrawable(getContext(), "loading_", 8, 100);
        }

        initViews();
        loadingText = getContext().getString(R.string.label_loading);

        // Keeps a message set with setMessage before creation; an empty or missing one falls back
        // to the loading label.
        if (TextUtils.isEmpty(message)) {
            message = loadingText;
        }
        setMessage(message);

        // The back key and outside touches cannot close it; only the close button or the caller's
        // hide or dismiss do.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawableResource(R.color.transparent);

        applyCloseVisibility();

        updateBackground();
    }

    public void updateBackground() {
        // Only reading screens follow the night theme; other hosts keep the layout's own
        // backgrounds.
        if (activity instanceof BaseReadViewActivity) {
            boolean needNightMode = ReadSetting.getInstance().isNightTheme();
            if (layoutBase != null) {
                layoutBase.setBackgroundResource(needNightMode ? R.drawable.loading_bg_night : R.drawable.loading_bg);
            }

            if (closeButton != null) {
                closeButton.setBackgroundResource(needNightMode ? R.drawable.button_night : R.drawable.button);
            }
        }
    }

    private void initViews() {

        if (loadingDrawable != null) {
            ImageView img = (ImageView) findViewById(R.id.loading_animation);
            img.setImageDrawable(loadingDrawable);
        }
        infoView = (TextView) findViewById(R.id.loading_info);
        closeButton = findViewById(R.id.loading_close);
        closeButton.setOnClickListener(this);
        layoutBase = findViewById(R.id.layout_base);
    }

    public void setOnCloseListener(View.OnClickListener onCloseListener) {
        closeListener = onCloseListener;
    }

    @Override
    public void onClick(View v) {
        if (closeListener != null) {
            closeListener.onClick(v);
        }

        hideAfterMinimumDelay(true);
    }

    public void setMessage(String msg) {
        // Before onCreate, loadingText is still null, so an empty msg stores null here and
        // onCreate later replaces it with the label.
        message = StringUtils.isEmpty(msg) ? loadingText : msg;
        if (infoView != null) {
            infoView.setText(message);
        }
    }

    public void setCloseVisible(boolean v) {
        closeVisible = v;
    }

    private void applyCloseVisibility() {
        if (closeVisible) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void show() {
        Logger.debug(TAG, "isShowing():" + isShowing() + ",mIsShow:" + showRequested);
        // Ignored while a show is pending or visible, so nested callers get one dialog and the
        // start time stays that of the first call.
        if (!isShowing() && !showRequested) {
            showRequested = true;
            Logger.debug(TAG, "show");
            showStartTime = SystemClock.uptimeMillis();
            postShow();
        }
    }

    @Override
    public void dismiss() {
        Logger.debug(TAG, "dismiss");
        // Clears both pending kinds so a queued show or delayed hide cannot run after the dialog
        // is dismissed.
        if (handler != null) {
            if (handler.hasMessages(MWHAT_SHOW)) {
                handler.removeMessages(MWHAT_SHOW);
            }

            if (handler.hasMessages(MWHAT_HIDE)) {
                handler.removeMessages(MWHAT_HIDE);
            }
            Logger.debug(TAG, "clear msg");
        }

        //关闭dialog加上保护
        // Also dismissed while the activity is being destroyed, so its window is not leaked; a
        // window already removed with the activity makes dismiss throw, which is ignored.
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public void hide() {
        hideAfterMinimumDelay(false);
    }

    private void hideAfterMinimumDelay(boolean forceDismiss) {
        if (handler != null && handler.hasMessages(MWHAT_SHOW)) {
            handler.removeMessages(MWHAT_SHOW);
            Logger.debug(TAG, "clear msg");
        }

        // A hide that arrives before the delayed show fired lands here. The pending show was just
        // removed, so the dialog never appears and only the flag is reset.
        if (!showRequested || !isShowing()) {
            showRequested = false;
            return;
        }

        showRequested = false;

        long nowTime = SystemClock.uptimeMillis();
        // Time is measured from show(), so it includes the show delay. Example: show() at 0, shown
        // at 500, hide at 600 gives 800 - 600 = 200 ms more; a hide at 1000 gives -200 and
        // dismisses now.
        long delayTime = MIN_DELAY_MILLIS - (nowTime - showStartTime);
        // Only caps the wait at 800 ms should the elapsed time come out negative.
        if (delayTime > MIN_DELAY_MILLIS) {
            delayTime = MIN_DELAY_MILLIS;
        }
        Logger.debug(TAG, String.format(AppConfig.LOCALE, "from show cost:%d, steel delay:%d", nowTime - showStartTime, delayTime));

        // The close button passes forceDismiss and skips the minimum display time.
        if (delayTime > 0 && !forceDismiss) {
            postDelayedHide(delayTime);
        } else {
            dismiss();
        }
    }

    private void postShow() {
        // handler 使用调用线程的 looper，此函数不一定在主线程被调用
        if (handler == null) {
            handler = new MessageHandler();
        }

        Message msg = new Message();
        msg.what = MWHAT_SHOW;
        msg.obj = new Runnable() {
            @Override
            public void run() {
                // Refuses to show unless the handler runs on the main looper, so a show() from a
                // worker thread with its own looper is only logged.
                if (handler != null && handler.getLooper() != Looper.getMainLooper()) {
                    Logger.error(TAG, "can only run at main looper!");
                    return;
                }
                //加上保护
                if (activity == null || !activity.isFinishing() && (Global.getApiLevel() < 17 || !activity.isDestroyed())) {
                    try {
                        // If adding the window throws, the exception is swallowed and the
                        // animation is not started.
                        LoadingDialog.super.show();
                    } catch (Exception ex) {
                        //ignore
                        return;
                    }

                    if (loadingDrawable != null) {
                        Logger.debug(TAG, "start gif");
                        loadingDrawable.start();
                    }
                }
            }
        };

        handler.sendMessageDelayed(msg, delayMillis);
    }

    private void postDelayedHide(long delayMillis) {
        Logger.debug(TAG, "delay hide");
        if (handler == null) {
            handler = new MessageHandler();
        }

        Message msg = new Message();
        msg.what = MWHAT_HIDE;
        msg.obj = new Runnable() {
            @Override
            public void run() {
                //加上保护
                if (activity == null || !activity.isFinishing() && (Global.getApiLevel() < 17 || !activity.isDestroyed())) {

                    if (loadingDrawable != null) {
                        loadingDrawable.stop();
                        Logger.debug(TAG, "stop gif");
                    }
                    if (LoadingDialog.super.isShowing()) {
                        dismiss();
                    }
                }
            }
        };

        handler.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * Both message kinds just run the Runnable carried in msg.obj. The distinct what codes let
     * dismiss and hide remove each kind separately.
     */
    private static class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Logger.debug(TAG, "receve msg:" + msg.what);
            switch (msg.what) {
                case MWHAT_HIDE:
                case MWHAT_SHOW:
                    if (msg.obj != null) {
                        ((Runnable) msg.obj).run();
                    }
                    break;
            }
        }
    }

    //set the delay time of "show()" called
    public void setShowDelay(int delayMillis) {
        // Affects only later show() calls; a show already queued keeps its delay.
        this.delayMillis = delayMillis;
    }

}
