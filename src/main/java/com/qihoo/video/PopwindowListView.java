/*
 * ListView that detects taps itself. The listener passed to setOnItemClickListener is kept here
 * and removed from the list, and dispatchTouchEvent reports an item click when the press and
 * release lie within a small distance. Every event still reaches the superclass, so scrolling
 * works as before.
 */
package com.qihoo.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ListView;

import com.qihoo.res.ResDimen;

public class PopwindowListView extends ListView {
    private AdapterView.OnItemClickListener mClickListener;
    private float THREASHOLD;
    private float x0;
    private float y0;

    public PopwindowListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopwindowListView(Context context) {
        super(context);
        init(context);
    }

    public PopwindowListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.THREASHOLD = context.getResources().getDimension(ResDimen.common_5dp);
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        // Clearing the superclass listener stops the normal click path from firing the listener a
        // second time.
        super.setOnItemClickListener(null);
        this.mClickListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (this.mClickListener != null) {
            int position;
            // Action 0 is ACTION_DOWN and 1 is ACTION_UP. The release is compared with the
            // recorded press by summed x and y movement; for example, moves of 2px and 3px give
            // 5px, which is checked against the 5dp dimension in pixels.
            switch (ev.getAction()) {
                case 0:
                    this.x0 = ev.getX();
                    this.y0 = ev.getY();
                    break;
                case 1:
                    if (Math.abs(ev.getX() - this.x0) + Math.abs(ev.getY() - this.y0) < this.THREASHOLD) {
                        position = pointToPosition((int) ev.getX(), (int) ev.getY());
                        if (position >= 0) {
                            this.mClickListener.onItemClick(this, getChildAt(position - getFirstVisiblePosition()), position, getAdapter().getItemId(position));
                            break;
                        }
                        // A tap outside any row still reaches the listener, with a null view and
                        // -1 for both position and id.
                        this.mClickListener.onItemClick(this, null, -1, -1);
                        break;
                    }
                    break;
            }
            return super.dispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
