/*
 * ViewPager with a flag that turns off touch handling. When off, it neither intercepts children's
 * touches nor consumes its own, so swipes do not change the page.
 */
package com.zalratec.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** A ViewPager whose swiping can be turned off. */
public class ControlledViewPager extends ViewPager {
	private boolean scrollable = true;

	public ControlledViewPager(Context context) {
		super(context);
	}

	public ControlledViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollble(boolean scrollable) {
		this.scrollable = scrollable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// && short-circuits, so the pager's touch logic does not run at all while disabled.
		return scrollable && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return scrollable && super.onTouchEvent(event);
	}
}
