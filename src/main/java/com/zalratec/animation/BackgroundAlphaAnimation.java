/*
 * Fades a PopupWindow's background drawable between two alpha levels given in 0..1, scaled to
 * 0..255.
 */
package com.zalratec.animation;

import android.widget.PopupWindow;

public class BackgroundAlphaAnimation extends AnimationBase {
    private PopupWindow mBackground;
    private float mFrom;
    private float mTo;
	
    public BackgroundAlphaAnimation(PopupWindow background, final float from, final float to) {
        mBackground = background;
        mFrom = from;
        mTo = to;
    }

    @Override
    protected void doAnimation(float interpolatedTime) {
        // From 0 to 0.5 at time 0.5 gives 0.25, which is set as 63 after truncation.
        final float alpha = mFrom + ((mTo - mFrom) * interpolatedTime);

        mBackground.getBackground().setAlpha((int)(alpha * 255));
    }

    @Override
    public void finish() {
        // Sets the exact end alpha, so an overshooting last frame or an early stop still ends on
        // mTo.
        mBackground.getBackground().setAlpha((int)(mTo * 255));
        super.finish();
    }
};
