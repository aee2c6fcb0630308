/*
 * Moves the page in a straight line along the direction's axis. Each doStep adds the speed to the
 * end point, then multiplies the speed by a factor fixed when the run starts. The target page
 * follows the sign of the offset from the drag start.
 */
package com.zalratec.animation;

import com.zalratec.view.HorizontalReaderView.Direction;
import com.zalratec.view.HorizontalReaderView.PageIndex;

/** Moves the page along the direction at a growing speed. */
public abstract class LinearAnimationProvider extends AnimationProvider {
	private float mySpeedFactor = 1;

	protected LinearAnimationProvider(BitmapManager bitmapManager) {
		super(bitmapManager);
	}

	@Override
	public PageIndex getPageToScrollTo(int x, int y) {
		if (myDirection == null) {
			return PageIndex.current;
		}
		final int diff = myDirection.IsHorizontal ? x - myStartX : y - myStartY;
		if (diff == 0) {
			return PageIndex.current;
		}
		// Dragging toward smaller coordinates shows the next page for rightToLeft and up.
		final boolean towardNext = myDirection == Direction.rightToLeft || myDirection == Direction.up;
		return (diff < 0) == towardNext ? PageIndex.next : PageIndex.previous;
	}

	@Override
	protected void startAnimatedScrollingInternal(int speedSign) {
		// speedSign 4 gives 1.5^1 = 1.5, so steps run 15, 22, 33 pixels; 0 keeps them constant,
		// and negative values shrink them.
		mySpeedFactor = (float) Math.pow(1.5, 0.25 * speedSign);
		// The first step happens inside the start call.
		doStep();
	}

	@Override
	protected void setupAnimatedScrollingStart(Integer x, Integer y) {
		// A missing point starts the run from 0 on that axis.
		myEndX = myStartX = x == null ? 0 : x;
		myEndY = myStartY = y == null ? 0 : y;
	}

	@Override
	public void doStep() {
		if (!getMode().Auto) {
			return;
		}
		final int size = myDirection.IsHorizontal ? myWidth : myHeight;
		if (myDirection.IsHorizontal) {
			myEndX += (int) mySpeed;
		} else {
			myEndY += (int) mySpeed;
		}
		mySpeed *= mySpeedFactor;
		final int diff = myDirection.IsHorizontal ? myEndX - myStartX : myEndY - myStartY;
		if (getMode() == Mode.AnimatedScrollingForward) {
			// Forward ends once the page has moved a full width when horizontal, or a full height
			// when vertical.
			if (Math.abs(diff) >= size) {
				terminate();
			}
		} else if (diff == 0 || (diff > 0) == (mySpeed > 0)) {
			// Backward ends once the page is back at (or past) where the drag began.
			terminate();
		}
	}

	@Override
	protected boolean prepareForward() {
		// Any movement along the axis allows forward; a release at the start point runs back.
		final int diff = myDirection.IsHorizontal ? myEndX - myStartX : myEndY - myStartY;
		return diff != 0;
	}
}
