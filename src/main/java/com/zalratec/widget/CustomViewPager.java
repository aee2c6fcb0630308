package com.zalratec.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

/** A ViewPager as tall as its current page; a page's height may also be given (web pages). */
public class CustomViewPager extends ViewPager {
	private final SparseArray<View> pages = new SparseArray<View>();
	private final SparseIntArray heights = new SparseIntArray();
	private int current = 0;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewForPosition(View view, int position) {
		pages.put(position, view);
	}

	/** The height is in CSS pixels of the page, as a web page reports it. */
	public void setPageHeight(int position, int height) {
		heights.put(position, (int) (height * getResources().getDisplayMetrics().density));
		if (position == current) {
			requestLayout();
		}
	}

	public void switchPage(int position) {
		current = position;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View page = pages.get(current);
		if (page != null) {
			int height = heights.get(current, 0);
			if (height == 0) {
				page.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				height = page.getMeasuredHeight();
			}
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
