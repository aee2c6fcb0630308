package com.zalratec.animation;

import android.graphics.Bitmap;

import com.zalratec.view.HorizontalReaderView;
import com.zalratec.view.HorizontalReaderView.PageIndex;

/** Keeps the page bitmaps the view draws and the animations show, keyed by page. */
public class BitmapManager {
	private static final int SIZE = 3;
	private final Bitmap[] myBitmaps = new Bitmap[SIZE];
	private final PageIndex[] myIndexes = new PageIndex[SIZE];
	private int myWidth;
	private int myHeight;
	private final HorizontalReaderView myView;

	public BitmapManager(HorizontalReaderView view) {
		myView = view;
	}

	public void changeSize(int w, int h) {
		if (myWidth != w || myHeight != h) {
			myWidth = w;
			myHeight = h;
			clearBitmap();
		}
	}

	public Bitmap getBitmap(PageIndex index) {
		for (int i = 0; i < SIZE; ++i) {
			if (index == myIndexes[i]) {
				return myBitmaps[i];
			}
		}
		final int i = getFreeIndex();
		myIndexes[i] = index;
		if (myBitmaps[i] == null) {
			myBitmaps[i] = Bitmap.createBitmap(Math.max(1, myWidth), Math.max(1, myHeight), Bitmap.Config.RGB_565);
		}
		drawOnBitmap(myBitmaps[i], index);
		return myBitmaps[i];
	}

	protected void drawOnBitmap(Bitmap bitmap, PageIndex index) {
		myView.drawOnBitmap(bitmap, index);
	}

	/** The slot of a page no longer wanted, or else of the one farthest from the current page. */
	private int getFreeIndex() {
		for (int i = 0; i < SIZE; ++i) {
			if (myIndexes[i] == null) {
				return i;
			}
		}
		for (int i = 0; i < SIZE; ++i) {
			if (myIndexes[i] != PageIndex.current) {
				return i;
			}
		}
		return 0;
	}

	/** After a turn forward the next page becomes the current one, and back the previous one. */
	public void shift(boolean forward) {
		for (int i = 0; i < SIZE; ++i) {
			if (myIndexes[i] != null) {
				myIndexes[i] = forward ? myIndexes[i].getPrevious() : myIndexes[i].getNext();
			}
		}
	}

	public void reset() {
		for (int i = 0; i < SIZE; ++i) {
			myIndexes[i] = null;
		}
	}

	public void clearBitmap() {
		reset();
		for (int i = 0; i < SIZE; ++i) {
			if (myBitmaps[i] != null) {
				myBitmaps[i].recycle();
				myBitmaps[i] = null;
			}
		}
	}
}
