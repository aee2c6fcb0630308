/*
 * Provides a non-cancelable loading dialog with an animated image, a message line and an optional
 * close button. Neither show nor hide acts at once. show records the request time and posts a
 * handler message; its runnable shows the window on the main looper unless the owner activity is
 * finishing or destroyed. hide keeps a dialog that is showing on screen for at least 800 ms by
 * posting a delayed dismiss. The showRequested flag, the start time and the pending messages are
 * shared by these paths, and dismiss clears all of them.
 */
package com.zalratec.activity;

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
import com.zalratec.dialog.BaseDialog;
import com.zalratec.util.StringUtils;
import com.zalratec.widget.GifDrawable;
import com.utils.log.Log.LogUtils;
import com.utils.config.AppConfig;

public class WaitingDialog extends BaseDialog implements View.OnClickListener {

    private TextView infoView;
    private View closeView;
    private GifDrawable loadingDrawable;

    private boolean showRequested;
    private String message;
    private String loadingText;
    private View.OnClickListener cancelListener;
    private boolean closeVisible;
    /**
     * Set only when the dialog is built from an Activity; the scheduled show and hide skip their
     * work while that activity is finishing or destroyed.
     */
    private Activity ownerActivity;

    public WaitingDialog(Context context) {
        this(context, 0);
    }

    public WaitingDialog(Context context, int theme) {
        super(context, theme);
        if (context instanceof Activity) {
            ownerActivity = (Activity) context;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_waiting);

        if (null == loadingDrawable) {
            loadingDrawable = new GifDrawable(getContext(), "loading_", 8, 100);
        }
        initViews();

        loadingText = getContext().getString(R.string.label_loading);
        // A message set before onCreate was stored while loadingText was still null, so an empty
        // one is replaced with the loading label here.
        if (TextUtils.isEmpty(message)) {
            message = loadingText;
        }
        setMessage(message);

        setCancelable(false);
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        // closeView exists only after initViews, so the close button's visibility is applied here.
        updateCloseButton();
    }

    /**
     * 初始化dialog界面
     */
    private void initViews() {

        if (null != loadingDrawable) {
            ImageView imageView = (ImageView) findViewById(R.id.loading_animation);
            imageView.setImageDrawable(loadingDrawable);
        }

        infoView = (TextView) findViewById(R.id.loading_info);
        closeView = findViewById(R.id.loading_close);
        closeView.setOnClickListener(this);
    }

    /**
     * The close button cancels at once: hideInternal(true) skips the minimum display time and
     * dismisses directly.
     */
    @Override
    public void onClick(View v) {
        // 用户主动取消
        if (null != cancelListener) {
            cancelListener.onClick(v);
        }
        this.hideInternal(true);
    }

    public void setMessage(String message) {
        // Before onCreate, infoView is null, so the text is only stored; onCreate calls this again
        // to show it.
        this.message = StringUtils.isEmpty(message) ? loadingText : message;
        if (null != infoView) {
            infoView.setText(this.message);
        }
    }

    private void updateCloseButton() {
        if (closeVisible) {
            closeView.setVisibility(View.VISIBLE);
        } else {
            closeView.setVisibility(View.GONE);
        }
    }

    @Override
    public void show() {
        LogUtils.Logger.debug("WaitingDialog", "isShowing():" + isShowing() + ",mIsShow:" + showRequested);
        // Repeated calls are ignored while a show is pending or the dialog is showing. The start
        // time is taken at the request, so the 800 ms minimum counts from here and not from when
        // the window appears.
        if (!isShowing() && !showRequested) {    //请求展示，还没有展示的情况
            showRequested = true;  //记录下请求发起的时机
            LogUtils.Logger.debug("WaitingDialog", "show");

            showStartTime = SystemClock.uptimeMillis();
            scheduleShow();
        }
    }

