package com.zalratec.widget.pull;

import android.content.Context;
import android.util.AttributeSet;

import com.zalratec.widget.UpdateListView;

/** Pull to refresh around an UpdateListView, which also loads more at its end. */
public class PullToRefreshUpdateListView extends PullToRefreshBase<UpdateListView> {
	public PullToRefreshUpdateListView(Context context) {
		super(context);
	}

	public PullToRefreshUpdateListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected UpdateListView createRefreshableView(Context context, AttributeSet attrs) {
		return new UpdateListView(context);
	}
}
