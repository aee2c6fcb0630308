/*
 * Shows a paginated chapter full screen and turns pages with a slide or curl animation, chosen
 * from the read settings on every use. goChapter stages a chapter, and goPage, nextPage and
 * prePage either start an animated turn or jump straight to a page. onDraw advances the animation
 * one step per frame, and when it ends finishAnimation commits the new page index and shifts the
 * cached page bitmaps. A staged chapter becomes current when a turn into it completes or when a
 * direct jump is made. Battery broadcasts feed the level shown on each page, and destory
 * unregisters that receiver and frees the bitmaps.
 */
package com.zalratec.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.zalratec.view.PageControl.MenuRequestListener;
import com.zalratec.activity.readview.BaseReadViewActivity.PageChangeListener;
import com.zalratec.animation.AnimationProvider;
import com.zalratec.animation.AnimationProvider.Mode;
import com.zalratec.animation.BitmapManager;
import com.zalratec.animation.CurlAnimationProvider;
import com.zalratec.animation.SlideAnimationProvider;
import com.zalratec.setting.ReadSetting;
import com.zalratec.setting.ReadSetting.AnimationType;
import com.zalratec.utils.ChapterPageFactory;
import com.zalratec.utils.ChapterPageFactory.Page;
import com.zalratec.utils.ChapterPageFactory.ParsedChapter;
import com.zalratec.utils.DrawHelper;
import com.utils.log.Log;

public class HorizontalReaderView extends View implements ReaderView {

	private static final String LOG_TAG = HorizontalReaderView.class.getSimpleName();
	/**
	 * Speed passed to every animated page turn started by goPage.
	 */
	private static final int PAGE_ANIMATION_SPEED = 1;

	protected ParsedChapter mChapter = null;
	/**
	 * Staged chapter that is drawn as the neighbouring page until changeChapter makes it current.
	 */
	protected ParsedChapter mNewChapter = null;
	protected int mTotalChapterNum = 0;
	protected int mCurPageIdx = 0;
	protected Page mLastPage = null;
	private PageChangeListener mPageChangedListener;
	protected MenuRequestListener mMenuRequestListener;
	private HorizontalReaderViewEventHandler mEventHandler;
	protected PageController mPageController;
	private ChapterPageFactory mChapterPageFactory;

	/**
	 * Target index of the turn in progress, or -1 when none; nextPage and prePage skip a request
	 * for the same target, and each static draw resets it.
	 */
	private int mToPage = -1;

	public int getAnimationSpeed() {
		return PAGE_ANIMATION_SPEED;
	}

