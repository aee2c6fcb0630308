/*
 * Holds two children in one FrameLayout, the menu at index 0 and the content on top, and opens the
 * menu by shifting the content's translationX between 0 and behindWidth. Touches pass through
 * dispatchTouchEvent, which can swallow a down on a disabled side, then onInterceptTouchEvent and
 * onTouchEvent, which record the down point, let checkDragStart decide when a drag begins and make
 * the content follow the finger. setOffset is the one place that moves the content, fades the
 * menu, redraws and fires the open listener, and dispatchDraw paints the shadow at the content's
 * left edge. Nothing slides until attachToActivity and setMenu have set both views, and
 * setBehindWidth must come before setMenu to size the menu.
 */
package com.zalratec.widget.slidingmenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A menu that lies behind the screen's content at its left; dragging the content to the right
 * uncovers it, and a tap on the content (or dragging it back) covers it again.
 */
public class SlidingMenu extends FrameLayout {

	public interface OnOpenListener {
		void onOpen();
	}

	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/**
	 * Matches neither branch in checkDragStart, so no drag can start on a side set to this mode.
	 */
	public static final int TOUCHMODE_NONE = 2;

	/**
	 * Distance in pixels, scaled to the screen by ViewConfiguration, that a finger must move
	 * before checkDragStart counts a drag.
	 */
	private final int touchSlop;
	private View menuView;
	private View contentView;
	private Drawable shadow;
	private int shadowWidth;
	/**
	 * The largest content offset and, when positive, the menu's width; while it is 0, setOffset
	 * clamps every offset to 0, so the menu never opens.
	 */
	private int behindWidth;
	/**
	 * The menu's alpha runs from 1 - fadeDegree when closed up to 1 when fully open.
	 */
	private float fadeDegree;
	private int touchModeAbove = TOUCHMODE_FULLSCREEN;
	private int touchModeBehind = TOUCHMODE_FULLSCREEN;
	private boolean slidingEnabled = true;
	private boolean behindEnabled = true;
	private boolean aboveEnabled = true;
	private OnOpenListener openListener;
	/**
	 * downX and startOffset hold the touch point and content offset at the last down; every drag
	 * offset is measured from them.
	 */
	private float downX;
	private float startOffset;
	/**
	 * True from the move that passes the slop until the next up, cancel or down.
	 */
	private boolean dragging;

	public SlidingMenu(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
	}

	/** Only the menu on the left is made. */
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setTouchModeBehind(int mode) {
		touchModeBehind = mode;
	}

	public void setShadowWidth(int width) {
		shadowWidth = width;
	}

	public void setShadowDrawable(int resId) {
		shadow = getResources().getDrawable(resId);
	}

