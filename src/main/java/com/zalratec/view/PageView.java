/*
 * Custom View that shows one page of a paginated chapter and animates page turns. Touches go to
 * TouchHandler, which drives the PageAnimationProvider chosen from ReadSetting. onDraw steps that
 * provider each frame, and when a turn finishes, updateAnimation moves curPageIdx or swaps in the
 * pending chapter and shifts the PageDrawer bitmaps. PageRenderer paints page content and the
 * battery level fed by a broadcast receiver, which must be released through
 * unregisterBatteryReceiver. Chapters come from outside through setChapter, and a second chapter
 * waits in nextChapter until a turn crosses into it.
 */
package com.zalratec.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.zalratec.activity.readview.BaseReadViewActivity;
import com.zalratec.anim.PageAnimationProvider;
import com.zalratec.anim.PageCurlProvider;
import com.zalratec.anim.PageDrawer;
import com.zalratec.anim.PageSlideProvider;
import com.zalratec.setting.ReadSetting;
import com.zalratec.util.PageLayouter;
import com.zalratec.util.PageRenderer;
import com.zalratec.util.ScreenUtils;
import com.utils.config.AppConfig;
import com.utils.log.Log.LogUtils;

/**
 * 页面视图
 */
public class PageView extends View implements PageControl {
	private static final String logTag = PageView.class.getSimpleName();

	private BaseReadViewActivity.PageChangeListener pageChangedListener;
	protected PageController pageController;
	protected MenuRequestListener menuListener;
	private TouchHandler touchHandler;
	private PageRenderer batteryView;
	private PageLayouter paginator;
	private PageDrawer pageDrawer;
	private PageAnimationProvider animationProvider;

