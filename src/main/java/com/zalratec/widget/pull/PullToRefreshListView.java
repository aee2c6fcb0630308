/*
 * Pull-to-refresh container over a plain ListView; the base class is given its child through
 * createRefreshableView, which builds the list from the context alone and leaves attrs unused.
 */
package com.zalratec.widget.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** Pull to refresh around a ListView. */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {
	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new ListView(context);
	}
}
