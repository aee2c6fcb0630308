package com.zalratec.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Full-page error panel of the wap reader, laid over the activity content once. It shows the error
 * text and a row of buttons; a button's tag is its id, and the click listener gets every button.
 */
public class ErrorPageView extends FrameLayout {

	/** One button of the panel: id goes into the view's tag, name and info are string resources. */
	public static class ErrorButton {
		public final int id;
		public final int name;
		public final int info;

		public ErrorButton(int id, int name, int info) {
			this.id = id;
			this.name = name;
			this.info = info;
		}
	}

	private final TextView textView;
	private final LinearLayout buttonsLayout;
	private OnClickListener listener;
	private int mode = -1;
	private boolean night = false;

	public ErrorPageView(Activity activity) {
		super(activity);
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER_HORIZONTAL);
		int pad = dp(16);
		textView = new TextView(activity);
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(pad, pad, pad, pad);
		content.addView(textView);
		buttonsLayout = new LinearLayout(activity);
		buttonsLayout.setOrientation(LinearLayout.VERTICAL);
		content.addView(buttonsLayout);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setClickable(true);
		setVisibility(View.GONE);
		activity.addContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		applyColors();
	}

	/** The listener gets the buttons' clicks and the clicks on the panel itself (no tag: refresh). */
	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		listener = l;
		for (int i = 0; i < buttonsLayout.getChildCount(); i++) {
			((ViewGroup) buttonsLayout.getChildAt(i)).getChildAt(0).setOnClickListener(l);
		}
	}

	/** Null slots of the array are skipped; the same mode is built only once. */
	public void setButtons(ErrorButton[] buttons, int mode) {
		if (mode == this.mode) {
			return;
		}
		this.mode = mode;
		buttonsLayout.removeAllViews();
		Context context = getContext();
		for (ErrorButton b : buttons) {
			if (b == null) {
				continue;
			}
			LinearLayout item = new LinearLayout(context);
			item.setOrientation(LinearLayout.VERTICAL);
			item.setGravity(Gravity.CENTER_HORIZONTAL);
			item.setTag(b.id);
			Button button = new Button(context);
			button.setText(b.name);
			button.setTag(b.id);
			button.setOnClickListener(listener);
			item.addView(button);
			TextView info = new TextView(context);
			info.setText(b.info);
			info.setGravity(Gravity.CENTER);
			item.addView(info);
			item.setPadding(0, dp(8), 0, dp(8));
			buttonsLayout.addView(item);
		}
		applyColors();
	}

	/** Shows the panel with the message of the given string resource. */
	public void setText(int resId) {
		textView.setText(resId);
		setVisibility(View.VISIBLE);
		bringToFront();
	}

	public void hideError() {
		setVisibility(View.GONE);
	}

	/** Back to the first state: hidden, no message. */
	public void reset() {
		textView.setText(null);
		setVisibility(View.GONE);
	}

	public void setHeight(int height) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.height = height;
		setLayoutParams(lp);
	}

	/** Keeps the panel between the reader's top and bottom bars. */
	public void setBarHeights(int top, int bottom) {
		if (getPaddingTop() != top || getPaddingBottom() != bottom) {
			setPadding(0, top, 0, bottom);
		}
	}

	public void setNightMode(boolean night) {
		this.night = night;
		applyColors();
	}

	private void applyColors() {
		setBackgroundColor(night ? 0xff1c1c1c : 0xfff5f1e8);
		int text = night ? 0xff8a8a8a : Color.DKGRAY;
		textView.setTextColor(text);
		for (int i = 0; i < buttonsLayout.getChildCount(); i++) {
			ViewGroup item = (ViewGroup) buttonsLayout.getChildAt(i);
			((TextView) item.getChildAt(1)).setTextColor(text);
		}
	}

	private int dp(int dp) {
		return (int) (dp * getResources().getDisplayMetrics().density);
	}
}
