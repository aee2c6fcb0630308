/*
 * Runs the state machine of a page turn. startManualScrolling begins a drag and scrollTo tracks
 * it. startAnimatedScrollingAfterManual or startFullAnimatedScrolling then switch to an automatic
 * mode, which subclasses advance in doStep until terminate returns to NoScrolling. Points are in
 * view pixels, and the axis comes from the direction given to setup, which must be called before
 * any automatic start. The bitmaps of the current page and the target page come from the shared
 * BitmapManager.
 */
package com.zalratec.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.zalratec.view.HorizontalReaderView.Direction;
import com.zalratec.view.HorizontalReaderView.PageIndex;

/** Page-turn animation: a manual drag, then an automatic run forward (turn) or backward (back). */
public abstract class AnimationProvider {

	public static enum Mode {
		NoScrolling(false), ManualScrolling(false), AnimatedScrollingForward(true), AnimatedScrollingBackward(true);

		public final boolean Auto;

		Mode(boolean auto) {
			Auto = auto;
		}
	}

	/**
	 * Pixels moved by the first automatic step; the sign of mySpeed gives the direction.
	 */
	private static final int START_SPEED = 15;

	private Mode myMode = Mode.NoScrolling;
	private final BitmapManager myBitmapManager;
	protected int myStartX;
	protected int myStartY;
	protected int myEndX;
	protected int myEndY;
	protected Direction myDirection;
	protected float mySpeed;
	protected int myWidth;
	protected int myHeight;

	protected AnimationProvider(BitmapManager bitmapManager) {
		myBitmapManager = bitmapManager;
	}

	public Mode getMode() {
		return myMode;
	}

	public void terminate() {
		myMode = Mode.NoScrolling;
		mySpeed = 0;
	}

	public boolean inProgress() {
		return myMode != Mode.NoScrolling;
	}

	public void setup(Direction direction, int width, int height) {
		myDirection = direction;
		myWidth = width;
		myHeight = height;
	}

	public void startManualScrolling(int x, int y) {
		// A drag cannot interrupt an automatic run; the call is ignored while one runs.
		if (!myMode.Auto) {
			myMode = Mode.ManualScrolling;
			myEndX = myStartX = x;
			myEndY = myStartY = y;
		}
	}

	public void scrollTo(int x, int y) {
		if (myMode == Mode.ManualScrolling) {
			myEndX = x;
			myEndY = y;
		}
	}

	/** A fling that moved along the direction turns the page; anything else runs back. */
	public void startAnimatedScrollingAfterManual(int x, int y, int speed, boolean fling) {
		if (myMode != Mode.ManualScrolling) {
			return;
		}
		myEndX = x;
		myEndY = y;
		// prepareForward is only asked on a fling, so a slow release always runs back.
		myMode = fling && prepareForward() ? Mode.AnimatedScrollingForward : Mode.AnimatedScrollingBackward;
		final int diff = myDirection.IsHorizontal ? myEndX - myStartX : myEndY - myStartY;
		// Take a horizontal drag from x 300 to x 200: diff is -100. Forward gives -15 and keeps
		// moving left, while backward gives +15 and heads back toward 300.
		mySpeed = (diff < 0) == (myMode == Mode.AnimatedScrollingForward) ? -START_SPEED : START_SPEED;
		startAnimatedScrollingInternal(speed);
	}

	/** Turns to the given page without a drag, as from a tap or a key. */
	public void startFullAnimatedScrolling(PageIndex pageIndex, Integer x, Integer y, int speed) {
		// The call is ignored during an automatic run or when the current page is requested.
		if (myMode.Auto || pageIndex == PageIndex.current) {
			return;
		}
		final boolean next = pageIndex == PageIndex.next;
		// rightToLeft and up move the page toward smaller coordinates to reach the next one.
		final boolean negative = (myDirection == Direction.rightToLeft || myDirection == Direction.up) == next;
		mySpeed = negative ? -START_SPEED : START_SPEED;
		myMode = Mode.AnimatedScrollingForward;
		setupAnimatedScrollingStart(x, y);
		startAnimatedScrollingInternal(speed);
	}

	public PageIndex getPageToScrollTo() {
		return getPageToScrollTo(myEndX, myEndY);
	}

	public void draw(Canvas canvas) {
		drawInternal(canvas);
	}

	protected Bitmap getBitmapFrom() {
		return myBitmapManager.getBitmap(PageIndex.current);
	}

	protected Bitmap getBitmapTo() {
		return myBitmapManager.getBitmap(getPageToScrollTo());
	}

	public abstract PageIndex getPageToScrollTo(int x, int y);

	public abstract void doStep();

	protected abstract void drawInternal(Canvas canvas);

	/**
	 * Receives the speed argument callers pass in.
	 */
	protected abstract void startAnimatedScrollingInternal(int speedSign);

	protected abstract void setupAnimatedScrollingStart(Integer x, Integer y);

	protected abstract boolean prepareForward();
}
