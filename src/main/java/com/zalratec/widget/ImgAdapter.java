/*
 * Gives list adapters an image fetch through ImageManager and delays list refreshes while the list
 * scrolls. getImg registers a callback whose completions refresh the adapter at once when idle.
 * During a touch scroll or fling, a completion only sets a flag, and the next idle state flushes
 * it. mBusy changes only if this adapter is also set as the list's scroll listener; otherwise
 * updates apply immediately.
 */
package com.zalratec.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.zalratec.ReaderApplication;
import com.zalratec.control.ImageManager;

public abstract class ImgAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
	private static final String CALLBACK_ID = "ImgAdapter";
	
	private static final String LOG_TAG = "ImgAdapter";

	private OnDataChangedListener mDataChangedListener = null;

	private boolean mBusy = false;
	private boolean mHasDataUpdate = false;

	private int mDefaultImgResId = 0;

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case SCROLL_STATE_IDLE:
			mBusy = false;
			// Pending image updates collected during the scroll are applied with one refresh.
			if (mHasDataUpdate) {
				notifyDataSetChanged();
			}
			break;
		case SCROLL_STATE_TOUCH_SCROLL:
			mBusy = true;
			break;
		case SCROLL_STATE_FLING:
			mBusy = true;
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void notifyDataSetChanged() {
		if (mDataChangedListener != null) {
			mDataChangedListener.notifyDataChanged();
		} else {
			super.notifyDataSetChanged();
		}
	}

	public void setOnDataChangedListener(OnDataChangedListener listener) {
		mDataChangedListener = listener;
	}

	public void setDefaultImgRes(int resId) {
		this.mDefaultImgResId = resId;
	}

	/**
	 * At least one argument is needed, the image URL; an optional second argument is passed as the
	 * last argument of asyncGetImg. The method returns whatever ImageManager returns for the
	 * request.
	 */
	public Bitmap getImg(String... objs) {
		String imgUrl = objs[0];
		String cUrl = null;
		if (objs.length >= 2) {
			cUrl = objs[1];
		}
		// Each adapter has its own callback id, as callbacks with equal ids count once.
		ImageManager.Callback callback = new ImageManager.Callback(CALLBACK_ID + "@" + System.identityHashCode(this)) {
			@Override
			public void notifyDataChanged() {
				// While scrolling, the update is only recorded so that a fling is not interrupted
				// by a refresh.
				if (!mBusy) {
					notifyDataSetChanged();
					mHasDataUpdate = false;
				} else {
					mHasDataUpdate = true;
				}
			}

			@Override
			public void failure(int errCode, String cd) {
			}

			@Override
			public Bitmap getDefaultImage() {
				// A resource id of 0 means no default image, so null is returned; otherwise the
				// resource is decoded on each call.
				if (mDefaultImgResId == 0) {
					return null;
				} else {
					return BitmapFactory.decodeResource(ReaderApplication.getGlobalContext().getResources(), mDefaultImgResId);
				}
			}
		};

		return ImageManager.getInstance().asyncGetImg(imgUrl, callback, cUrl);
	}

	public interface OnDataChangedListener {
		void notifyDataChanged();
	}
}
