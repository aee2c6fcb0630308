package com.qihoo.haosou.view.indicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.event.SwitchTabEvent;

/**
 * Bottom tab bar of TabBaseFragment. Its children are the tabs in order; a tab with a listener of
 * its own id (the "more" button) is reported to the more-click listener instead of switching.
 */
public class FragmentTabPageIndicator extends LinearLayout implements View.OnClickListener {

    public interface TabMoreClickListener {
        void onTabMoreClick(View v, int tabId);
    }

    private TabMoreClickListener moreClickListener;

    public FragmentTabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(this);
        }
        setCurrentItem(0);
    }

    public void setOnTabMoreClickListener(TabMoreClickListener listener) {
        this.moreClickListener = listener;
    }

    public void setCurrentItem(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
    }

    @Override
    public void onClick(View v) {
        int index = indexOfChild(v);
        if (index == getChildCount() - 1) {
            if (moreClickListener != null) {
                moreClickListener.onTabMoreClick(v, v.getId());
            }
            return;
        }
        QEventBus.getEventBus().post(new SwitchTabEvent(index));
    }
}
