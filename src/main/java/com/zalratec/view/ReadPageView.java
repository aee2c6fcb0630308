/*
 * Shows a reading page that a horizontal line uncovers from top to bottom, with the following page
 * drawn above the line, and turns the page when the line reaches the bottom. The constructor takes
 * the chapter, page index and chapter count from the PageControl it replaces, renders both bitmaps
 * through drawPages and starts scrollStep, which posts itself every FRAME_DELAY ms on the view's
 * handler. Each step advances scrollY. onDraw composites nextBitmap above the line and
 * currentBitmap below it. Page turns go through goToPage, which clamps the index, resets scrollY
 * and renders both bitmaps again.
 */
package com.zalratec.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zalratec.activity.readview.BaseReadViewActivity;
import com.zalratec.setting.ReadSetting;
import com.zalratec.util.PageLayouter;
import com.zalratec.util.PageRenderer;
import com.zalratec.util.ScreenUtils;
import com.zalratec.view.PageControl.MenuRequestListener.MenuAction;
import com.utils.log.Log.Logger;

/**
 * Auto-refresh reading view: a line moves down the page at the speed set in ReadSetting and uncovers
 * the next page above it; at the bottom the page turns. A tap asks for the auto-refresh menu.
 */
public class ReadPageView extends View implements PageControl {

  private static final String TAG = ReadPageView.class.getSimpleName();

  /** Time between two steps of the line. */
  private static final int FRAME_DELAY = 50;

  /**
   * While this is null, drawPages and goToPage do nothing, and a scroll step returns without
   * posting itself again.
   */
  protected PageLayouter.Chapter currentChapter = null;

  /**
   * Divides the chapter part of the read percentage in renderPage.
   */
  protected int totalChapters = 0;

  /**
   * Zero-based index into currentChapter's pages; goToPage keeps it within the chapter.
   */
  protected int currentPageIdx = 0;

  protected MenuRequestListener menuRequestListener;

  /**
   * When set, a finished scroll hands the page turn to its nextPage2 instead of this view's
   * nextPage.
   */
  protected PageController pageController;

  private BaseReadViewActivity.PageChangeListener pageChangeListener;

  /**
   * Draws page content, battery level and read percentage onto the two bitmaps.
   */
  private PageRenderer pageRenderer;

  /**
   * Supplies the background paint for onDraw and repaginates chapters for reloadChapter and
   * relayout.
   */
  private PageLayouter settings;

  /** The page shown under the line, and the next page shown above it. */
  private Bitmap currentBitmap;

  private Bitmap nextBitmap;

  /**
   * Colour and a width of 3 dp are set in the constructor; at density 2 the stroke is 6 px.
   */
  private final Paint linePaint = new Paint();

  /** Position of the line; fractions are kept so that slow speeds still move. */
  private float scrollY = 0;

  /**
   * Stops startScroll from posting a second step loop, which would double the speed; stopScroll
   * clears it.
   */
  private boolean scrolling = false;

  /**
   * Touch-down position, compared with the touch-up position in onTouchEvent against the touch
   * slop.
   */
  private int downX;

  private int downY;