	/**
	 * Set by clearChapter and cleared by setChapter; while true, nextPage and prevPage keep
	 * reporting a page at a chapter edge.
	 */
	private boolean waitingNewChapter = false;
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent batteryIntent) {
			if (batteryIntent == null)
				return;

			String action = batteryIntent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action) && batteryView != null) {
				// A missing level extra yields -1.
				int level = batteryIntent.getIntExtra("level", -1);
				batteryView.setBatteryLevel(level);
			}
		}
	};
	

	/**
	 * The three bitmap slots around the shown page that the drawer and animation providers work
	 * with.
	 */
	public static enum PageSlot {
		previous, current, next;

		/**
		 * Returns null for next, and previousSlot returns null for previous, as there is no slot
		 * beyond either end.
		 */
		public PageSlot nextSlot() {
			PageSlot res = null;
			switch (this) {
			case previous:
				res = current;
				break;

			case current:
				res = next;
				break;
			}
			return res;
		}

		public PageSlot previousSlot() {
			PageSlot res = null;
			switch (this) {
			case next:
				res = current;
				break;

			case current:
				res = previous;
				break;
			}
			return res;
		}
	}

	protected PageLayouter.Chapter curChapter = null;
	/**
	 * Chapter supplied while another is shown. It is drawn in the previous or next slot and made
	 * current by commitNextChapter when a turn lands on it or goToPage jumps.
	 */
	protected PageLayouter.Chapter nextChapter = null;
	protected int totalChapterNum = 0;
	protected int curPageIdx = 0;
	protected PageLayouter.Page clipArea = null;
	/**
	 * Page last requested through goToPage, reset to -1 once the current page is drawn, so a
	 * repeated turn request before that redraw is ignored by nextPage and prevPage.
	 */
	private int lastPageIdx = -1;

	public PageView(Context context) {
		super(context);
		init();
	}

	/**
	 * Takes over the reading position from another PageControl and stops that control's battery
	 * receiver and drawer, so only the new view keeps listening.
	 */
	public PageView(Context context, PageControl pageControl) {
		super(context);
		init();

		this.curChapter = pageControl.getCurChapter();
		this.totalChapterNum = pageControl.getTotalChapterNum();
		this.curPageIdx = pageControl.getCurPageIdx();

		pageControl.unregisterBatteryReceiver();
	}

	private void init() {
		this.setFocusableInTouchMode(true);
		setDrawingCacheEnabled(false);
		batteryView = new PageRenderer(getContext());
		paginator = PageLayouter.getInstance(getContext());
		pageDrawer = new PageDrawer(this);
		touchHandler = new TouchHandler(this);

		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is sticky, so registering returns the latest intent and the level
		// can be shown before the first broadcast arrives.
		Intent batteryIntent = getContext().registerReceiver(batteryReceiver, filter);
		if (batteryIntent != null) {
			int level = batteryIntent.getIntExtra("level", -1);
			batteryView.setBatteryLevel(level);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (curChapter == null) { // 无章节时绘制静态页
			drawStaticPage(canvas);
		} else { // 正常阅读
			PageAnimationProvider animProvider = getAnimationProvider();
			if (animProvider == null)
				return;

			// Each frame advances the animation once. While auto scrolling, the view reschedules
			// itself; when the step ends the turn, the page change is committed before the new
			// current page is drawn.
			if (animProvider.inProgress()) {
				PageAnimationProvider.AnimationState oldState = animProvider.getState();
				animProvider.step();
				if (animProvider.inProgress()) {
					animProvider.draw(canvas);
					if (animProvider.getState().isAutoScrolling) {
						postInvalidate();
					}
				} else {
					updateAnimation(animProvider, oldState);
					drawCurrentPage(canvas);
				}
			} else {
				drawCurrentPage(canvas);
			}
		}
	}

	@Override
	public void setChapter(PageLayouter.Chapter chapter, int chapterCount) {
		LogUtils.debug(logTag, "go new chapter:" + (chapter == null ? -1 : chapter.chapterIndex));
		// The first chapter becomes current at once. Later ones wait in nextChapter, so the page
		// shown doesn't change until a turn or jump commits them.
		if (curChapter == null) {
			curChapter = chapter;
		} else {
			nextChapter = chapter;
		}

		this.totalChapterNum = chapterCount;
		this.waitingNewChapter = false;
	}

	@Override
	public void goToPage(int pageIdx, PageTurnDirection direction) {
		if (curChapter == null)
			return;

		LogUtils.debug(logTag, "go page:" + pageIdx + " has new " + (nextChapter == null ? 0 : 1));

		lastPageIdx = pageIdx;
		// A running animation is settled first, so its page change is committed before a new one
		// starts.
		PageAnimationProvider animProvider = getAnimationProvider();
		if (animProvider.inProgress()) {
			updateAnimation(animProvider, animProvider.getState());
		}

		MotionEvent lastTouchEvent = touchHandler.getLastEvent();
		switch (direction) {
		// For both animated cases pageIdx is not applied here; curPageIdx moves by one slot in
		// updateAnimation when the turn ends.
		case PRE_PAGE: {
			// Curl turns back from left to right, while other providers set up rightToLeft for
			// both directions.
			if (animProvider instanceof PageCurlProvider) {
				animProvider.setup(Direction.leftToRight, getWidth(), getHeight());
			} else {
				animProvider.setup(Direction.rightToLeft, getWidth(), getHeight());
			}

			// Without a stored touch, the turn starts from a fixed point, e.g. (270, 950) on a
			// 1080 by 1920 view.
			if (lastTouchEvent == null) {
				animProvider.startAnimatedScrolling(PageSlot.previous, getWidth() / 4, getHeight() / 2 - 10, 2);
			} else {
				animProvider.startAnimatedScrolling(PageSlot.previous, (int) lastTouchEvent.getX(), (int) lastTouchEvent.getY(), 2);
			}
		}
			break;

		case NEXT_PAGE: {
			animProvider.setup(Direction.rightToLeft, getWidth(), getHeight());

			// The fallback start point sits on the right, e.g. (810, 970) on a 1080 by 1920 view.
			if (lastTouchEvent == null) {
				animProvider.startAnimatedScrolling(PageSlot.next, getWidth() * 3 / 4, getHeight() / 2 + 10, 2);
			} else {
				animProvider.startAnimatedScrolling(PageSlot.next, (int) lastTouchEvent.getX(), (int) lastTouchEvent.getY(), 2);
			}
		}
			break;

		// Other directions jump without animation: a pending chapter becomes current, the index is
		// clamped into it, and cached page bitmaps are dropped.
		default:
			commitNextChapter();
			this.curPageIdx = clampPageIdx(pageIdx);
			pageDrawer.clearCache();
			break;
		}

		this.postInvalidate();
	}

	@Override
	public boolean nextPage() {
		boolean hasPage = true;
		if (curChapter != null) {
			int pageIdx = curPageIdx + 1;
			if (!isValidPage(pageIdx)) {
				if ((nextChapter == null) && !waitingNewChapter) {
					hasPage = false;
				}
			} else {
				if (pageIdx != lastPageIdx) {
					goToPage(pageIdx, PageTurnDirection.NEXT_PAGE);
				}
			}
		}
		return hasPage;
	}

	@Override
	public boolean prevPage() {
		boolean hasPage = true;
		if (curChapter != null) {
			int pageIdx = curPageIdx - 1;
			if (!isValidPage(pageIdx)) {
				if (nextChapter == null && !waitingNewChapter) {
					hasPage = false;
				}
			} else {
				if (pageIdx != lastPageIdx) {
					goToPage(pageIdx, PageTurnDirection.PRE_PAGE);
				}
			}
		}

		return hasPage;
	}

	@Override
	public int getCurPageIdx() {
		return curPageIdx;
	}

	@Override
	public PageLayouter.Chapter getCurChapter() {
		return curChapter;
	}

	@Override
	public int getTotalPageNum() {
		// Requires a current chapter.
		return curChapter.getPageCount();
	}

	@Override
	public int getTotalChapterNum() {
		return totalChapterNum;
	}

	@Override
	public void unregisterBatteryReceiver() {
		// Releases the page drawer along with the receiver; a PageView built from this one calls
		// it.
		pageDrawer.release();
		getContext().unregisterReceiver(batteryReceiver);
	}

	@Override
	public void setOnPageChangedListener(BaseReadViewActivity.PageChangeListener listener) {
		pageChangedListener = listener;
	}

	@Override
	public void setMenuRequestListener(MenuRequestListener listener) {
		menuListener = listener;
	}

	@Override
	public void setPageController(PageController controller) {
		pageController = controller;
	}

	@Override
	public void refresh() {
		if (curChapter != null) {
			pageDrawer.clearCache();
			postInvalidate();
		}
	}

	@Override
	public void reloadChapter() {
		if (curChapter != null) {
			int oldPageCount = curChapter.getPageCount();
			curChapter = PageLayouter.getInstance(getContext()).paginate(curChapter);
			curPageIdx = adjustPageIdx(curPageIdx, oldPageCount, curChapter.getPageCount());

			pageDrawer.clearCache();
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return touchHandler.handleTouch(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		LogUtils.debug(logTag, String.format(AppConfig.LOCALE, "measure size w:%d h:%d", widthMeasureSpec, heightMeasureSpec));
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		LogUtils.debug(logTag, "onlayout");
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public void relayout() {
		// The usable screen size is used rather than the view's measured size.
		Point size = ScreenUtils.getUsableSize(getContext());
		int w = size.x;
		int h = size.y;
		batteryView.setViewSize(w, h);
		pageDrawer.setSize(w, h);

		if (curChapter != null) {
			int oldPageCount = curChapter.getPageCount();
			curChapter = paginator.paginate(curChapter, w, h);
			curPageIdx = adjustPageIdx(curPageIdx, oldPageCount, curChapter.getPageCount());
			postInvalidate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		LogUtils.debug(logTag, String.format(AppConfig.LOCALE, "change size w:%d h:%d to oldw:%d oldh:%d", w, h, oldw, oldh));
		// Replaces the w and h from the callback with the usable screen size, so both relayout
		// paths paginate to the same dimensions.
		Point size = ScreenUtils.getUsableSize(getContext());
		w = size.x;
		h = size.y;
		batteryView.setViewSize(w, h);
		pageDrawer.setSize(w, h);

		if (curChapter != null) {
			int oldPageCount = curChapter.getPageCount();
			curChapter = paginator.paginate(curChapter, w, h);
			curPageIdx = adjustPageIdx(curPageIdx, oldPageCount, curChapter.getPageCount());
			postInvalidate();
		}
	}

	/**
	 * Keeps one provider and replaces it only when the configured type changes. Any other type
	 * keeps the existing provider, or gets a slide provider when there is none yet.
	 */
	protected PageAnimationProvider getAnimationProvider() {
		ReadSetting.AnimationType anim = ReadSetting.getInstance().getAnimationType();
		if (anim == ReadSetting.AnimationType.Slide) {
			if (animationProvider == null || !(animationProvider instanceof PageSlideProvider)) {
				animationProvider = new PageSlideProvider(pageDrawer);
			}
		} else if (anim == ReadSetting.AnimationType.Fangzhen) {
			if (animationProvider == null || !(animationProvider instanceof PageCurlProvider)) {
				animationProvider = new PageCurlProvider(pageDrawer);
			}
		}

		if (animationProvider == null) {
			animationProvider = new PageSlideProvider(pageDrawer);
		}

		return animationProvider;
	}

	public int getAnimationSpeed() {
		return 2;
	}

	private boolean isValidPage(int curPageIdx2) {
		return curPageIdx2 >= 0 && curPageIdx2 < curChapter.getPageCount();
	}

	/**
	 * With 10 pages, 12 becomes 9 and -3 becomes 0; with zero pages the result is -1.
	 */
	private int clampPageIdx(int pageIdx) {
		if (pageIdx < 0) {
			pageIdx = 0;
		} else if (pageIdx >= curChapter.getPageCount()) {
			pageIdx = curChapter.getPageCount() - 1;
		}

		return pageIdx;
	}

	private void drawPageTo(Bitmap bitmap, PageLayouter.Page page) {
		if (bitmap == null)
			return;

		Canvas canvas = new Canvas(bitmap);
		batteryView.drawPage(canvas, page);
	}

	/**
	 * Fills a slot bitmap with the page that slot shows. A pending chapter supplies its last page
	 * for previous and its first page for next; otherwise the neighbour in the current chapter is
	 * used. With neither, only a debug line is logged and the bitmap is left as is.
	 */
	public void drawPageSlot(Bitmap bitmap, PageSlot slot) {
		if (curChapter == null)
			return;

		LogUtils.debug(logTag, "draw type:" + slot + " idx:" + curPageIdx + " new :" + (nextChapter == null ? 0 : 1));

		switch (slot) {
		case previous:
			if (nextChapter != null) {
				drawPageTo(bitmap, nextChapter.getPage(nextChapter.getPageCount() - 1));
			} else if (curPageIdx > 0) {
				drawPageTo(bitmap, curChapter.getPage(curPageIdx - 1));
			} else {
				LogUtils.debug(logTag, "err2!");
			}
			break;

		case current:
			drawPageTo(bitmap, curChapter.getPage(curPageIdx));
			break;

		case next:
			if (nextChapter != null) {
				drawPageTo(bitmap, nextChapter.getPage(0));
			} else {
				if (curPageIdx + 1 < curChapter.getPageCount()) {
					drawPageTo(bitmap, curChapter.getPage(curPageIdx + 1));
				} else {
					LogUtils.debug(logTag, "err1!");
				}
			}
			break;
		}
	}

	/**
	 * Ends any running animation, then applies it only if it was an animated turn. Moving into a
	 * pending chapter lands on its first or last page; otherwise the index steps by one. The
	 * drawer's cached bitmaps shift the same way, and at a chapter edge with no pending chapter
	 * nothing changes.
	 */
	protected void updateAnimation(PageAnimationProvider animProvider, PageAnimationProvider.AnimationState oldState) {
		if (animProvider.inProgress()) {
			animProvider.terminate();
		}

		// 新页面
		if (oldState == PageAnimationProvider.AnimationState.AnimatedScrollingForward
				|| oldState == PageAnimationProvider.AnimationState.AnimatedScrollingBackward) {
			PageSlot pageSlot = animProvider.getPageToScrollTo();
			if (pageSlot == PageSlot.next) {
				if (nextChapter != null) {
					commitNextChapter();
					curPageIdx = 0;
				} else {
					if (curPageIdx + 1 < curChapter.getPageCount()) {
						curPageIdx = curPageIdx + 1;
					} else {
						return;
					}
				}
				pageDrawer.shift(true);
			} else if (pageSlot == PageSlot.previous) {
				if (nextChapter != null) {
					commitNextChapter();
					curPageIdx = curChapter.getPageCount() - 1;
				} else {
					if (curPageIdx - 1 >= 0) {
						curPageIdx = curPageIdx - 1;
					} else {
						return;
					}
				}
				pageDrawer.shift(false);
			}

			LogUtils.debug(logTag, "pageidx:" + curPageIdx);
		}
	}

	/**
	 * 无章节时绘制静态页
	 */
	private void drawStaticPage(Canvas canvas) {
		// Draws with zero progress and no page, since there is no chapter to read.
		batteryView.setReadPercent(0.0f);
		Bitmap bitmap = pageDrawer.getBitmap(PageSlot.current);
		drawPageTo(bitmap, null);
		canvas.drawBitmap(bitmap, 0, 0, paginator.getBgPaint());
	}

	private void drawCurrentPage(Canvas canvas) {
		if (curChapter == null)
			return;

		// Overall progress in percent is the chapter share plus the page's share of one chapter.
		// Chapter 2 of 10 at page index 3 of 8 gives 2*100/10 + (4*100/8)/10 = 20 + 5 = 25.
		batteryView.setReadPercent(curChapter.chapterIndex * 100 / (float) totalChapterNum + ((curPageIdx + 1) * 100.0f / curChapter.getPageCount())
				/ totalChapterNum);
		Bitmap bitmap = pageDrawer.getBitmap(PageSlot.current);
		drawPageSlot(bitmap, PageSlot.current);
		canvas.drawBitmap(bitmap, 0, 0, paginator.getBgPaint());

		LogUtils.debug(logTag, "PAGE CHANGE:" + curPageIdx + " c:" + curChapter.chapterIndex);

		// Clearing lastPageIdx once this page is on screen allows a turn to the same index again.
		// The listener hears of every redraw of the current page, not only of changes.
		lastPageIdx = -1;
		if (pageChangedListener != null) {
			pageChangedListener.onPageChanged(curChapter.chapterIndex, curPageIdx);
		}
	}

	private void commitNextChapter() {
		if (nextChapter != null) {
			curChapter = nextChapter;
			nextChapter = null;
		}
	}

	/**
	 * Keeps the relative position. Index 5 of 10 pages becomes (int)(5*8/10) = 4 with 8 pages, and
	 * index 3 of 10 becomes ceil(3.6) = 4 with 12 pages.
	 */
	private int adjustPageIdx(int idx, int orgPageCount, int newPageCount) {
		int result = idx;
		if (orgPageCount != newPageCount) {
			float pageRate = (float) idx * newPageCount / orgPageCount;
			// 页数减少时向下取整，页数增加时向上取整
			if (orgPageCount > newPageCount) {
				result = (int) pageRate;
			} else {
				result = (int) Math.ceil(pageRate);
			}
		}

		return result;
	}
	
	public Rect getChangeSourceRect() {
		return batteryView.getChangeSourceRect();
	}

	public static enum Direction {
		leftToRight(true), rightToLeft(true), up(false), down(false);

		public final boolean horizontal;

		private Direction(boolean horizontal) {
			this.horizontal = horizontal;
		}
	}

	@Override
	public void clearChapter() {
		waitingNewChapter = true;
	}
}
