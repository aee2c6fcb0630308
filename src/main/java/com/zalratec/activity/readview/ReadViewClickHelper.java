/*
 * Makes a bound view, on each click, tell the reading activity to start auto-refresh and redraw
 * itself. unbind does nothing.
 */
package com.zalratec.activity.readview;

import android.view.View;

public class ReadViewClickHelper {

	private BaseReadViewActivity activity;
	private View view;
	
	
	
	public void bind(View view ,BaseReadViewActivity activity ) {
		this.view = view;
		this.activity = activity;
		
		view.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( ReadViewClickHelper.this.activity != null ) {
					ReadViewClickHelper.this.activity.startAutoRefresh();
					ReadViewClickHelper.this.activity.refreshView();
				}
			}
		});
	}
	
	public void unbind() {
	}
}
