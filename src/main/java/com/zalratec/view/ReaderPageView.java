/*
 * Draws the current page of a paginated chapter into an off-screen RGB_565 bitmap and copies that
 * bitmap to the screen in onDraw, reporting each drawn page to a page-change listener. Navigation
 * methods only update currentChapter and currentPageIdx and post an invalidate. Size changes and
 * relayout re-paginate the chapter for the usable screen size and rescale the page index. A
 * battery receiver registered at construction feeds the renderer's battery level until
 * unregisterBatteryReceiver is called. Touch events go to a TouchGestureHandler, which reads the
 * pageController and menuRequestListener fields directly.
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
import com.zalratec.util.PageLayouter;
import com.zalratec.util.PageRenderer;
import com.zalratec.util.ScreenUtils;
import com.utils.log.Log.Logger;

public class ReaderPageView extends View implements PageControl {

  private static final String            tag             = ReaderPageView.class.getSimpleName();
  /**
   * Off-screen buffer sized to the usable screen; pageCanvas draws into it, and updateBitmap
   * replaces both together.
   */
  private Bitmap                         pageBitmap;
  private Canvas                         pageCanvas;
  private PageRenderer                   pageRenderer    = null;                                // 渲染一页的实例
  private PageLayouter                   settings;                                             // 阅读界面设置
  private BaseReadViewActivity.PageChangeListener pageChangedListener; 					 // 翻页监听器
  private TouchGestureHandler            gestureHandler;                                       // 手势处理

  protected PageLayouter.Chapter         currentChapter  = null;                               // 当前显示的章节

  protected int                          totalChapters   = 0;                                  // 总共有多少章

  protected int                          currentPageIdx  = 0;                                  // 章中的第几页

  protected PageLayouter.Page            pageSource      = null;

  protected MenuRequestListener          menuRequestListener;                                  // 菜单操作监听器

  /**
   * Read directly by TouchGestureHandler, which is in the same package, to turn pages on taps and
   * swipes.
   */
  protected PageController               pageController;

  private BroadcastReceiver              batteryReceiver = new BroadcastReceiver() {           // 用于接收系统电池信息

                                                           @Override
                                                           public void onReceive(Context context,
                                                                                 Intent intent) {
                                                             // Only battery-change intents are handled; a missing
                                                             // level extra is passed on as -1.
                                                             if (intent != null
                                                                 && Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                                                               if (pageRenderer != null) {
                                                                 int level = intent.getIntExtra("level",
                                                                     -1);
                                                                 pageRenderer.setBatteryLevel(level);
                                                               }
                                                             }
                                                           }
                                                         };

  public ReaderPageView(Context context) {
    super(context);
    initViews();
  }

  /**
   * Takes over another PageControl's chapter, page index and chapter count and unregisters that
   * view's battery receiver; this view's own receiver was already registered in initViews.
   */
  public ReaderPageView(Context context, PageControl other) {
    super(context);
    initViews();
    currentChapter = other.getCurChapter();
    totalChapters = other.getTotalChapterNum();
    currentPageIdx = other.getCurPageIdx();
    other.unregisterBatteryReceiver();
  }

  private void initViews() {
    setFocusableInTouchMode(true);
    setDrawingCacheEnabled(false);  // no drawing cache
    pageRenderer = new PageRenderer(getContext());
    settings = PageLayouter.getInstance(getContext());
    gestureHandler = new TouchGestureHandler(this);
    // ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the last broadcast and the
    // renderer gets a battery level at once instead of waiting for the next change.
    IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    Intent intent = getContext().registerReceiver(batteryReceiver, filter);
    if (intent != null) {
      int level = intent.getIntExtra("level", -1);
      pageRenderer.setBatteryLevel(level);
    }
    // The bitmap must exist before the first onDraw, which draws into pageCanvas in both branches.
    updateBitmap();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // With no chapter the renderer draws an empty page at 0 percent, and no page-change event is
    // fired.
    if (currentChapter == null) {
      pageRenderer.setReadPercent(0);
      pageRenderer.drawPage(pageCanvas, null);
      canvas.drawBitmap(pageBitmap, 0, 0, settings.getBgPaint());
    } else {
      // Percent is the finished chapters' share plus the part of this chapter read up to the
      // current page. Example: chapter index 2 of 10, page index 4 of 5 pages gives 2*100/10 +
      // 5*100/5/10 = 20 + 10 = 30.
      pageRenderer.setReadPercent((float)(currentChapter.chapterIndex*100)/totalChapters +
    		  (float)((currentPageIdx+1)*100)/currentChapter.getPageCount()/totalChapters);
      pageRenderer.drawPage(pageCanvas, currentChapter.getPage(currentPageIdx));
      canvas.drawBitmap(pageBitmap, 0, 0, settings.getBgPaint());
      Logger.debug(tag, "PAGE CHANGE:" + currentPageIdx + " c:"
          + currentChapter.chapterIndex);
      // Fires on every draw of a chapter page, plain refreshes included, not only on page turns.
      if (pageChangedListener != null)
        pageChangedListener.onPageChanged(currentChapter.chapterIndex, currentPageIdx);
    }
  }

  @Override
  public void setChapter(PageLayouter.Chapter chapter, int totalChapters) {
    if (chapter != null)
      Logger.debug(tag, "go new chapter:" + chapter.chapterIndex);
    currentChapter = chapter;
    this.totalChapters = totalChapters;
  }

  @Override
  public void goToPage(int pageIndex, PageTurnDirection direction) {
    if (currentChapter != null) {
      Logger.debug(tag, "go page:" + pageIndex);
      // Out-of-range indexes are clamped, not rejected; drawing happens later through
      // postInvalidate.
      currentPageIdx = clampPage(pageIndex);
      postInvalidate();
    }
  }

  /**
   * @return 是否成功跳转到下一页
   */
  @Override
  public boolean nextPage() {
    if (currentChapter != null) {
      int nextPageIndex = currentPageIdx + 1;
      // Stepping past either end of the chapter returns false and leaves the page unchanged.
      if (!isPageValid(nextPageIndex)) {
        return false;
      }
      goToPage(nextPageIndex, PageTurnDirection.NEXT_PAGE);
    }
    return true;
  }

  /**
   * @return 是否成功跳转到前一页
   */
  @Override
  public boolean prevPage() {
    if (currentChapter != null) {
      int prevPageIndex = currentPageIdx - 1;
      if (!isPageValid(prevPageIndex)) {
        return false;
      }
      goToPage(prevPageIndex, PageTurnDirection.PRE_PAGE);
    }
    return true;
  }

  // ---------------------------------------------- 获取对象 ----------------------------------------------

  @Override
  public int getCurPageIdx() {
    return currentPageIdx;
  }

  @Override
  public PageLayouter.Chapter getCurChapter() {
    return currentChapter;
  }

  @Override
  public int getTotalPageNum() {
    // Requires a chapter to be set.
    return currentChapter.getPageCount();
  }

  @Override
  public int getTotalChapterNum() {
    return totalChapters;
  }

  // ---------------------------------------------- 注册接收器 ----------------------------------------------

  @Override
  public void unregisterBatteryReceiver() {
    // Android throws if a receiver that is not registered is removed, and the receiver is
    // registered only in initViews, so this should run once per view.
    getContext().unregisterReceiver(batteryReceiver);
  }

  @Override
  public void setOnPageChangedListener(BaseReadViewActivity.PageChangeListener listener) {
    this.pageChangedListener = listener;
  }

  @Override
  public void setMenuRequestListener(MenuRequestListener listener) {
    this.menuRequestListener = listener;
  }

  @Override
  public void setPageController(PageController listener) {
    this.pageController = listener;
  }

  // ---------------------------------------------- 其他 ----------------------------------------------

  /**
   * 重绘
   */
  @Override
  public void refresh() {
    if (currentChapter != null) {
      postInvalidate();
    }
  }

  /**
   * 重新加载当前章节
   */
  @Override
  public void reloadChapter() {
    if (currentChapter != null) {
      // The old page count is taken before re-pagination so remapPage can scale the index to the
      // new count.
      int pageCount = currentChapter.getPageCount();
      // Re-paginates with the layouter's current settings and no explicit size, whereas relayout
      // and onSizeChanged pass the usable screen dimensions.
      currentChapter = PageLayouter.getInstance(getContext()).paginate(currentChapter);
      currentPageIdx = remapPage(currentPageIdx, pageCount, currentChapter.getPageCount());
      postInvalidate();
    }
  }

  /**
   * 手势事件处理
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return gestureHandler.onTouch(event);
  }

  /**
   * 重新布局
   */
  @Override
  public void relayout() {
    // Uses the usable screen size, not this view's measured size, for both the renderer and
    // pagination.
    Point point = ScreenUtils.getUsableSize(getContext());
    int w = point.x;
    int h = point.y;
    pageRenderer.setViewSize(w, h);
    updateBitmap();
    if (currentChapter != null) {
      int pages = currentChapter.getPageCount();
      currentChapter = settings.paginate(currentChapter, w, h);
      currentPageIdx = remapPage(currentPageIdx, pages,
          currentChapter.getPageCount());
      postInvalidate();
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    Logger.debug(tag, String.format("change size w:%d h:%d to oldw:%d oldh:%d",
        w, h, oldw, oldh));
    // The w and h arguments are only logged; sizing again comes from the usable screen size,
    // repeating relayout's steps.
    Point point = ScreenUtils.getUsableSize(getContext());
    int newW = point.x, newH = point.y;
    pageRenderer.setViewSize(newW, newH);
    updateBitmap();
    if (currentChapter != null) {
      int pages = currentChapter.getPageCount();
      currentChapter = settings.paginate(currentChapter, newW, newH);
      currentPageIdx = remapPage(currentPageIdx, pages,
          currentChapter.getPageCount());
      postInvalidate();
    }
  }

  private boolean isPageValid(int p) {
    // Valid indexes run from 0 to pageCount - 1; without a chapter no index is valid.
    return currentChapter == null ? false : (p >= 0 && p < currentChapter.getPageCount());
  }

  private int clampPage(int p) {
    // Example with 5 pages: -1 becomes 0, 7 becomes 4 and 3 stays 3.
    if (currentChapter == null)
      return 0;
    if (p < 0)
      return 0;
    if (p >= currentChapter.getPageCount())
      return currentChapter.getPageCount() - 1;
    return p;
  }

  private int remapPage(int pageIndex, int oldPageCount, int newPageCount) {
    // Scales the index by newPageCount / oldPageCount, rounding down when the chapter shrank and
    // up when it grew. Example: index 7 of 10 pages becoming 5 gives 3.5, stored as 3; index 1 of
    // 4 becoming 6 gives 1.5, stored as 2. Equal counts keep the index.
    if (oldPageCount != newPageCount) {
      float f = (float) pageIndex * (float) (newPageCount) / (float) oldPageCount;
      if (oldPageCount > newPageCount) {
        pageIndex = (int) f;
      } else {
        pageIndex = (int) Math.ceil(f);
      }
    }
    return pageIndex;
  }

  public Rect getChangeSourceRect() {
    return pageRenderer.getChangeSourceRect();
  }

  private void updateBitmap() {
    Point point = ScreenUtils.getUsableSize(getContext());
    // The bitmap ends up point.x wide and point.y high, since h holds x and w holds y; the old one
    // is recycled and rebuilt only when either dimension differs.
    int w = point.y;
    int h = point.x;
    if (pageBitmap != null) {
      if (pageBitmap.getWidth() != h || pageBitmap.getHeight() != w) {
        pageBitmap.recycle();
        pageBitmap = Bitmap.createBitmap(h, w, Bitmap.Config.RGB_565);
        pageCanvas = new Canvas(pageBitmap);
      }
    } else {
      pageBitmap = Bitmap.createBitmap(h, w, Bitmap.Config.RGB_565);
      pageCanvas = new Canvas(pageBitmap);
    }
  }

  @Override
  public void clearChapter() {
    // Only the chapter is dropped; currentPageIdx and totalChapters keep their values, and no
    // redraw is posted.
    this.currentChapter = null;
  }

}
