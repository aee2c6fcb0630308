/*
 * RelativeLayout that lets a listener take over system window insets. While a listener is set, its
 * return value replaces the default inset handling; otherwise RelativeLayout's default applies.
 */
package com.zalratec.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** A RelativeLayout that hands the system window insets (status bar) to a listener. */
public class FitSystemWindowsRLayout extends RelativeLayout {

	public interface InsetsListener {
		boolean onSystemInsetsChanged(Rect insets);
	}

	private InsetsListener listener;

	public FitSystemWindowsRLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFitsListener(InsetsListener listener) {
		this.listener = listener;
		// Asks for the insets to be sent again, so a listener set after the first layout still
		// gets them.
		requestFitSystemWindows();
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		if (listener != null) {
			// Returning true consumes the insets.
			return listener.onSystemInsetsChanged(insets);
		}
		return super.fitSystemWindows(insets);
	}
}
