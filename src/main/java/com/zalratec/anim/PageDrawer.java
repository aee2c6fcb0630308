/*
 * Feeds PageView's page bitmaps to the animations. It extends BitmapManager without a
 * HorizontalReaderView, so drawOnBitmap is overridden to draw through the PageView, with page
 * indexes converted to slots by constant name.
 */
package com.zalratec.anim;

import android.graphics.Bitmap;

import com.zalratec.animation.BitmapManager;
import com.zalratec.view.HorizontalReaderView.PageIndex;
import com.zalratec.view.PageView;

/** The page bitmaps of a PageView: BitmapManager under the names PageView calls. */
public class PageDrawer extends BitmapManager {
	private final PageView view;

	public PageDrawer(PageView view) {
		// The base class gets no view here, so drawOnBitmap below must stay overridden.
		super(null);
		this.view = view;
	}

	@Override
	protected void drawOnBitmap(Bitmap bitmap, PageIndex index) {
		view.drawPageSlot(bitmap, PageView.PageSlot.valueOf(index.name()));
	}

	public Bitmap getBitmap(PageView.PageSlot slot) {
		return getBitmap(PageIndex.valueOf(slot.name()));
	}

	public void setSize(int w, int h) {
		changeSize(w, h);
	}

	public void clearCache() {
		reset();
	}

	public void release() {
		clearBitmap();
	}
}