  /**
   * Keeps the renderer's battery level current; -1 is passed when the intent has no level extra.
   */
  private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null && Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
        pageRenderer.setBatteryLevel(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
      }
    }
  };

  private final Runnable scrollStep = new Runnable() {
    @Override
    public void run() {
      if (!scrolling || currentChapter == null) {
        return;
      }
      // Speed 1..20: one page takes 120 s at speed 1 and 6 s at speed 20.
      int height = currentBitmap.getHeight();
      // Worked example at height 1920: speed 20 gives 1920*20*50/120000 = 16 px per step, so 120
      // steps of 50 ms; speed 1 gives 0.8 px per step.
      scrollY += height * ReadSetting.getInstance().getAutoRefreshSpeed() * FRAME_DELAY / 120000f;
      // scrollY is reset here even when nextPage returns false at the chapter's last page, so the
      // line then starts over on the same pages.
      if (scrollY >= height) {
        scrollY = 0;
        if (pageController != null) {
          pageController.nextPage2();
        } else {
          nextPage();
        }
      }
      // Redraws each step, then posts the next step; the loop runs until stopScroll or a null
      // chapter.
      invalidate();
      postDelayed(this, FRAME_DELAY);
    }
  };

  /**
   * Takes over the reading position from the view being replaced and releases its receiver; the
   * line starts moving at once.
   */
  public ReadPageView(Context context, PageControl current) {
    super(context);
    setFocusableInTouchMode(true);
    pageRenderer = new PageRenderer(getContext());
    settings = PageLayouter.getInstance(getContext());
    linePaint.setColor(0xff5a9e3b);
    linePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    // ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the last battery intent and
    // the level is known before the first broadcast.
    Intent battery = getContext().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    if (battery != null) {
      pageRenderer.setBatteryLevel(battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
    }
    // The bitmaps must exist before drawPages renders into them and before onDraw reads their
    // size.
    updateBitmaps();
    currentChapter = current.getCurChapter();
    totalChapters = current.getTotalChapterNum();
    currentPageIdx = current.getCurPageIdx();
    current.unregisterBatteryReceiver();
    drawPages();
    startScroll();
  }

  public void startScroll() {
    if (!scrolling) {
      scrolling = true;
      postDelayed(scrollStep, FRAME_DELAY);
    }
  }

  public void stopScroll() {
    scrolling = false;
    removeCallbacks(scrollStep);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The fraction is dropped: rows 0 to y-1 come from nextBitmap and rows y to h-1 from
    // currentBitmap, with the same source and target rects, so nothing is scaled. At y = 0 only
    // the current page shows.
    int y = (int) scrollY;
    int w = currentBitmap.getWidth();
    int h = currentBitmap.getHeight();
    Paint bg = settings.getBgPaint();
    Rect top = new Rect(0, 0, w, y);
    Rect bottom = new Rect(0, y, w, h);
    canvas.drawBitmap(nextBitmap, top, top, bg);
    canvas.drawBitmap(currentBitmap, bottom, bottom, bg);
    // No line is drawn at the top, before the first step has moved.
    if (y > 0) {
      canvas.drawLine(0, y, w, y, linePaint);
    }
  }

  /** Renders the current page and the one after it (blank at the chapter's end). */
  private void drawPages() {
    if (currentChapter == null) {
      return;
    }
    int count = currentChapter.getPageCount();
    renderPage(new Canvas(currentBitmap), currentPageIdx);
    if (currentPageIdx + 1 < count) {
      renderPage(new Canvas(nextBitmap), currentPageIdx + 1);
    } else {
      // At the chapter's last page the next bitmap gets the renderer's page with a null page, a
      // blank page with the usual frame.
      pageRenderer.drawPage(new Canvas(nextBitmap), null);
    }
    if (pageChangeListener != null) {
      pageChangeListener.onPageChanged(currentChapter.chapterIndex, currentPageIdx);
    }
  }

  private void renderPage(Canvas canvas, int index) {
    // The percentage is set before each page renders, so each bitmap shows its own value. Example:
    // chapter 2 of 10 chapters, page index 4 of 20 pages gives 2*100/10 + 5*100/20/10 = 20 + 2.5 =
    // 22.5.
    pageRenderer.setReadPercent((float) (currentChapter.chapterIndex * 100) / totalChapters
        + (float) ((index + 1) * 100) / currentChapter.getPageCount() / totalChapters);
    pageRenderer.drawPage(canvas, currentChapter.getPage(index));
  }

  private void updateBitmaps() {
    Point point = ScreenUtils.getUsableSize(getContext());
    pageRenderer.setViewSize(point.x, point.y);
    // Both bitmaps are reallocated only when the usable screen size changes; they always share one
    // size, so both are recycled together.
    if (currentBitmap == null || currentBitmap.getWidth() != point.x || currentBitmap.getHeight() != point.y) {
      if (currentBitmap != null) {
        currentBitmap.recycle();
        nextBitmap.recycle();
      }
      // RGB_565 uses 2 bytes per pixel and has no alpha.
      currentBitmap = Bitmap.createBitmap(point.x, point.y, Bitmap.Config.RGB_565);
      nextBitmap = Bitmap.createBitmap(point.x, point.y, Bitmap.Config.RGB_565);
    }
  }

  /**
   * Only stores the chapter and count; nothing is rendered until goToPage or refresh runs.
   */
  @Override
  public void setChapter(PageLayouter.Chapter chapter, int totalChapters) {
    if (chapter != null) {
      Logger.debug(TAG, "go new chapter:" + chapter.chapterIndex);
    }
    currentChapter = chapter;
    this.totalChapters = totalChapters;
  }

  @Override
  public void goToPage(int pageIndex, PageTurnDirection direction) {
    if (currentChapter != null) {
      // Clamps the index into the chapter, ignoring direction: with 10 pages, 12 becomes 9 and -3
      // becomes 0.
      currentPageIdx = Math.max(0, Math.min(currentChapter.getPageCount() - 1, pageIndex));
      scrollY = 0;
      drawPages();
      postInvalidate();
    }
  }

  @Override
  public boolean nextPage() {
    if (currentChapter != null) {
      // Returns false with no change at the last page. With no chapter it returns true and does
      // nothing.
      if (currentPageIdx + 1 >= currentChapter.getPageCount()) {
        return false;
      }
      goToPage(currentPageIdx + 1, PageTurnDirection.NEXT_PAGE);
    }
    return true;
  }

  @Override
  public boolean prevPage() {
    if (currentChapter != null) {
      if (currentPageIdx <= 0) {
        return false;
      }
      goToPage(currentPageIdx - 1, PageTurnDirection.PRE_PAGE);
    }
    return true;
  }

  @Override
  public int getTotalPageNum() {
    // Needs a chapter; a null currentChapter throws here.
    return currentChapter.getPageCount();
  }

  @Override
  public int getCurPageIdx() {
    return currentPageIdx;
  }

  @Override
  public PageLayouter.Chapter getCurChapter() {
    return currentChapter;
  }

  @Override
  public int getTotalChapterNum() {
    return totalChapters;
  }

  /** Also stops the line, since the view is being replaced. */
  @Override
  public void unregisterBatteryReceiver() {
    stopScroll();
    getContext().unregisterReceiver(batteryReceiver);
  }

  @Override
  public void refresh() {
    drawPages();
    postInvalidate();
  }

  @Override
  public void reloadChapter() {
    if (currentChapter != null) {
      currentChapter = settings.paginate(currentChapter);
      // Reopens the same page index after repagination, clamped by goToPage if the page count
      // shrank.
      goToPage(currentPageIdx, PageTurnDirection.JUMP_PAGE);
    }
  }

  @Override
  public void relayout() {
    // The bitmaps are resized first so that goToPage renders at the new size.
    updateBitmaps();
    if (currentChapter != null) {
      Point point = ScreenUtils.getUsableSize(getContext());
      currentChapter = settings.paginate(currentChapter, point.x, point.y);
      goToPage(currentPageIdx, PageTurnDirection.JUMP_PAGE);
    }
  }

  @Override
  public void setOnPageChangedListener(BaseReadViewActivity.PageChangeListener listener) {
    this.pageChangeListener = listener;
  }

  @Override
  public void setMenuRequestListener(MenuRequestListener listener) {
    this.menuRequestListener = listener;
  }

  @Override
  public void setPageController(PageController pageController) {
    this.pageController = pageController;
  }

  @Override
  public void clearChapter() {
    this.currentChapter = null;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Every event is consumed (true), so the move and up events of a gesture reach this view.
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      downX = (int) event.getX();
      downY = (int) event.getY();
    } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
      int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
      // A tap, meaning movement under the slop on both axes, asks for the auto-refresh menu; a
      // drag does nothing.
      if (Math.abs(event.getX() - downX) < slop && Math.abs(event.getY() - downY) < slop
          && menuRequestListener != null) {
        menuRequestListener.onMenuRequest(MenuAction.AUTO_REFRESH);
      }
    }
    return true;
  }
}
