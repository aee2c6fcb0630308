/*
 * Shows a popup anchored to the bottom of the parent, with one text row per item and a final
 * cancel row, and fades the whole activity window to half opacity while the popup is open.
 * showAtBottom and dismiss both go through animateAlpha. It runs a CountDownTimer2 that ticks
 * every 16 ms and writes an interpolated alpha into the activity window's attributes, and each new
 * fade cancels the running one. dismiss is ignored while the latest fade is younger than
 * animDuration; otherwise it closes the popup, fades back to dimAlpha and calls the dismiss
 * listener animDuration later. Item rows close the sheet and report their index, while the cancel
 * row and the content view only close it.
 */
package com.qihoo360.accounts.ui.v;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qihoo360.accounts.R;

public class ActionSheet extends PopupWindow {
    private View contentView;
    private LayoutInflater inflater;
    private Activity activity;
    private String[] items;
    /**
     * Created by the first updateCancelItem call and then reused. It is appended after the item
     * rows, so it is always the last row.
     */
    private TextView cancelItem;

    private LinearLayout contentLayout;

    private OnItemClickListener itemClickListener;
    private OnDismissListener dismissListener;
    /**
     * Created with the sheet on the constructing thread's Looper; dismiss posts the
     * dismiss-listener callback to it.
     */
    private Handler handler = new Handler();
    /** 透明度变换动画的执行时间 */
    int animDuration;
    /**
     * Set by every animateAlpha call, on show and on dismiss alike; dismiss measures its guard
     * from it.
     */
    private long showTime;
    /** 透明度变换动画 */
    private ActionSheet.CountDownTimer2 animator;
    /** 下层屏幕透明度配置 */
    private float dimAlpha;

    public ActionSheet(Activity activity, String... items) {
        super(activity);
        this.activity = activity;
        // Window alpha restored on dismiss; 1 is fully opaque.
        this.dimAlpha = 1f;
        // Used in milliseconds as the fade length, the dismiss guard and the dismiss-listener
        // delay.
        this.animDuration = activity.getResources().getInteger(R.integer.qihoo_acction_sheet_interval);
        this.inflater = LayoutInflater.from(activity);
        this.contentView = inflater.inflate(R.layout.qihoo_accounts_acction_sheet, null);
        this.items = items;

        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A fully transparent background, so only the inflated layout shows.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setAnimationStyle(R.style.ActionSheetAnimStyle);
        setFocusable(true);
        setOutsideTouchable(true);
        update();

        setupViews();
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public void showAtBottom(View parent) {
        // Starts from the window's current alpha, so showing during an unfinished fade continues
        // from wherever that fade had reached.
        animateAlpha(getWindowAlpha(), 0.5f);
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    private void stopAnimation() {
        if(animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /**
     * Linear fade: with from 1, to 0.5 and animDuration 300, a tick at millisUntilFinished 150
     * gives execTime 150 and alpha 1 + 150 * -0.5 / 300 = 0.75. A duration of 0 makes the timer
     * call onFinish at once, so onTick never divides by zero.
     */
    private void animateAlpha(final float from, final float to) {
        showTime = SystemClock.elapsedRealtime();

        // Cancelling the running fade first keeps two timers from writing the window alpha at the
        // same time.
        stopAnimation();
        // Ticks about every 16 ms, roughly once per 60 Hz frame.
        animator = new ActionSheet.CountDownTimer2(animDuration, 16) {
            @Override
            public void onTick(long millisUntilFinished) {
                long execTime = animDuration - millisUntilFinished;
                float newAlpha = from + execTime * (to - from) / animDuration;
                setWindowAlpha(newAlpha);
            }

            @Override
            public void onFinish() {
                setWindowAlpha(to);
            }
        };
        animator.start();
    }

    /**
     * The attributes object is edited and then passed back through setAttributes, which applies
     * the new alpha to the whole activity window.
     */
    private void setWindowAlpha(float alpha) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = alpha;
        window.setAttributes(params);
    }

    @Override
    public void dismiss() {
        // 显示动画未结束时忽略隐藏操作
        if (SystemClock.elapsedRealtime() - showTime < animDuration) {
            return;
        }
        // showTime is also reset by the animateAlpha call below, so a second dismiss within
        // animDuration of this one is ignored as well.
        super.dismiss();
        // 背景渐入动画
        animateAlpha(getWindowAlpha(), dimAlpha);
        // OnDismissListener回调
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the handler created with the sheet, animDuration after super.dismiss(),
                // once the fade back to dimAlpha has had its full length.
                if (dismissListener != null) {
                    dismissListener.onDismiss(ActionSheet.this);
                }
            }
        }, animDuration); // 必须在动画结束之后才执行相关操作
    }

    private float getWindowAlpha() {
        return activity.getWindow().getAttributes().alpha;
    }

    private void setupViews() {
        // Null or empty input becomes an empty array, so the loop adds nothing and only the cancel
        // row is shown.
        if(items == null || items.length <= 0) {
            items = new String[0];
        }

        // Taps on the content view that no row handles also close the sheet.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        contentLayout = (LinearLayout) contentView.findViewById(R.id.content_layout);
        for(int i = 0; i < items.length; i++) {
            addItem(i, items[i]);
        }
        updateCancelItem(R.string.qihoo_accounts_dialog_error_btn_cancel);
    }

