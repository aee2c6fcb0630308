/*
 * Turns a ViewPager's pages into a row of equal-width title tabs. setViewPager builds one TextView
 * per adapter page, and a tap on a tab moves the pager. A page-change listener marks the selected
 * tab and forwards the position to the OnTabSelectedListener, if one is set. Selection is shown
 * only through each child's selected state.
 */
package com.qihoo.haosou.view.indicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A row of titles for the pages of a ViewPager; a tapped title selects its page. */
public class TabPageIndicator extends LinearLayout {

    /**
     * Called with the page index, counting from 0, each time the pager reports a newly selected
     * page.
     */
    public interface OnTabSelectedListener {
        void onTabSelected(int position);
    }

    private ViewPager viewPager;
    private OnTabSelectedListener listener;

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * The pager must already have its adapter, because the tab count and titles are read from it.
     * Later changes to the adapter do not add or remove tabs.
     */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        removeAllViews();
        int count = pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            // The index is copied into a final local so that each click listener keeps its own
            // page number.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, 20, 0, 20);
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 splits the row evenly: with 4 pages, each tab takes a
            // quarter.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
                if (listener != null) {
                    listener.onTabSelected(position);
                }
            }
        });
        // The starting page is marked here, since onPageSelected reports only later changes.
        select(pager.getCurrentItem());
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    private void select(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }
}
