package com.zalratec.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/** A text that shows its first lines only, and all of it after a tap (a tap again closes it). */
public class ExpandableTextView extends TextView implements View.OnClickListener {

	public interface OnStateChangeListener {
		void onStateChanged(boolean isClosed);
	}

	private static final int CLOSED_LINES = 3;

	private boolean closed = true;
	private OnStateChangeListener stateListener;

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMaxLines(CLOSED_LINES);
		setOnClickListener(this);
	}

	public void setOnStateChangeListener(OnStateChangeListener listener) {
		stateListener = listener;
	}

	@Override
	public void onClick(View v) {
		closed = !closed;
		setMaxLines(closed ? CLOSED_LINES : Integer.MAX_VALUE);
		if (stateListener != null) {
			stateListener.onStateChanged(closed);
		}
	}
}
