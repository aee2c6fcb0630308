/*
 * Draws a page-curl transition between the two page bitmaps of the AnimationProvider base and
 * drives its automatic scrolling. setupAnimatedScrollingStart places the start point,
 * startAnimatedScrollingInternal sets how the speed grows, and each doStep moves the end point
 * away from or back to a corner until terminate is called. drawInternal paints the target page,
 * then the flat part of the source page clipped by a fold path, then the curled flap.
 */
package com.zalratec.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.FloatMath;

import com.zalratec.view.HorizontalReaderView;
import com.zalratec.view.HorizontalReaderView.PageIndex;
import com.utils.ColorUtil;

public class CurlAnimationProvider extends AnimationProvider {

	private final Paint myPaint = new Paint();
	private final Paint myBackPaint = new Paint();
	private final Paint myEdgePaint = new Paint();
	final Path myFgPath = new Path();
	final Path myEdgePath = new Path();
	final Path myQuadPath = new Path();
	private float mySpeedFactor = 1;
	private Bitmap myBuffer;
	private volatile boolean myUseCanvasHack = true;

	public CurlAnimationProvider(BitmapManager bitmapManager) {
		super(bitmapManager);
		myBackPaint.setAntiAlias(true);
		myBackPaint.setAlpha(0x40);
		
		myEdgePaint.setAntiAlias(true);
		myEdgePaint.setStyle(Paint.Style.FILL);
		myEdgePaint.setShadowLayer(15, 0, 0, 0xC0000000);
	}

	@Override
	protected void drawInternal(Canvas canvas) {
		if (myUseCanvasHack) {
			if (myBuffer == null || myBuffer.getWidth() != myWidth
					|| myBuffer.getHeight() != myHeight) {
				myBuffer = Bitmap.createBitmap(myWidth, myHeight, getBitmapTo()
						.getConfig());
			}
			final Canvas softCanvas = new Canvas(myBuffer);
			drawInternalNoHack(softCanvas);
			canvas.drawBitmap(myBuffer, 0, 0, myPaint);
		} else {
			try {
				drawInternalNoHack(canvas);
			} catch (UnsupportedOperationException e) {
				// If a canvas throws on a drawing call, this provider switches to the offscreen
				// buffer for good and redraws the frame that way.
				myUseCanvasHack = true;
				drawInternal(canvas);
			}
		}
	}
	
