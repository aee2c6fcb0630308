/*
 * Builds one equal-width IndicatorableTextView per TabItem and draws a coloured line under them
 * whose left edge follows the pager's position plus its scroll offset. Tapping a tab moves the
 * attached ViewPager. The page callbacks update the selection and the line, then pass on to an
 * optional listener. setViewPager only stores the pager, so the line moves only when the caller
 * registers this view as the pager's page listener.
 */
package com.zalratec.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

/** The row of tabs over a ViewPager; a line under the tabs follows the pager as it is swiped. */
public class TabIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

	/** A tab: its title (a text or a string resource) and an icon resource, 0 for none. */
	public static class TabItem {
		/**
		 * Either title or titleRes is set: setTitle uses title when it is non-null and otherwise
		 * passes titleRes to setText as a string resource.
		 */
		CharSequence title;
		int titleRes;
		int icon;

		public TabItem(CharSequence title, int icon) {
			this.title = title;
			this.icon = icon;
		}

		public TabItem(int titleRes, int icon) {
			this.titleRes = titleRes;
			this.icon = icon;
		}
	}

	private final Paint linePaint = new Paint();
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener pageListener;
	/**
	 * The page at the line's left edge; offset is the fraction, from 0 to 1, scrolled toward the
	 * next page.
	 */
	private int position = 0;
	private float offset = 0;

	public TabIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		linePaint.setColor(0xff43a047);
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
	}

	public void setOnPageChangedListener(ViewPager.OnPageChangeListener listener) {
		pageListener = listener;
	}

	public void setTitle(List<TabItem> items) {
		// Old tabs are removed, so a second call replaces the row and loses any badges set
		// earlier.
		removeAllViews();
		for (int i = 0; i < items.size(); i++) {
			TabItem item = items.get(i);
			IndicatorableTextView tab = new IndicatorableTextView(getContext(), null);
			if (item.title != null) {
				tab.setText(item.title);
			} else {
				tab.setText(item.titleRes);
			}
			// The icon goes above the text; 0 means no drawable.
			tab.setCompoundDrawablesWithIntrinsicBounds(0, item.icon, 0, 0);
			tab.setGravity(Gravity.CENTER);
			int pad = (int) (10 * getResources().getDisplayMetrics().density);
			tab.setPadding(0, pad, 0, pad);
			final int index = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (viewPager != null) {
						viewPager.setCurrentItem(index);
					}
				}
			});
			// Width 0 with weight 1 gives every tab an equal share of the row, which matches
			// tabWidth in dispatchDraw.
			addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		// Selects the pager's current page, or the first tab when there is no pager, and forwards
		// that selection to the listener too.
		onPageSelected(viewPager != null ? viewPager.getCurrentItem() : 0);
	}

	public void showBadge(int position, boolean show) {
		// Positions outside the current tabs are ignored.
		if (position >= 0 && position < getChildCount()) {
			((IndicatorableTextView) getChildAt(position)).setIsShowIndicator(show);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		this.position = position;
		offset = positionOffset;
		invalidate();
		if (pageListener != null) {
			pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			// The selected state lets tab drawables and colours change through state lists.
			getChildAt(i).setSelected(i == position);
		}
		this.position = position;
		offset = 0;
		invalidate();
		if (pageListener != null) {
			pageListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (pageListener != null) {
			pageListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The children draw first so the line lies on top of them.
		super.dispatchDraw(canvas);
		if (getChildCount() == 0) {
			return;
		}
		float tabWidth = getWidth() / (float) getChildCount();
		// For example, 4 tabs in a 1080-pixel row give a tabWidth of 270, and page 1 scrolled 0.5
		// draws the line from 405 to 675.
		float left = (position + offset) * tabWidth;
		float lineHeight = 2 * getResources().getDisplayMetrics().density;
		canvas.drawRect(left, getHeight() - lineHeight, left + tabWidth, getHeight(), linePaint);
	}
}