    public void setCancelText(int resid) {
        updateCancelItem(resid);
    }

    private void updateCancelItem(int resid) {
        if(cancelItem == null) {
            cancelItem = (TextView) inflater.inflate(R.layout.qihoo_accounts_acction_sheet_item, null);
            contentLayout.addView(cancelItem);
            cancelItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        // A negative id falls back to the default cancel string; any other value is used as given.
        if(resid < 0) {
            resid = R.string.qihoo_accounts_dialog_error_btn_cancel;
        }
        cancelItem.setText(resid);
    }

    /**
     * index is the row's position in items, captured separately for each row. dismiss() runs
     * before the listener, and the listener is called even when dismiss() returned early because
     * the fade-in was still running.
     */
    private void addItem(final int index, String text) {
        TextView item = (TextView) inflater.inflate(R.layout.qihoo_accounts_acction_sheet_item, null);
        item.setText(text);
        contentLayout.addView(item);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                if(itemClickListener != null) {
                    itemClickListener.onItemClick(ActionSheet.this, index);
                }
            }
        });
    }

    interface OnItemClickListener {
        void onItemClick(ActionSheet dialog, int index);
    }

    interface OnDismissListener {
        void onDismiss(ActionSheet dialog);        
    }
    
    /**
     * Counts down on its own Handler. start() records stopTime and sends the first message, and
     * each message calls onTick with the time left and reschedules itself. Once no time is left,
     * onTick(0) and then onFinish() run.
     */
    abstract public class CountDownTimer2 {

        /**
         * Elapsed realtime in millis when the countdown should stop.
         */
        private long stopTime;
        private boolean cancelled = false;

        /**
         * @param millisInFuture The number of millis in the future from the call to {@link CountDownTimer2#start()}
         *   until the countdown is done and {@link CountDownTimer2#onFinish()} is called.
         * @param countDownInterval The interval along the way to receive
         *   {@link CountDownTimer2#onTick(long)} callbacks.
         */
        public CountDownTimer2(long millisInFuture, long countDownInterval) {
            // Negative durations are clamped to 0, which makes start() call onFinish()
            // synchronously with no ticks.
            this.millisInFuture = millisInFuture > 0 ? millisInFuture : 0;
            this.countDownInterval = countDownInterval;
        }

        /**
         * Cancel the countdown.
         */
        public synchronized final void cancel() {
            // The flag makes a message that is already being handled return early, and
            // removeMessages drops the ones still queued.
            cancelled = true;
            handler.removeMessages(MSG);
        }

        /**
         * Start the countdown.
         */
        public synchronized final ActionSheet.CountDownTimer2 start() {
            // Reset so a timer can be started again after cancel().
            cancelled = false;
            if (millisInFuture <= 0) {
                onFinish();
            } else {
                stopTime = SystemClock.elapsedRealtime() + millisInFuture;
                // The first message is sent with no delay, so the first onTick sees nearly the
                // full duration.
                handler.sendMessage(handler.obtainMessage(MSG));
            }
            return this;
        }


        /**
         * Callback fired on regular interval.
         * @param millisUntilFinished The amount of time until finished.
         */
        public abstract void onTick(long millisUntilFinished);

        /**
         * Callback fired when the time is up.
         */
        public abstract void onFinish();


        private static final int MSG = 1;

        // handles counting down
        private Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                // Locking on the timer makes each tick exclusive with start() and cancel().
                synchronized (CountDownTimer2.this) {
                    if (cancelled) {
                        return;
                    }

                    final long millisLeft = stopTime - SystemClock.elapsedRealtime();

                    if (millisLeft <= 0) {
                        onTick(0);
                        onFinish();
                    } else if (millisLeft < countDownInterval) {
                        // tick, then just delay until done
                        onTick(millisLeft);
                        // With a 16 ms interval and 10 ms left, this ticks with 10 and waits 10
                        // ms. The next message then finds 0 or less left and calls onTick(0) and
                        // onFinish().
                        sendMessageDelayed(obtainMessage(MSG), millisLeft);
                    } else {
                        long lastTime = SystemClock.elapsedRealtime();
                        onTick(millisLeft);

                        // take into account user's onTick taking time to execute
                        long delay = lastTime + countDownInterval - SystemClock.elapsedRealtime();

                        // special case: user's onTick took more than interval to
                        // complete, skip to next interval
                        while (delay < 0) delay += countDownInterval;

                        // With a 16 ms interval, an onTick taking 5 ms gives a delay of 11 ms. One
                        // taking 40 ms gives -24, which is raised by 16 twice to 8, so ticks stay
                        // on the interval grid measured from lastTime.
                        sendMessageDelayed(obtainMessage(MSG), delay);
                    }
                }
            }
        };

        /**
         * Clamped to 0 or more by the constructor; start() adds it to the current elapsed realtime
         * to get stopTime.
         */
        private final long millisInFuture;

        /**
         * The interval in millis that the user receives callbacks
         */
        private final long countDownInterval;
    }
}
