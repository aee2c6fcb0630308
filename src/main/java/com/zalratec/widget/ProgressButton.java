package com.zalratec.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/** A button that fills from the left with a download's progress and shows it in percent. */
public class ProgressButton extends TextView {
	private final Paint paint = new Paint();
	private int progress = 0;

	public ProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		paint.setColor(0x6643a047);
	}

	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(100, progress));
		setText(this.progress + "%");
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
		super.onDraw(canvas);
	}
}
