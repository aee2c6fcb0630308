/*
 * Builds a horizontal tag in code from two text views, one holding the keyword and one holding the
 * close mark, padded from 6 dp. The close listener is set only on the mark, so a tap on the
 * keyword text does nothing here.
 */
package com.zalratec.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A keyword of the search box, shown as a tag with a close mark. */
public class KeywordTagView extends LinearLayout {
	private final TextView textView;
	private final TextView closeView;

	public KeywordTagView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// 6 dp in pixels, for example 12 at density 2; the vertical padding is half of that.
		int pad = (int) (6 * getResources().getDisplayMetrics().density);
		setPadding(pad, pad / 2, pad, pad / 2);
		textView = new TextView(context);
		closeView = new TextView(context);
		closeView.setText("\u00d7");
		// Left padding only, so the mark stands apart from the keyword.
		closeView.setPadding(pad, 0, 0, 0);
		addView(textView);
		addView(closeView);
	}

	public void setText(String text) {
		textView.setText(text);
	}

	public void setOnCloseListener(OnClickListener listener) {
		closeView.setOnClickListener(listener);
	}
}
