/*
 * Each gesture tracks one row. DOWN finds the row under the finger and the inner view named by
 * itemLayoutId. MOVE slides that view once the finger is more than a tenth of the width away. UP
 * past a third of the width dismisses the row. The id must name a view inside each row; a row
 * without that view cannot be swiped.
 */
package com.qihoo.haosou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/** ListView whose rows can be swiped out sideways; the callback then gets the row's position. */
public class EnhancedListView extends ListView {

    public interface Callback {
        void onDismiss(EnhancedListView listView, int position);
    }

    private int itemLayoutId;
    private Callback callback;
    private View swipeView;
    private int swipePosition = INVALID_POSITION;
    private float downX;
    private boolean swiping;

    public EnhancedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Id of the view inside each row that moves with the finger. */
    public void setItemLayoutId(int itemLayoutId) {
        this.itemLayoutId = itemLayoutId;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                swiping = false;
                swipePosition = pointToPosition((int) ev.getX(), (int) ev.getY());
                // pointToPosition gives an adapter position, and subtracting the first visible
                // position gives the child index: position 12 with 10 as the first visible
                // position is child 2.
                View row = swipePosition == INVALID_POSITION ? null : getChildAt(swipePosition - getFirstVisiblePosition());
                swipeView = row == null ? null : row.findViewById(itemLayoutId);
                break;
            case MotionEvent.ACTION_MOVE:
                // On a 1080-px list the threshold is 108 px. While swiping, moves are consumed so
                // the list does not scroll; smaller moves fall through to the list.
                if (swipeView != null && Math.abs(ev.getX() - downX) > getWidth() / 10) {
                    swiping = true;
                    swipeView.setTranslationX(ev.getX() - downX);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swipeView != null) {
                    boolean dismissed = ev.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(ev.getX() - downX) > getWidth() / 3;
                    // The view is reset before the callback runs, so a row that stays in the list
                    // is not left offset.
                    swipeView.setTranslationX(0);
                    swipeView = null;
                    if (dismissed && callback != null) {
                        callback.onDismiss(this, swipePosition);
                        return true;
                    }
                    if (swiping) {
                        swiping = false;
                        // A swipe that falls short passes a cancel copy of the event to the list,
                        // so the gesture is not taken as a row click.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
