package com.zalratec.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.zalratec.R;

/**
 * A FixedListView that shows only its first rows until it is opened. The view with the id
 * expand_collapse_view, inside it or beside it, opens and closes it.
 */
public class ExpandableListView extends FixedListView implements View.OnClickListener {

	public interface OnStateChangeListener {
		void onStateChanged(boolean isClosed);
	}

	private static final int CLOSED_ROWS = 3;

	private boolean closed = true;
	private OnStateChangeListener stateListener;

	public ExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnStateChangeListener(OnStateChangeListener listener) {
		stateListener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		View root = getParent() instanceof View ? (View) getParent() : this;
		View toggle = root.findViewById(R.id.expand_collapse_view);
		if (toggle != null) {
			toggle.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		closed = !closed;
		showRows();
		if (stateListener != null) {
			stateListener.onStateChanged(closed);
		}
	}

	@Override
	protected void fillRows() {
		super.fillRows();
		showRows();
	}

	private void showRows() {
		for (int i = 0; i < rowCount; i++) {
			getChildAt(i).setVisibility(closed && i >= CLOSED_ROWS ? View.GONE : View.VISIBLE);
		}
	}
}
