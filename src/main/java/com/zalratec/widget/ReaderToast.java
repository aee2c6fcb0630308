/*
 * Builds a padded, white-on-dark TextView and, on show(), adds it across the full width of the
 * activity's content FrameLayout, at the top or the bottom. The toast stays until dismiss()
 * removes it from its parent; when the options are cancelable, a tap on the toast calls dismiss()
 * itself. The options object is kept by reference, and show() reads its position.
 */
package com.zalratec.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A toast laid over the activity's content that stays until dismiss(); a cancelable one also goes
 * away when tapped.
 */
public class ReaderToast {

	public enum ToastPosition {
		Top
	}

	public static class ToastOptions {
		/** Where the toast stands; without a position it stands at the bottom. */
		public ToastPosition position;
		public boolean cancelable;
	}

	private final Activity activity;
	private final TextView view;
	private final ToastOptions options;

	private ReaderToast(Activity activity, String text, ToastOptions options) {
		this.activity = activity;
		this.options = options;
		view = new TextView(activity);
		view.setText(text);
		view.setTextColor(0xffffffff);
		view.setBackgroundColor(0xcc333333);
		view.setGravity(Gravity.CENTER);
		int pad = (int) (10 * activity.getResources().getDisplayMetrics().density);
		view.setPadding(pad, pad, pad, pad);
		// cancelable is read only here, so changing it after make() has no effect, whereas
		// position is read later in show().
		if (options.cancelable) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}

	public static ReaderToast make(Activity activity, String text, ToastOptions options) {
		return new ReaderToast(activity, text, options);
	}

	public void show() {
		// Adds nothing while the toast is already shown or while the activity is finishing; a
		// toast that was dismissed can be shown again.
		if (view.getParent() == null && !activity.isFinishing()) {
			int gravity = options.position == ToastPosition.Top ? Gravity.TOP : Gravity.BOTTOM;
			// android.R.id.content is the FrameLayout that holds the activity's layout, so the
			// gravity in FrameLayout.LayoutParams places the toast over it.
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			content.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, gravity));
		}
	}

	public void dismiss() {
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}
}
