package com.qihoo.haosou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/** FrameLayout that takes focus on every touch so that its page gets the key events. */
public class GetTouchEventFrameLayout extends FrameLayout {

    public GetTouchEventFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            requestFocus();
        }
        return super.dispatchTouchEvent(ev);
    }
}
