package com.zalratec.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * A full-screen, see-through dialog whose bars slide in from the top and bottom edges with the
 * animations kept here. Subclasses build their content in initContent().
 */
public abstract class AnimatedDialog extends BaseDialog {
	private static final long DURATION = 200;

	protected final Animation topInAnimation = slide(-1, 0);
	protected final Animation topOutAnimation = slide(0, -1);
	protected final Animation bottomInAnimation = slide(1, 0);
	protected final Animation bottomOutAnimation = slide(0, 1);

	public AnimatedDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	private static Animation slide(float fromY, float toY) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
		animation.setDuration(DURATION);
		return animation;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		window.setGravity(Gravity.FILL);
		initContent();
	}

	protected abstract void initContent();

	/** Closes the dialog after the delay (ms), past any dismiss() override of a subclass. */
	protected void dismissDelayed(int delay) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				AnimatedDialog.super.dismiss();
			}
		}, delay);
	}
}