	private void drawInternalNoHack(Canvas canvas) {
		canvas.drawBitmap(getBitmapTo(), 0, 0, myPaint);

		final Bitmap fgBitmap = getBitmapFrom();

		// The curl starts from the page corner nearest the start of the drag.
		final int cornerX = myStartX > myWidth / 2 ? myWidth : 0;
		final int cornerY = myStartY > myHeight / 2 ? myHeight : 0;
		final int oppositeX = Math.abs(myWidth - cornerX);
		final int oppositeY = Math.abs(myHeight - cornerY);

		int x;
		int y;
		if (myDirection.IsHorizontal) {
			x = myEndX;
			// In manual horizontal drags, y is clamped to the corner's half of the page and kept 1
			// px off the edge, so the fold cannot swap corners.
			y = getMode().Auto ? myEndY : cornerY == 0 ? Math.max(1, Math
					.min(myHeight / 2, myEndY)) : Math.max(myHeight / 2, Math
					.min(myHeight - 1, myEndY));
		} else {
			x = getMode().Auto ? myEndX : cornerX == 0 ? Math.max(1, Math
					.min(myWidth / 2, myEndX)) : Math.max(myWidth / 2, Math
					.min(myWidth - 1, myEndX));
			y = myEndY;
		}

		final int dX = Math.max(1, Math.abs(x - cornerX));
		final int dY = Math.max(1, Math.abs(y - cornerY));

		// mX and mY are where the fold meets the corner's two edges. The fold is the perpendicular
		// bisector of the corner and (x, y), so m = (dY²/dX + dX)/2. For corner (0,0) and point
		// (40, 30), integer maths gives mX = (22+40)/2 = 31 and mY = (53+30)/2 = 41.
		final int mX = cornerX == 0 ? (dY * dY / dX + dX) / 2 : cornerX
				- (dY * dY / dX + dX) / 2;
		final int mY = cornerY == 0 ? (dX * dX / dY + dY) / 2 : cornerY
				- (dX * dX / dY + dY) / 2;

		// Half the distance from the touch point to the fold's edge crossing, used as an extra run
		// along the edge so the fold meets it in a curve. It is negated at corner 0 so that mX -
		// sX and mY - sY move away from the corner.
		float sX = FloatMath.sqrt((float) (x - mX) * (x - mX)
				+ (float) (y - cornerY) * (y - cornerY)) / 2;
		if (cornerX == 0) {
			sX = -sX;
		}

		float sY = FloatMath.sqrt((float) (x - cornerX) * (x - cornerX)
				+ (float) (y - mY) * (y - mY)) / 2;
		if (cornerY == 0) {
			sY = -sY;
		}

		// Outline of the part of the source page that stays flat: along the fold, round the far
		// corners, and back into the fold.
		myFgPath.rewind();
		myFgPath.moveTo(x, y);
		myFgPath.lineTo((x + cornerX) / 2, (y + mY) / 2);
		myFgPath.quadTo(cornerX, mY, cornerX, mY - sY);
		if (Math.abs(mY - sY - cornerY) < myHeight) {
			myFgPath.lineTo(cornerX, oppositeY);
		}
		myFgPath.lineTo(oppositeX, oppositeY);
		if (Math.abs(mX - sX - cornerX) < myWidth) {
			myFgPath.lineTo(oppositeX, cornerY);
		}
		myFgPath.lineTo(mX - sX, cornerY);
		myFgPath.quadTo(mX, cornerY, (x + mX) / 2, (y + cornerY) / 2);

		// Both fold curves are filled with the shadowed paint before the source page is drawn, so
		// the shadow shows along the fold.
		myQuadPath.moveTo(mX - sX, cornerY);
		myQuadPath.quadTo(mX, cornerY, (x + mX) / 2, (y + cornerY) / 2);
		canvas.drawPath(myQuadPath, myEdgePaint);
		myQuadPath.rewind();

		myQuadPath.moveTo((x + cornerX) / 2, (y + mY) / 2);
		myQuadPath.quadTo(cornerX, mY, cornerX, mY - sY);
		canvas.drawPath(myQuadPath, myEdgePaint);
		myQuadPath.rewind();

		canvas.save();
		canvas.clipPath(myFgPath);
		canvas.drawBitmap(fgBitmap, 0, 0, myPaint);
		canvas.restore();

		// The flap is filled with the source page's average colour and reaches about 7/8 of the
		// way toward the fold's edge crossings.
		myEdgePaint.setColor(ColorUtil.getAverageColor(fgBitmap));
		myEdgePath.rewind();
		myEdgePath.moveTo(x, y);
		myEdgePath.lineTo((x + cornerX) / 2, (y + mY) / 2);
		myEdgePath.quadTo((3 * cornerX + x) / 4, (3 * mY + y) / 4,
				(7 * cornerX + x) / 8, (7 * mY + y - 2 * sY) / 8);
		myEdgePath.lineTo((7 * mX + x - 2 * sX) / 8, (7 * cornerY + y) / 8);
		myEdgePath.quadTo((3 * mX + x) / 4, (3 * cornerY + y) / 4, (x + mX) / 2,
				(y + cornerY) / 2);
		canvas.drawPath(myEdgePath, myEdgePaint);
	}

	/**
	 * Chosen from the direction and from the half of the page where the drag started. x and y are
	 * not read, and with no direction the page stays current.
	 */
	@Override
	public HorizontalReaderView.PageIndex getPageToScrollTo(int x, int y) {
		PageIndex index;
		if(myDirection == null){
			index = PageIndex.current;
		} else {
			switch (myDirection) {
			case leftToRight:
				index = myStartX < myWidth / 2 ? PageIndex.next : PageIndex.previous;
				break;
			case rightToLeft:
				index = myStartX < myWidth / 2 ? PageIndex.previous : PageIndex.next;
				break;
			case up:
				index = myStartY < myHeight / 2 ? PageIndex.previous : PageIndex.next;
				break;
			case down:
				index = myStartY < myHeight / 2 ? PageIndex.next : PageIndex.previous;
				break;
			default:
				index = PageIndex.current;
			}
		}

		return index;
	}

