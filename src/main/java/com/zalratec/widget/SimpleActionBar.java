/*
 * Inflates the bar's layout into a horizontal LinearLayout at least the action-bar dimension tall,
 * and keeps references to its title, left image, text menu and image button. Each setter fills its
 * view and makes it visible, so parts a screen never sets keep the visibility the layout gives
 * them. init() wires a separate back view to finish the hosting activity.
 */
package com.zalratec.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratec.R;

/** The title bar of the secondary screens: a back button, a title and buttons on the right. */
public class SimpleActionBar extends LinearLayout {
	private TextView titleView;
	private ImageView leftButton;
	private TextView menuView;
	private ImageView imageButton;

	public SimpleActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.actionbar_height));
		inflate(context, R.layout.simple_action_bar, this);
		titleView = (TextView) findViewById(R.id.simple_action_bar_title);
		leftButton = (ImageView) findViewById(R.id.simple_action_bar_left);
		menuView = (TextView) findViewById(R.id.simple_action_bar_menu);
		imageButton = (ImageView) findViewById(R.id.simple_action_bar_image);
	}

	/** Shows the back button, which closes the screen. */
	public void init() {
		// The back view is looked up here rather than kept in a field, and it is a different view
		// from leftButton.
		View back = findViewById(R.id.simple_action_bar_back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the context is not an Activity, for example a wrapper around one, the tap
				// does nothing.
				if (getContext() instanceof Activity) {
					((Activity) getContext()).finish();
				}
			}
		});
	}

	public void setText(String text) {
		titleView.setText(text);
	}

	public void setLeftButton(int resId, OnClickListener listener) {
		leftButton.setImageResource(resId);
		leftButton.setOnClickListener(listener);
		leftButton.setVisibility(View.VISIBLE);
	}

	public void setMenu(String text, OnClickListener listener) {
		menuView.setText(text);
		menuView.setOnClickListener(listener);
		menuView.setVisibility(View.VISIBLE);
	}

	public void hideMenu() {
		// Hides the text menu and also the image button.
		menuView.setVisibility(View.GONE);
		imageButton.setVisibility(View.GONE);
	}

	public void setImageBtnResource(int resId) {
		imageButton.setImageResource(resId);
		imageButton.setVisibility(View.VISIBLE);
	}

	public void setImageBtnOnClickListener(OnClickListener listener) {
		imageButton.setOnClickListener(listener);
		// Setting a listener also shows the button, even if no image has been set yet.
		imageButton.setVisibility(View.VISIBLE);
	}

	public View getImageBtn() {
		return imageButton;
	}
}
