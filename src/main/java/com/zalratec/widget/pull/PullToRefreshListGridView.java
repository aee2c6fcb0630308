package com.zalratec.widget.pull;

import android.content.Context;
import android.util.AttributeSet;

import com.zalratec.widget.GridView;

/** Pull to refresh around a GridView that shows a list with one column. */
public class PullToRefreshListGridView extends PullToRefreshBase<GridView> {
	public PullToRefreshListGridView(Context context) {
		super(context);
	}

	public PullToRefreshListGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		return new GridView(context);
	}

	public void setNumColumns(int numColumns) {
		getRefreshableView().setNumColumns(numColumns);
	}
}