	public void setBehindWidth(int width) {
		behindWidth = width;
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public void setBehindEnabled(boolean enabled) {
		behindEnabled = enabled;
	}

	public void setAboveEnabled(boolean enabled) {
		aboveEnabled = enabled;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	/**
	 * Puts the menu under the activity: SLIDING_CONTENT moves the content view (below the action
	 * bar), SLIDING_WINDOW the whole window. actionbarOverlay is kept for the callers' sake.
	 */
	public void attachToActivity(Activity activity, int slideStyle, boolean actionbarOverlay) {
		// SLIDING_WINDOW takes the decor view's child, so the action bar moves too; any other
		// style wraps only the content frame's child.
		ViewGroup parent = slideStyle == SLIDING_WINDOW ? (ViewGroup) activity.getWindow().getDecorView()
				: (ViewGroup) activity.findViewById(android.R.id.content);
		contentView = parent.getChildAt(0);
		// The view must leave its parent first, because a view that still has a parent cannot be
		// added to another.
		parent.removeView(contentView);
		parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		menuView = inflate(getContext(), layoutResId, null);
		// Index 0 puts the menu under the content, since FrameLayout draws its children in order;
		// while behindWidth is still 0, the menu fills the width.
		addView(menuView, 0, new LayoutParams(behindWidth > 0 ? behindWidth : LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Starts in the closed state: the content at 0 and the menu at its closed alpha.
		setOffset(0);
	}

	/** Closes the menu: the content slides back over it. */
	public void showContent() {
		setOffset(0);
	}

	public boolean isMenuShowing() {
		// Any offset above 0 counts, so a half-dragged menu is showing.
		return contentView != null && contentView.getTranslationX() > 0;
	}

	private void setOffset(float offset) {
		// With behindWidth 300, an offset of 450 becomes 300 and -20 becomes 0.
		offset = Math.max(0, Math.min(behindWidth, offset));
		// Read before the move, so the listener fires only when the content reaches full width
		// from below it, not on each move while the menu is already open.
		boolean wasShowing = contentView != null && contentView.getTranslationX() >= behindWidth;
		if (contentView != null) {
			contentView.setTranslationX(offset);
		}
		if (menuView != null && behindWidth > 0) {
			// With fadeDegree 0.4 and behindWidth 300, offset 150 gives 1 - 0.4 * 0.5 = 0.8; the
			// behindWidth check keeps the division away from zero.
			menuView.setAlpha(1 - fadeDegree * (1 - offset / behindWidth));
		}
		// Redraws so the shadow in dispatchDraw follows the new edge.
		invalidate();
		if (!wasShowing && offset >= behindWidth && openListener != null) {
			openListener.onOpen();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A touch at or right of the content's left edge belongs to the content; with no content,
		// every touch does.
		boolean onContent = contentView == null || ev.getX() >= contentView.getTranslationX();
		// A down on a side whose enabled flag is off is consumed here, so no child receives the
		// start of that gesture.
		if (!dragging && ev.getAction() == MotionEvent.ACTION_DOWN && (onContent ? !aboveEnabled : !behindEnabled)) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With sliding off or either view missing, the children get every touch.
		if (!slidingEnabled || contentView == null || menuView == null) {
			return false;
		}
		switch (ev.getAction()) {
		// Intercepting the down lets onTouchEvent receive the rest of the gesture, and its up,
		// with dragging still false, sets the offset to 0.
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			startOffset = contentView.getTranslationX();
			dragging = false;
			// A tap on the uncovered content closes the menu.
			return isMenuShowing() && downX >= startOffset;
		// Once dragging turns true, intercepting takes the gesture from the child, and the later
		// moves go to onTouchEvent.
		case MotionEvent.ACTION_MOVE:
			checkDragStart(ev);
			return dragging;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Claims the gesture only when sliding can happen, so that the later moves and the up
			// arrive here.
			return slidingEnabled && contentView != null && menuView != null;
		case MotionEvent.ACTION_MOVE:
			checkDragStart(ev);
			if (dragging) {
				// With startOffset 0, downX 40 and the finger at 190, the offset becomes 150
				// before setOffset clamps it.
				setOffset(startOffset + ev.getX() - downX);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// With behindWidth 300 the integer half is 150: 151 snaps open to 300 and 150 snaps
			// shut; an up without a drag always closes.
			setOffset(dragging && contentView.getTranslationX() > behindWidth / 2 ? behindWidth : 0);
			dragging = false;
			return true;
		}
		return true;
	}

	/** The drag starts once the finger passes the slop, where the side's touch mode lets it. */
	private void checkDragStart(MotionEvent ev) {
		// While the menu shows, the behind mode rules; otherwise the above mode does.
		int mode = isMenuShowing() ? touchModeBehind : touchModeAbove;
		// In margin mode, with touchSlop 16, the down must land less than 48 px right of the
		// content's edge; a down left of the edge also passes.
		boolean allowed = mode == TOUCHMODE_FULLSCREEN || (mode == TOUCHMODE_MARGIN && downX - startOffset < 3 * touchSlop);
		// Movement in either direction counts, and once set, dragging stays true until an up,
		// cancel or new down resets it.
		if (allowed && Math.abs(ev.getX() - downX) > touchSlop) {
			dragging = true;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the children, so it lies over the menu; at translation 200 with shadowWidth
		// 20, it covers x 180 to 200 over the full height.
		if (shadow != null && contentView != null && isMenuShowing()) {
			int left = (int) contentView.getTranslationX();
			shadow.setBounds(left - shadowWidth, 0, left, getHeight());
			shadow.draw(canvas);
		}
	}
}
