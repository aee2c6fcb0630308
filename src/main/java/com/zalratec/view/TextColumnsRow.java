/*
 * Builds a fixed-height horizontal row of equally wide, centered text cells separated by thin
 * vertical dividers, plus static helpers for standalone vertical and horizontal dividers.
 */
package com.zalratec.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.utils.TaskUtils;

public class TextColumnsRow extends LinearLayout {

	public TextColumnsRow(Context context, String... columns) {
		super(context);
		populateColumns(context, columns);
	}

	/**
	 * Appends to any existing children, so calling it again after construction adds another set of
	 * cells and dividers.
	 */
	public void populateColumns(Context context, String... columns) {
		Resources res = context.getResources();
		int height = TaskUtils.dp2px(30);
		float textSize = res.getDimension(R.dimen.small_text_size);
		int textColor = res.getColor(R.color.normal_text_color);

		// A divider precedes the first cell and follows every cell, so N columns give N + 1
		// dividers; three columns add seven children, and an empty array leaves a single divider.
		addView(createVerticalDivider(context));

		// Zero width with weight 1 splits the row's width evenly among the cells; the one params
		// object is shared by every TextView.
		LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);

		for (int i = 0; i < columns.length; i++) {
			TextView tv = new TextView(context);
			tv.setText(columns[i]);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(textColor);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

			addView(tv, params);
			addView(createVerticalDivider(context));
		}
		setOrientation(LinearLayout.HORIZONTAL);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
	}

	public static View createVerticalDivider(Context context) {
		int width = TaskUtils.dp2px(0.5f);
		View divider = new View(context);
		divider.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT));
		divider.setBackgroundResource(R.color.divider7_color);
		return divider;
	}
	
	public static View createHorizontalDivider(Context context) {
		View divider = new View(context);
		divider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, TaskUtils.dp2px(0.5f)));
		divider.setBackgroundResource(R.color.divider7_color);
		return divider;
	}
	
}