	private BitmapManager mBitmapManager;
	private AnimationProvider mAnimationProvider;
	private DrawHelper mDrawHelper = null;
	/**
	 * Reads the "level" extra, or -1 when it is missing, and hands it to the draw helper.
	 */
	private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				if (mDrawHelper != null) {
					int level = intent.getIntExtra("level", -1);
					mDrawHelper.setBatteryLevel(level);
				}
			}
		}
	};

	public HorizontalReaderView(Context context) {
		super(context);
		init();
	}

	/**
	 * Takes the chapter and page index from the view being replaced, then calls its destory so its
	 * receiver and bitmaps are released.
	 */
	public HorizontalReaderView(Context context, ReaderView old) {
		super(context);
		init();
		mChapter = old.getCurChapter();
		mTotalChapterNum = old.getTotalPageNum();
		mCurPageIdx = old.getCurPageIdx();
		old.destory();
	}

	private void init() {
		setFocusableInTouchMode(true);
		setDrawingCacheEnabled(false);

		mDrawHelper = new DrawHelper(getResources());
		mChapterPageFactory = ChapterPageFactory.getInstance();
		mBitmapManager = new BitmapManager(this);
		mEventHandler = new HorizontalReaderViewEventHandler(this);
		// 判断充电状态的广播
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// For this sticky broadcast, registerReceiver returns the last battery intent at once, so
		// a level is set before the first change arrives.
		Intent batteryStatus = getContext().registerReceiver(mBatteryReceiver, intentFilter);
		if (batteryStatus != null) {
			int level = batteryStatus.getIntExtra("level", -1);
			mDrawHelper.setBatteryLevel(level);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mChapter == null) {
			return;
		}
		AnimationProvider provider = getAnimationProvider();
		if (provider == null) {
			return;
		}
		if (provider.inProgress()) {
			Mode oldMode = provider.getMode();
			provider.doStep();
			if (provider.inProgress()) {
				provider.draw(canvas);
				if (provider.getMode().Auto) {
					postInvalidate();
				}
			} else {
				finishAnimation(provider, oldMode);
				onDrawStatic(canvas);
			}
		} else {
			onDrawStatic(canvas);
		}
	}

	@Override
	public void goChapter(ParsedChapter chapter, int totalChapterNum) {

		Log.debug("test", "go new chapter:" + chapter.mChapterIndex);
		if (mChapter == null) {
			mChapter = chapter;
		} else {
			mNewChapter = chapter;
		}
		mTotalChapterNum = totalChapterNum;

	}

	@Override
	public void goPage(int pageIdx, EventType type) {
		Log.debug("test", "go page:" + pageIdx + " has new " + (mNewChapter == null ? 0 : 1));
		mToPage = pageIdx;
		AnimationProvider provider = getAnimationProvider();
		if (provider.inProgress()) {
			Mode oldMode = provider.getMode();
			finishAnimation(provider, oldMode);
		}
		switch (type) {
		case PRE_PAGE:
			provider.setup(Direction.rightToLeft, getWidth(), getHeight());
			provider.startFullAnimatedScrolling(PageIndex.previous, getWidth() / 2 - 10, getHeight() / 2 - 10, PAGE_ANIMATION_SPEED);
			break;
		case NEXT_PAGE:
			provider.setup(Direction.rightToLeft, getWidth(), getHeight());
			provider.startFullAnimatedScrolling(PageIndex.next, getWidth() / 2 + 10, getHeight() / 2 + 10, PAGE_ANIMATION_SPEED);
			break;
		default:
			changeChapter();
			mCurPageIdx = verifyPageIdx(pageIdx);
			mBitmapManager.reset();
		}
		postInvalidate();
	}

	@Override
	public boolean nextPage() {
		if (mChapter == null) {
			return true;
		}
		int pageIdx = mCurPageIdx + 1;
		if (!checkPageLimit(pageIdx)) {
			return false;
		} else {
			if (pageIdx != mToPage) {
				goPage(pageIdx, EventType.NEXT_PAGE);
			}
			return true;
		}
	}

	@Override
	public boolean prePage() {
		if (mChapter == null) {
			return true;
		}
		int pageIdx = mCurPageIdx - 1;
		if (!checkPageLimit(pageIdx)) {
			return false;
		} else {
			if (pageIdx != mToPage) {
				goPage(pageIdx, EventType.PRE_PAGE);
			}
			return true;
		}
	}

	@Override
	public int getCurPageIdx() {
		return mCurPageIdx;
	}

	@Override
	public ParsedChapter getCurChapter() {
		return mChapter;
	}

	@Override
	public int getTotalPageNum() {
		return mChapter.getPageCount();
	}

	@Override
	public void destory() {
		mBitmapManager.clearBitmap();
		getContext().unregisterReceiver(mBatteryReceiver);
	}

	@Override
	public void setOnPageChangedListener(PageChangeListener listener) {
		mPageChangedListener = listener;
	}

	@Override
	public void setMenuRequestListener(MenuRequestListener listener) {
		mMenuRequestListener = listener;
	}

	@Override
	public void setPageController(PageController controller) {
		mPageController = controller;
	}

	@Override
	public void refresh() {
		// Resetting the bitmap manager makes the next draw repaint the current page from scratch.
		if (mChapter != null) {
			mBitmapManager.reset();
			postInvalidate();
		}
	}

	@Override
	public void onFontSizeChange() {
		if (mChapter != null) {
			int oldChapterSize = mChapter.getPageCount();
			mChapter = ChapterPageFactory.getInstance().reparseChapterWithFontsChanged(mChapter);
			mCurPageIdx = chapterSizeChange(mCurPageIdx, oldChapterSize, mChapter.getPageCount());
			mBitmapManager.reset();
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mEventHandler.onTouchEvent(event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Log.debug(LOG_TAG, String.format("change size w:%d h:%d to oldw:%d oldh:%d", w, h, oldw, oldh));
		if ((w != oldw) || (h != oldh)) {
			mDrawHelper.setScreenSize(w, h);
			mBitmapManager.changeSize(w, h);
			if (mChapter != null) {
				int oldChapterSize = mChapter.getPageCount();
				mChapter = mChapterPageFactory.reparseChapterWithSizeChanged(mChapter, w, h);
				mCurPageIdx = chapterSizeChange(mCurPageIdx, oldChapterSize, mChapter.getPageCount());
				postInvalidate();
			}
		}
	}

	/**
	 * A provider is only recreated when the setting names a different kind; any other setting
	 * keeps the existing provider, or a slide provider when none exists.
	 */
	protected AnimationProvider getAnimationProvider() {
		AnimationType type = ReadSetting.getInstance().getAnimationType();
		if (type == AnimationType.Slide) {
			if ((mAnimationProvider == null) || !(mAnimationProvider instanceof SlideAnimationProvider)) {
				mAnimationProvider = new SlideAnimationProvider(mBitmapManager);
			}
		} else if (type == AnimationType.Fangzhen) {
			if ((mAnimationProvider == null) || !(mAnimationProvider instanceof CurlAnimationProvider)) {
				mAnimationProvider = new CurlAnimationProvider(mBitmapManager);
			}
		}
		if (mAnimationProvider == null) {
			mAnimationProvider = new SlideAnimationProvider(mBitmapManager);
		}
		return mAnimationProvider;
	}

	/**
	 * Valid indices are 0 to pageCount - 1.
	 */
	private boolean checkPageLimit(int pageIdx) {
		return (pageIdx >= 0) && (pageIdx < mChapter.getPageCount());
	}

	/**
	 * Clamps instead of rejecting: in a 12-page chapter, 15 becomes 11 and -2 becomes 0.
	 */
	private int verifyPageIdx(int pageIdx) {
		if (pageIdx < 0) {
			pageIdx = 0;
		} else if (pageIdx >= mChapter.getPageCount()) {
			pageIdx = mChapter.getPageCount() - 1;
		}
		return pageIdx;
	}

	private void drawOnBitmap(Bitmap b, Page page) {
		Canvas c = new Canvas(b);
		mDrawHelper.drawPage(c, page);
	}

	/**
	 * A staged chapter takes priority for neighbours: previous is its last page and next is its
	 * first; with no staged chapter an index beyond the current chapter is logged and nothing is
	 * drawn.
	 */
	public void drawOnBitmap(Bitmap bitmap, PageIndex index) {
		Log.debug("test", "draw type:" + index + " idx:" + mCurPageIdx + " new :" + (mNewChapter == null ? 0 : 1));
		switch (index) {
		case previous:
			if (mNewChapter != null) {
				drawOnBitmap(bitmap, mNewChapter.getPage(mNewChapter.getPageCount() - 1));
			} else if (mCurPageIdx > 0) {
				drawOnBitmap(bitmap, mChapter.getPage(mCurPageIdx - 1));
			} else {
				Log.debug("test", "err!");
			}
			break;
		case current:
			drawOnBitmap(bitmap, mChapter.getPage(mCurPageIdx));
			break;
		case next:
			if (mNewChapter != null) {
				drawOnBitmap(bitmap, mNewChapter.getPage(0));
			} else if (mCurPageIdx + 1 < mChapter.getPageCount()) {
				drawOnBitmap(bitmap, mChapter.getPage(mCurPageIdx + 1));
			} else {
				Log.debug("test", "err!");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Only a forward scroll commits a page change. At a chapter edge with no staged chapter it
	 * returns before shifting the bitmaps, so the index and cache stay put.
	 */
	protected void finishAnimation(final AnimationProvider provider, Mode oldMode) {
		if (provider.inProgress()) {
			provider.terminate();
		}
		if (oldMode == Mode.AnimatedScrollingForward) {
			PageIndex index = provider.getPageToScrollTo();
			if (index == PageIndex.next) {
				if (mNewChapter != null) {
					changeChapter();
					mCurPageIdx = 0;
				} else {
					if (mCurPageIdx + 1 >= mChapter.getPageCount()) {
						return;
					}
					mCurPageIdx++;
				}
				mBitmapManager.shift(true);
			} else if (index == PageIndex.previous) {
				if (mNewChapter != null) {
					changeChapter();
					mCurPageIdx = mChapter.getPageCount() - 1;
				} else {
					if (mCurPageIdx - 1 < 0) {
						return;
					}
					mCurPageIdx--;
				}
				mBitmapManager.shift(false);
			}
			Log.debug("test", "pageidx:" + mCurPageIdx);
		}
	}

	private void onDrawStatic(Canvas canvas) {
		if (mChapter == null) {
			return;
		}
		// Overall progress: chapter 2 of 10, page 3 of 5 gives 2*100/10 + 3*100/5/10 = 20 + 6 = 26
		// percent.
		mDrawHelper.setChapterPercent((float) (mChapter.mChapterIndex * 100) / mTotalChapterNum + (mCurPageIdx + 1) * 100f
				/ mChapter.getPageCount() / mTotalChapterNum);

		Bitmap bmp = mBitmapManager.getBitmap(PageIndex.current);
		drawOnBitmap(bmp, PageIndex.current);
		canvas.drawBitmap(bmp, 0, 0, mChapterPageFactory.getTextPaint());
		Log.debug("test", "PAGE CHANGE:" + mCurPageIdx + " c:" + mChapter.mChapterIndex);
		// Clearing the target here lets the next request for any page start a new turn.
		mToPage = -1;
		if (mPageChangedListener != null) {
			mPageChangedListener.onPageChanged(mChapter.mChapterIndex, mCurPageIdx);
		}
	}

	private void changeChapter() {
		if (mNewChapter != null) {
			mChapter = mNewChapter;
			mNewChapter = null;
		}
	}

	/**
	 * Keeps the relative position: page 5 of 10 in 8 pages is 4.0, giving 4; page 3 of 10 in 15
	 * pages is 4.5, rounded up to 5 when the chapter grows; equal sizes return the index
	 * unchanged.
	 */
	private int chapterSizeChange(int oldChapterIdx, int oldChapterSize, int curChapterSize) {
		if (oldChapterSize != curChapterSize) {
			// oldChapterIdx / oldChapterSize = curChapterIdx / curChapterSize
			float chapterIdx = ((float) (oldChapterIdx)) * curChapterSize / oldChapterSize;
			if (oldChapterSize > curChapterSize) {
				oldChapterIdx = (int) chapterIdx;
			} else {
				oldChapterIdx = (int) Math.ceil(chapterIdx);
			}
		}
		return oldChapterIdx;
	}

	/********************************************************************************************/
	/* public type */
	public static enum Direction {
		/**
		 * Only leftToRight and rightToLeft are horizontal.
		 */
		leftToRight(true), rightToLeft(true), up(false), down(false);

		Direction(final boolean isHorizontal) {
			IsHorizontal = isHorizontal;
		}

		public final boolean IsHorizontal;
	}

	public static enum PageIndex {
		previous, current, next;

		/**
		 * Returns null when called on next, since nothing follows it.
		 */
		public PageIndex getNext() {
			PageIndex ret = null;
			switch (this) {
			case previous:
				ret = current;
				break;
			case current:
				ret = next;
				break;
			default:
				break;
			}
			return ret;
		}

		/**
		 * Returns null when called on previous, since nothing comes before it.
		 */
		public PageIndex getPrevious() {
			PageIndex ret = null;
			switch (this) {
			case current:
				ret = previous;
				break;
			case next:
				ret = current;
				break;
			default:
				break;
			}
			return ret;
		}
	}
}