    @Override
    public void dismiss() {
        LogUtils.Logger.debug("WaitingDialog", "dismiss");
        // Pending show and delayed-hide messages are removed so that neither fires after an
        // explicit dismiss.
        if (handler != null) {
            if (handler.hasMessages(MSG_TYPE_SHOW)) {
                handler.removeMessages(MSG_TYPE_SHOW);
            }
            if (handler.hasMessages(MSG_TYPE_DELAY_HIDE)) {
                handler.removeMessages(MSG_TYPE_DELAY_HIDE);
            }
            LogUtils.Logger.debug("WaitingDialog", "clear msg");
        }
        showRequested = false;
        // Also dismissed while the owner activity is being destroyed, so its window is not
        // leaked; a window already removed with the activity makes dismiss throw, which is ignored.
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public void hide() {
        this.hideInternal(false);
    }

    //保证已经展示了的弹框至少显示800毫秒
    private void hideInternal(boolean removeCbk) {
        // A pending show is cancelled first. If the request was at 1000 ms and hide runs at 1300
        // ms, steel is 800 - 300 = 500, so a dismiss is posted 500 ms later; at 1900 ms steel is
        // -100 and the dialog is dismissed right away.
        long steel = 0;
        if (null != handler) {
            if (handler.hasMessages(MSG_TYPE_SHOW)) {
                handler.removeMessages(MSG_TYPE_SHOW);
                LogUtils.Logger.debug("WaitingDialog", "clear msg");
            }
        }

        // If the show is still pending or was never requested, nothing is on screen, so only the
        // flag is reset after the pending show was removed above.
        if (showRequested && isShowing()) {
            showRequested = false;
            long cur = SystemClock.uptimeMillis();
            steel = MSG_DELAY_HIDE_INTERNAL - (cur - showStartTime);
            // Caps the delay at 800 ms; this applies only if the elapsed time comes out negative.
            if (steel > MSG_DELAY_HIDE_INTERNAL) {
                steel = MSG_DELAY_HIDE_INTERNAL;
            }
            LogUtils.Logger.debug("WaitingDialog", String.format(AppConfig.LOG_FORMAT,
                    "from show cost:%d, steel delay:%d",
                    cur - showStartTime,
                    steel));

            if (steel > 0 && !removeCbk) {
                //延迟steel，保证show出来的弹框显示足够时间
                scheduleHide(steel);
            } else {
                dismiss();
            }
        } else {
            // reset 标志
            showRequested = false;
        }
    }

    ///////////////////////handler相关代码//////////////////////////////

    private Handler handler;
    private static final int MSG_TYPE_SHOW = 100;
    private static final int MSG_TYPE_DELAY_HIDE = MSG_TYPE_SHOW + 100;

    private static final int MSG_DELAY_HIDE_INTERNAL = 800;

    /**
     * Delay before a requested show runs; no code in this class assigns it, so the show message is
     * posted with a delay of 0 ms.
     */
    private int showDelay;
    private long showStartTime;

    protected WaitingDialog() {
        super(null);
    }

    /**
     * Static, so it holds no implicit reference to the dialog; for both message codes it only runs
     * the Runnable carried in msg.obj.
     */
    private static class DialogHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            LogUtils.Logger.debug("WaitingDialog", "receve msg:" + msg.what);
            switch (msg.what) {
                case MSG_TYPE_SHOW:
                case MSG_TYPE_DELAY_HIDE:

                    if (null != msg.obj) {
                        Runnable runnable = (Runnable) msg.obj;
                        runnable.run();
                    }
                    break;
            }
        }
    }

    private void scheduleShow() {
        // Created lazily on the calling thread's looper; the runnable checks that this is the main
        // looper, and otherwise it only logs an error.
        if (null == handler) {
            handler = new DialogHandler();

        }
        Message message = new Message();
        message.what = MSG_TYPE_SHOW;
        message.obj = new Runnable() {
            @Override
            public void run() {
                if (null != handler && handler.getLooper() != Looper.getMainLooper()) {
                    LogUtils.Logger.error("WaitingDialog", "can only run at main looper!");
                } else {
                    // Avoids showing a window for an activity that is going away; isDestroyed is
                    // queried only from API level 17, where it exists.
                    if (null != ownerActivity && (ownerActivity.isFinishing() || (Global.getApiLevel() >= 17 && ownerActivity.isDestroyed()))) {
                    } else {
                        // If showing throws, the method returns and the animation is not started.
                        try {
                            WaitingDialog.super.show();
                        } catch (Exception e) {
                            return;
                        }
                        if (null != loadingDrawable) {
                            LogUtils.Logger.debug("WaitingDialog", "start gif");
                            loadingDrawable.start();
                        }
                    }
                }
            }
        };
        handler.sendMessageDelayed(message, showDelay);

    }

    private void scheduleHide(long steel) {
        LogUtils.Logger.debug("WaitingDialog", "delay hide");
        if (null == handler) {
            handler = new DialogHandler();
        }
        Message message = new Message();
        message.what = MSG_TYPE_DELAY_HIDE;
        message.obj = new Runnable() {
            @Override
            public void run() {
                // After the delay, the animation is stopped and the dialog is dismissed only if it
                // is still showing, since dismiss may already have run.
                if (null != ownerActivity && (ownerActivity.isFinishing() || (Global.getApiLevel() >= 17 && ownerActivity.isDestroyed()))) {
                } else {
                    if (null != loadingDrawable) {
                        loadingDrawable.stop();
                        LogUtils.Logger.debug("WaitingDialog", "stop gif");
                    }

                    if (WaitingDialog.super.isShowing()) {
                        dismiss();
                    }
                }
            }
        };
        handler.sendMessageDelayed(message, steel);
    }
}
