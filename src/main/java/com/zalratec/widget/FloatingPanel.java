/*
 * Draws a translucent shadow across the activity's whole decor view, cuts a transparent hole over
 * a target view, and lays a guide view out beside the hole. GuideBuilder collects the settings,
 * and build() hands the builder itself to the panel, which reads its fields on every layout and
 * draw. show() attaches the panel to the decor view, and onLayout then works out the hole in the
 * panel's own coordinates and places the guide view. onDraw paints the shadow and erases the hole.
 * A tap anywhere on the panel reaches onGuideClicked, and dismiss() detaches the panel and reports
 * onGuideDismissed.
 */
package com.zalratec.widget;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Guide overlay over the whole window: a shadow with a hole around the target view, and a guide
 * view beside the hole. A tap anywhere tells the callback.
 */
public class FloatingPanel extends FrameLayout {

	public enum GuidePosition {
		/** The guide view stands under the target; without a position it stands above. */
		BOTTOM
	}

	public enum GuideShape {
		/** A round hole; without a shape the hole is a rectangle. */
		CIRCULAR
	}

	public interface GuideCallback {
		void onGuideClicked();

		void onGuideDismissed();
	}

	public static class GuideBuilder {
		private final Activity activity;
		private View target;
		private View guideView;
		private GuidePosition position;
		private GuideShape shape;
		/**
		 * Pixels added around the target on every side; for a circular hole they are added to the
		 * radius instead.
		 */
		private int highlightPadding;
		/**
		 * ARGB value passed straight to Canvas.drawColor; the default is a partly transparent
		 * black.
		 */
		private int shadowColor = 0xb0000000;
		private GuideCallback callback;

		private GuideBuilder(Activity activity) {
			this.activity = activity;
		}

		public static GuideBuilder with(Activity activity) {
			return new GuideBuilder(activity);
		}

		public GuideBuilder setTarget(View target) {
			this.target = target;
			return this;
		}

		public GuideBuilder setGuideView(View guideView) {
			this.guideView = guideView;
			return this;
		}

		public GuideBuilder setPosition(GuidePosition position) {
			this.position = position;
			return this;
		}

		public GuideBuilder setShape(GuideShape shape) {
			this.shape = shape;
			return this;
		}

		public GuideBuilder setHighlightPadding(int padding) {
			this.highlightPadding = padding;
			return this;
		}

		public GuideBuilder setShadowColor(int color) {
			this.shadowColor = color;
			return this;
		}

		public GuideBuilder setCallback(GuideCallback callback) {
			this.callback = callback;
			return this;
		}

		public FloatingPanel build() {
			return new FloatingPanel(activity, this);
		}
	}

	private final Activity activity;
	private final GuideBuilder builder;
	/**
	 * The CLEAR mode set in the constructor makes shapes drawn with this paint erase pixels to
	 * transparent instead of painting over them.
	 */
	private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * The hole in the panel's own coordinates, written by onLayout and read by onDraw, so it stays
	 * empty until the first layout pass.
	 */
	private final RectF hole = new RectF();

	private FloatingPanel(Activity activity, final GuideBuilder builder) {
		super(activity);
		this.activity = activity;
		this.builder = builder;
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		// A software layer gives the view its own offscreen bitmap, so the CLEAR paint punches
		// through the shadow that was just drawn on it.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// FrameLayout skips onDraw by default; without this call neither the shadow nor the hole
		// would be painted.
		setWillNotDraw(false);
		if (builder.guideView != null) {
			// The guide view is added once, at wrap-content size; onLayout later moves it next to
			// the hole.
			addView(builder.guideView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		// The panel covers the whole window and is clickable, so it takes every tap, including
		// taps on the highlighted target.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (builder.callback != null) {
					builder.callback.onGuideClicked();
				}
			}
		});
	}

	public void show() {
		// Adding only when unattached lets show() follow hide() without adding the panel a second
		// time, which a ViewGroup would refuse because the view already has a parent.
		if (getParent() == null) {
			((ViewGroup) activity.getWindow().getDecorView()).addView(this,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	public void dismiss() {
		// The callback fires only when the panel was attached, so a second dismiss(), or one
		// before show(), reports nothing; hide() never reports.
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
			if (builder.callback != null) {
				builder.callback.onGuideDismissed();
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (builder.target == null) {
			return;
		}
		// Both positions are in window coordinates and are subtracted, giving the target's
		// rectangle relative to the panel; a target at (100, 300) in a panel at (0, 75) starts at
		// (100, 225).
		int[] target = new int[2];
		int[] self = new int[2];
		builder.target.getLocationInWindow(target);
		getLocationInWindow(self);
		Rect r = new Rect(target[0] - self[0], target[1] - self[1], target[0] - self[0] + builder.target.getWidth(),
				target[1] - self[1] + builder.target.getHeight());
		int pad = builder.highlightPadding;
		if (builder.shape == GuideShape.CIRCULAR) {
			// Radius is half the longer side plus the padding: a 120×40 target with padding 8 gets
			// radius 60 + 8 = 68 around the target's centre.
			int radius = Math.max(r.width(), r.height()) / 2 + pad;
			hole.set(r.centerX() - radius, r.centerY() - radius, r.centerX() + radius, r.centerY() + radius);
		} else {
			hole.set(r.left - pad, r.top - pad, r.right + pad, r.bottom + pad);
		}
		View guide = builder.guideView;
		if (guide != null) {
			// The guide view is centred on the hole, clamped into the panel.
			int x = Math.max(0, Math.min(getWidth() - guide.getWidth(), (int) hole.centerX() - guide.getWidth() / 2));
			// BOTTOM puts the guide's top edge on the hole's bottom; otherwise the guide's bottom
			// edge meets the hole's top, so a hole top of 400 and a guide height of 150 give y =
			// 250.
			int y = builder.position == GuidePosition.BOTTOM ? (int) hole.bottom : (int) hole.top - guide.getHeight();
			// This moves the child after super.onLayout has placed it by the usual FrameLayout
			// rules.
			guide.layout(x, y, x + guide.getWidth(), y + guide.getHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// drawColor fills the whole layer first, so the hole drawn afterwards with the CLEAR paint
		// erases part of it; in the reverse order the shadow would cover the hole.
		canvas.drawColor(builder.shadowColor);
		if (builder.shape == GuideShape.CIRCULAR) {
			canvas.drawOval(hole, clearPaint);
		} else {
			canvas.drawRect(hole, clearPaint);
		}
	}
}
