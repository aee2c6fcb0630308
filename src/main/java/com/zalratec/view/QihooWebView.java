/*
 * Extends WebView only to pass each scroll change, with the new and old offsets, to one settable
 * listener.
 */
package com.zalratec.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** A WebView that tells a listener when its content scrolls. */
public class QihooWebView extends WebView {

	public interface OnScrollChangedListener {
		void onScrollChanged(int l, int t, int oldl, int oldt);
	}

	private OnScrollChangedListener scrollListener;

	public QihooWebView(Context context) {
		super(context);
	}

	public QihooWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
		scrollListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The WebView handles the scroll first; with no listener set, the change is handled only
		// there.
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollListener != null) {
			scrollListener.onScrollChanged(l, t, oldl, oldt);
		}
	}
}
