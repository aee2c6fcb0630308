/*
 * Wraps an AnimationProvider so PageView and its touch handling can drive it with their own enums.
 * Every call is forwarded one to one. PageView directions and slots, and this class's
 * AnimationState, are converted to the animation package's enums by constant name, so each pair
 * must keep matching names or valueOf throws. Subclasses choose the animation by passing its
 * provider to the constructor.
 */
package com.zalratec.anim;

import android.graphics.Canvas;

import com.zalratec.animation.AnimationProvider;
import com.zalratec.view.HorizontalReaderView;
import com.zalratec.view.PageView;

/** AnimationProvider under the names PageView and TouchHandler call. */
public abstract class PageAnimationProvider {

	/**
	 * Mirrors AnimationProvider.Mode constant for constant, since getState converts by name.
	 */
	public static enum AnimationState {
		NoScrolling(false), ManualScrolling(false), AnimatedScrollingForward(true), AnimatedScrollingBackward(true);

		public final boolean isAutoScrolling;

		AnimationState(boolean isAutoScrolling) {
			this.isAutoScrolling = isAutoScrolling;
		}
	}

	/** Flings slower than this (pixels per second) run the page back. */
	private static final float MIN_FLING_VELOCITY = 100;

	private final AnimationProvider provider;

	protected PageAnimationProvider(AnimationProvider provider) {
		this.provider = provider;
	}

	public AnimationState getState() {
		return AnimationState.valueOf(provider.getMode().name());
	}

	public boolean inProgress() {
		return provider.inProgress();
	}

	public void step() {
		provider.doStep();
	}

	public void draw(Canvas canvas) {
		provider.draw(canvas);
	}

	public void terminate() {
		provider.terminate();
	}

	public void setup(PageView.Direction direction, int width, int height) {
		provider.setup(HorizontalReaderView.Direction.valueOf(direction.name()), width, height);
	}

	public void startAnimatedScrolling(PageView.PageSlot slot, int x, int y, int speed) {
		provider.startFullAnimatedScrolling(HorizontalReaderView.PageIndex.valueOf(slot.name()), x, y, speed);
	}

	public void startManualScrolling(int x, int y) {
		provider.startManualScrolling(x, y);
	}

	public void scrollTo(int x, int y) {
		provider.scrollTo(x, y);
	}

	public void startAutoScrolling(int x, int y, int speed, float velocityX) {
		provider.startAnimatedScrollingAfterManual(x, y, speed, Math.abs(velocityX) > MIN_FLING_VELOCITY);
	}

	/**
	 * Maps the provider's target page for the drag's last point back to a PageView slot by name.
	 */
	public PageView.PageSlot getPageToScrollTo() {
		return PageView.PageSlot.valueOf(provider.getPageToScrollTo().name());
	}

	/**
	 * Asks which page a drag ending at (x, y) would show.
	 */
	public PageView.PageSlot slotForPoint(int x, int y) {
		return PageView.PageSlot.valueOf(provider.getPageToScrollTo(x, y).name());
	}
}
