/*
 * Makes a clicked view start auto refresh on the reading activity and then redraw it; release does
 * nothing, so there is nothing to undo.
 */
package com.zalratec.activity.readview;

import android.view.View;

public class AutoRefreshExtends {
	
	private View mAutoRefresh;
	private BaseReadViewActivity mReadActivity;
	
	public void init(View autoRefresh, BaseReadViewActivity activity) {
		mAutoRefresh = autoRefresh;
		mReadActivity = activity;
		
		mAutoRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mReadActivity != null) {
					mReadActivity.startAutoRefresh();
					mReadActivity.refreshView();
				}
			}
		});
	}

	public void release() {
	}
}
