/*
 * Draws the page-slide transition: the target page bitmap is drawn still at the origin, and the
 * source page is drawn on top of it, shifted by the drag distance along the current direction. A
 * gray line marks the moving page's edge.
 */
package com.zalratec.animation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class SlideAnimationProvider extends LinearAnimationProvider {
    private final Paint myPaint = new Paint();

    public SlideAnimationProvider(final BitmapManager bitmapManager) {
        super(bitmapManager);
    }

    @Override
    protected void drawInternal(final Canvas canvas) {
        canvas.drawBitmap(getBitmapTo(), 0, 0, myPaint);

        myPaint.setColor(Color.rgb(127, 127, 127));

        if (myDirection.IsHorizontal) {
            final int dX = myEndX - myStartX;
            canvas.drawBitmap(getBitmapFrom(), dX, 0, myPaint);

            // The line follows whichever edge of the moved page is on screen. A positive offset
            // puts its left edge at dX. A negative one puts its right edge at myWidth + dX, e.g.
            // width 480 and dX -100 gives x = 380. No line is drawn at offset 0 or once the page
            // is fully off screen.
            if ((dX > 0) && (dX < myWidth)) {
                canvas.drawLine(dX, 0, dX, myHeight + 1, myPaint);
            } else if ((dX < 0) && (dX > -myWidth)) {
                canvas.drawLine(myWidth + dX, 0, myWidth + dX, myHeight + 1, myPaint);
            }
        } else {
            final int dY = myEndY - myStartY;
            canvas.drawBitmap(getBitmapFrom(), 0, dY, myPaint);

            if ((dY > 0) && (dY < myHeight)) {
                canvas.drawLine(0, dY, myWidth + 1, dY, myPaint);
            } else if ((dY < 0) && (dY > -myHeight)) {
                canvas.drawLine(0, myHeight + dY, myWidth + 1, myHeight + dY, myPaint);
            }
        }
    }
}
