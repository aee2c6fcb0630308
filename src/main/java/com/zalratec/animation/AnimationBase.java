/*
 * Drives a time-based animation by reading elapsed time on each frame. start records the start
 * time, notifies the listener and runs InternalAnimation once straight away. Each run passes
 * elapsed/duration through the interpolator to the subclass's doAnimation, then either finishes or
 * asks FrameAnimationController for another frame. stop clears mAnimating, so a frame that is
 * already queued does nothing, and finish runs at most once per start.
 */
package com.zalratec.animation;

import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.zalratec.widget.FrameAnimationController;

public abstract class AnimationBase {
	interface AnimationListener {
        void onAnimationStart(AnimationBase animation);
        void onAnimationEnd(AnimationBase animation);
    }

    private final class InternalAnimation implements Runnable {
        @Override
        public void run() {
            if (mAnimating) {
                // Fraction of the duration that has passed: 150 ms into a 300 ms run gives 0.5. It
                // is not clamped, so the last frame can pass a value above 1.0f.
                final float input = (AnimationUtils.currentAnimationTimeMillis() - mStart) / (float) mDuration;
                final float cur = getInterpolator().getInterpolation(input);
                doAnimation(cur);

                if (input >= 1.0f) {
                    mAnimating = false;
                    finish();
                } else {
                    FrameAnimationController.requestAnimationFrame(this);
                }
            }
        }
    }

    AnimationListener mListener = null;	
	Interpolator mInterpolator = null;
	boolean mAnimating = false;
	private InternalAnimation mRunnable = null;
	
	/**
	 * The default of 1 ms keeps the division in run from being by zero when setDuration is never
	 * called.
	 */
	long mDuration = 1;
    long mStart = 0;
	
    public AnimationBase() {
    	mAnimating = false;
    }
	    
    public void start() {
    	mAnimating = true;
        mStart = AnimationUtils.currentAnimationTimeMillis();

        if (mListener != null) {
            mListener.onAnimationStart(this);
        }

        if (mRunnable == null) {
        	mRunnable = new InternalAnimation();
        }

        mRunnable.run();
    }

    public void stop() {
        if (mAnimating) {
            mAnimating = false;
            finish();
        }
    }

    public void setInterpolator(final Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    public void setAnimationListener(final AnimationListener listener) {
        mListener = listener;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    /**
     * Created lazily as a linear curve, so doAnimation gets the plain elapsed fraction unless
     * another interpolator is set.
     */
    private Interpolator getInterpolator() {
        if (mInterpolator == null) {
        	mInterpolator = new LinearInterpolator();
        }

        return mInterpolator;
    }

    protected void finish() {
        if (mListener != null) {
            mListener.onAnimationEnd(this);
        }
    }

    protected abstract void doAnimation(float interpolatedTime);
}