	@Override
	protected void startAnimatedScrollingInternal(int speedSign) {
		// Per-step multiplier 100^(0.25·speedSign): about 3.16 for +1 (speeding up), about 0.32
		// for -1 (slowing down) and 1 for 0.
		mySpeedFactor = (float) Math.pow(100, 0.25 * speedSign);
		mySpeed *= 1.5;
		doStep();
	}

	@Override
	protected void setupAnimatedScrollingStart(Integer x, Integer y) {
		Integer startX, startY;
		if (x != null && y != null) {
			// A touch start is pulled toward its nearest corner, with each offset capped at a
			// fifth of the page and the cross-axis offset at a third of the main one. For a
			// 1000×1500 page touched at (900, 1400) horizontally, the corner is (1000, 1500), dX =
			// 100, dY = 33, and the start is (900, 1467).
			final int cornerX = x > myWidth / 2 ? myWidth : 0;
			final int cornerY = y > myHeight / 2 ? myHeight : 0;

			int dX = Math.min(Math.abs(x - cornerX), myWidth / 5);
			int dY = Math.min(Math.abs(y - cornerY), myHeight / 5);
			if (myDirection.IsHorizontal) {
				dY = Math.min(dY, dX / 3);
			} else {
				dX = Math.min(dX, dY / 3);
			}
			startX = Math.abs(cornerX - dX);
			startY = Math.abs(cornerY - dY);
		} else if (myDirection.IsHorizontal) {
			final int offset = 3;
			startX = mySpeed < 0 ? myWidth - offset : offset;
			startY = 1;
		} else {
			final int offset = 3;
			startX = 1;
			startY = mySpeed < 0 ? myHeight - offset : offset;
		}
		myEndX = myStartX = startX;
		myEndY = myStartY = startY;
	}

	@Override
	public void doStep() {
		if (!getMode().Auto) {
			return;
		}

		final int speed = (int) Math.abs(mySpeed);
		mySpeed *= mySpeedFactor;

		final int xLimit, yLimit;

		final int cornerX = myStartX > myWidth / 2 ? myWidth : 0;
		final int cornerY = myStartY > myHeight / 2 ? myHeight : 0;
		if (getMode() == Mode.AnimatedScrollingForward) {
			// Forward runs aim a full page past the far side so the flap leaves the view; backward
			// runs aim back at the corner.
			xLimit = cornerX == 0 ? 2 * myWidth : -myWidth;
			yLimit = cornerY == 0 ? 2 * myHeight : -myHeight;
		} else {
			xLimit = cornerX;
			yLimit = cornerY;
		}

		final int dX = Math.abs(myEndX - cornerX);
		final int dY = Math.abs(myEndY - cornerY);
		final int speedX, speedY;
		// The axis with the larger offset moves proportionally faster, so the end point keeps its
		// heading from the corner: dX 10, dY 40 and speed 8 give 8 and 32.
		if (dX == 0 || dY == 0) {
			speedX = speed;
			speedY = speed;
		} else if (dX < dY) {
			speedX = speed;
			speedY = speed * dY / dX;
		} else {
			speedX = speed * dX / dY;
			speedY = speed;
		}

		final boolean xSpeedIsPositive;
		final boolean ySpeedIsPositive;
		if (getMode() == Mode.AnimatedScrollingForward) {
			xSpeedIsPositive = cornerX == 0;
			ySpeedIsPositive = cornerY == 0;
		} else {
			xSpeedIsPositive = cornerX != 0;
			ySpeedIsPositive = cornerY != 0;
		}
		if (xSpeedIsPositive) {
			myEndX += speedX;
			if (myEndX >= xLimit) {
				terminate();
			}
		} else {
			myEndX -= speedX;
			if (myEndX <= xLimit) {
				terminate();
			}
		}
		if (ySpeedIsPositive) {
			myEndY += speedY;
			if (myEndY >= yLimit) {
				terminate();
			}
		} else {
			myEndY -= speedY;
			if (myEndY <= yLimit) {
				terminate();
			}
		}
	}

	@Override
	protected boolean prepareForward() {
		// Forward when the drag along the direction's axis is at least as long as the drag across
		// it; a tie counts as forward.
		final int dY = Math.abs(myEndY - myStartY);
		final int dX = Math.abs(myEndX - myStartX);
		if (myDirection.IsHorizontal) {
			return !(dX < dY);
		} else {
			return !(dY < dX);
		}
	}
}
