/*
 * Lays out strings as a flow of clickable TextViews inside a RelativeLayout, placing each by left
 * and top margins and wrapping to a new line when the next one would pass the available width.
 * That width comes from layout_width minus the side margins, or from the screen width. Lines are
 * built first and added as children afterwards, so an optional stretch pass can spread each line's
 * spare space across its views. Each click reports the index of the string in the list.
 */
package com.zalratec.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalratec.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动换行的TextView(流式TextView)
 */
public class MultipleTextView extends RelativeLayout {
	private OnMultipleTVItemClickListener mListener;

	private int mTextColor;
	private float mTextSize;
	private int mTextBackgroundResId;
	private Context mContext;
	private int mLayout_width;

	private int mWordMargin = 0;
	private int mLineMargin = 0;
	private int mTextPaddingLeft = 0;
	private int mTextPaddingRight = 0;
	private int mTextPaddingTop = 0;
	private int mTextPaddingBottom = 0;

	/**
	 * When set, each line is widened to fill the width instead of staying left-aligned.
	 */
	private boolean mNeedstretch = false;

	public OnMultipleTVItemClickListener getOnMultipleTVItemClickListener() {
		return mListener;
	}

	public void setOnMultipleTVItemClickListener(OnMultipleTVItemClickListener listener) {
		this.mListener = listener;
	}

	/**
	 * Defaults are black text, medium_text_size and system_bg. Styled attributes are read by
	 * index: 0 colour, 1 size, 2 background, 3 to 6 left, top, right and bottom padding, 7 line
	 * margin, 8 word margin.
	 */
	public MultipleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mTextColor = getResources().getColor(R.color.black);
		mTextSize = getResources().getDimension(R.dimen.medium_text_size);
		mTextBackgroundResId = R.color.system_bg;

		if (attrs != null) {
			TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.MultipleTextView);
			mTextBackgroundResId = t.getResourceId(2, mTextBackgroundResId);
			mTextColor = t.getColor(0, mTextColor);
			mTextSize = t.getDimension(1, mTextSize);
			mWordMargin = t.getDimensionPixelSize(8, 0);
			mLineMargin = t.getDimensionPixelSize(7, 0);
			mTextPaddingLeft = t.getDimensionPixelSize(3, 0);
			mTextPaddingRight = t.getDimensionPixelSize(5, 0);
			mTextPaddingTop = t.getDimensionPixelSize(4, 0);
			mTextPaddingBottom = t.getDimensionPixelSize(6, 0);
			t.recycle();
		}

		// Indices into this array: 2 is layout_width, and 4 and 5 are the two side margins.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.id, android.R.attr.background, android.R.attr.layout_width, android.R.attr.layout_height, android.R.attr.layout_marginLeft, android.R.attr.layout_marginRight });
		try {
			// A non-dimension value such as match_parent makes this throw, so the screen width is
			// used instead. An absent attribute also yields the screen width.
			mLayout_width = a.getDimensionPixelSize(2, getResources().getDisplayMetrics().widthPixels);
		} catch (Exception e) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			mLayout_width = dm.widthPixels;
		}

		int right = a.getDimensionPixelSize(4, 0);
		int left = a.getDimensionPixelSize(5, 0);
		// For example, a 1080 px screen with 16 px margins on each side leaves 1048 px for text.
		mLayout_width = mLayout_width - right - left;

		a.recycle();

	}

	public MultipleTextView(Context context) {
		this(context, null);
	}

	/**
	 * Null or empty input is ignored. Each call adds views to the existing children.
	 */
	public void setTextViews(List<String> strs) {
		if (strs == null || strs.size() == 0)
			return;

		int line = 0;
		List<List<TextView>> tvsLines = new ArrayList<List<TextView>>();
		List<TextView> curline = new ArrayList<TextView>();
		TextView tv;
		int x = 0, y = 0;
		for (int i = 0; i < strs.size(); i++) {
			tv = new TextView(mContext);
			tv.setText(strs.get(i));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
			tv.setBackgroundResource(mTextBackgroundResId);
			tv.setTextColor(mTextColor);
			tv.setPadding(mTextPaddingLeft, mTextPaddingTop, mTextPaddingRight, mTextPaddingBottom);
			// The tag holds the string's index, which the click handler passes to the listener.
			tv.setTag(i);
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null)
						mListener.onMultipleTVItemClick(v, (Integer) v.getTag());
				}
			});
			// Unspecified specs give each view its natural width and height, used for wrapping.
			int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			tv.measure(w, h);
			int tvh = tv.getMeasuredHeight();
			int tvw = getMeasuredWidth(tv);

			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Example: width 300, word margin 10, views 120 px wide. The first is at 0, the second
			// at 130, and the third would end at 380, so it wraps to x 0.
			if (x + tvw > mLayout_width)// 换行
			{
				x = 0;
				// The next line's top uses this view's height, so lines are spaced by the height
				// of the view that wrapped.
				y = y + tvh + mLineMargin;
				line++;
				tvsLines.add(curline);
				curline = new ArrayList<TextView>();
			}
			lp.leftMargin = x;
			lp.topMargin = y;
			x += mWordMargin + tvw;

			tv.setLayoutParams(lp);
			curline.add(tv);
		}
		// The last line is added here, so the list holds line + 1 entries.
		tvsLines.add(curline);

		//第i行，第j个TextView
		for (int i = 0; i <= line; i++) {
			if (mNeedstretch) {
				int lenLine = tvsLines.get(i).size();
				TextView tView = tvsLines.get(i).get(lenLine - 1);
				LayoutParams layoutParams = (LayoutParams) tView.getLayoutParams();
				int right = layoutParams.leftMargin + getMeasuredWidth(tView);
				// 算出剩余的空间宽度
				int emptyWidth = mLayout_width - right;
				// Spare space is split into two shares per view, one for each side; the remainder
				// of the integer division stays empty.
				int onePadding = emptyWidth / (lenLine * 2);
				int leftStar = 0;
				for (int j = 0; j < tvsLines.get(i).size(); j++) {
					tView = tvsLines.get(i).get(j);
					LayoutParams layoutParams_n = (LayoutParams) tView.getLayoutParams();
					layoutParams_n.leftMargin += leftStar;
					// Each later view is shifted by the two shares of every view before it.
					// Example: with the last view ending at 260 of 300 and two views, each share
					// is 10; the second view moves 20 right, and the line then ends at 300.
					leftStar = (j + 1) * 2 * onePadding;
					tView.setPadding(tView.getPaddingLeft() + onePadding, tView.getPaddingTop(), tView.getPaddingRight() + onePadding, tView.getPaddingBottom());
					addView(tView);
				}
			} else {
				for (int j = 0; j < tvsLines.get(i).size(); j++) {
					addView(tvsLines.get(i).get(j));
				}
			}
		}

	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}

	/**
	 * Returns the width from the unspecified measure, before any stretch padding.
	 */
	public int getMeasuredWidth(View v) {
		return v.getMeasuredWidth();
	}

	public interface OnMultipleTVItemClickListener {
		/**
		 * pos is the index of the clicked string in the list passed to setTextViews.
		 */
		void onMultipleTVItemClick(View v, int pos);
	}

}
