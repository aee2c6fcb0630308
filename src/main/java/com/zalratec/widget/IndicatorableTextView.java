/*
 * Draws the normal text and then, while the flag is set, a red circle tucked into the top-right
 * corner inside the padding.
 */
package com.zalratec.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/** A menu item text that can show a red dot at its top right corner. */
public class IndicatorableTextView extends TextView {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean showIndicator = false;

	public IndicatorableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0xffe53935);
	}

	public void setIsShowIndicator(boolean show) {
		showIndicator = show;
		// Redraws so a change shows at once.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (showIndicator) {
			// Radius of 4 dp (8 pixels at density 2); the centre sits one radius in from the right
			// padding and one radius down from the top padding, so the circle touches both edges.
			float r = 4 * getResources().getDisplayMetrics().density;
			canvas.drawCircle(getWidth() - getPaddingRight() - r, getPaddingTop() + r, r, paint);
		}
	}
}
