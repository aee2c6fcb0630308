/*
 * Declares the contract between the reader activity and a page view: chapter and page navigation,
 * render triggers, and hooks for page-change, menu-request and page-turn listeners. ReaderPageView
 * implements it, and its constructor can copy chapter, page and chapter-count state from another
 * implementation through the getters declared here.
 */
package com.zalratec.view;

import com.zalratec.activity.readview.BaseReadViewActivity;
import com.zalratec.util.PageLayouter;

public interface PageControl {
  /**
   * 菜单操作回调
   */
  public static interface MenuRequestListener {
    public enum MenuAction {
      Menu, AUTO_REFRESH, AUTO_SPEEK, EXIT_AUTO_SPEEK, CHANGE_SOURCE, MENU_SHOW, MENU_HIDE
    };
    /**
     * TouchGestureHandler calls this for Menu and CHANGE_SOURCE and does not read the boolean
     * result.
     */
    public boolean onMenuRequest(MenuAction action);
  }

  /** 翻页方式 **/
  public enum PageTurnDirection {
    NEXT_PAGE,      // 向后翻页
    PRE_PAGE,       // 向前翻页
    JUMP_PAGE       // 直接跳转
  }

  /**
   * 设置当前渲染章节
   *
   * @param chapter
   *            显示的章节
   */
  public void setChapter(PageLayouter.Chapter chapter, int totalChapters);
  /**
   * 翻到章中的某一页
   *
   * @param pageIndex
   *            要翻到的章中的index
   */
  public void goToPage(int pageIndex, PageTurnDirection direction);
  /**
   * 翻到下一页
   *
   * @return 是否成功的翻到了下一页. 如果章节已经没有下一页了, 那么返回false
   */
  public boolean nextPage();
  /**
   * 翻到上一页
   *
   * @return 是否成功的翻到了上一页. 如果章节已经没有上一页了, 那么返回false
   */
  public boolean prevPage();
  /**
   * 获取章中的所有页数
   *
   * @return 本章中的所有的页数
   */
  public int getTotalPageNum();
  /**
   * 获取当前显示的章中的页index
   */
  public int getCurPageIdx();
  /**
   * 获取当前被渲染的章
   *
   */
  public PageLayouter.Chapter getCurChapter();

  public int getTotalChapterNum();
  /**
   * 取消注册电池信息接收器
   */
  public void unregisterBatteryReceiver();
  /**
   * 通知进行渲染
   */
  public void refresh();
  /**
   * 重新加载当前章节, 类似于刷新当前页
   */
  public void reloadChapter();

  public void relayout();

  public void setOnPageChangedListener(BaseReadViewActivity.PageChangeListener listener);

  public void setMenuRequestListener(MenuRequestListener listener);

  /**
   * Taps and swipes handled by TouchGestureHandler turn pages through this controller, not through
   * nextPage or prevPage.
   */
  public void setPageController(PageController pageController);

  void clearChapter();

  public interface PageController {
    public void prevPage();
    public void nextPage2();
  }
}
