/*
 * Inflates a title, a badge and an end text into a horizontal row, and takes the title from the
 * standard android:text attribute in the XML. Callers set the end text, show or hide the badge, or
 * reach the end TextView directly through getEndText. openActivity starts the given activity class
 * from the given activity and uses nothing of the row.
 */
package com.zalratec.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratec.R;

/** A row of the settings and personal pages: a title, an optional red dot and a text at its end. */
public class LineLayout extends LinearLayout {
	private TextView titleView;
	private View badgeView;
	private TextView endView;

	public LineLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// inflate attaches the layout's views to this row, so the findViewById calls below find
		// them.
		inflate(context, R.layout.line_layout, this);
		titleView = (TextView) findViewById(R.id.line_layout_title);
		badgeView = findViewById(R.id.line_layout_badge);
		endView = (TextView) findViewById(R.id.line_layout_end);
		// Only android:text is read, so index 0 refers to that single attribute; when the
		// attribute is missing, getText returns null.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
		titleView.setText(a.getText(0));
		// recycle returns the TypedArray to the system, and the array must not be used after this.
		a.recycle();
	}

	public void setText(CharSequence text) {
		titleView.setText(text);
	}

	public void setEndText(String text) {
		endView.setText(text);
	}

	public TextView getEndText() {
		return endView;
	}

	public void showBadge() {
		badgeView.setVisibility(View.VISIBLE);
	}

	public void hideBadge() {
		badgeView.setVisibility(View.GONE);
	}

	public void openActivity(Activity activity, Class<?> cls) {
		activity.startActivity(new Intent(activity, cls));
	}
}
