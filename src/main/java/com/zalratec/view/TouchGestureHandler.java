/*
 * Turns raw touch events on a ReaderPageView into swipes and taps. ACTION_DOWN records the start
 * point, and ACTION_MOVE flags a drag once either axis moves past the system touch slop. On
 * ACTION_UP a drag turns the page by swipe direction, while a release still within the slop radius
 * goes to onTap. onTap maps screen zones to previous page, next page, the change-source action or
 * the menu through the view's pageController and menuRequestListener.
 */
package com.zalratec.view;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.zalratec.util.ScreenUtils;
import com.zalratec.view.PageControl.MenuRequestListener.MenuAction;

public class TouchGestureHandler {

  private static final String       tag = TouchGestureHandler.class.getSimpleName();

  private ReaderPageView            view;

  private int                       downX;
  private int                       downY;
  private boolean                   isDragging;
  /**
   * Squared so the tap test compares distances without a square root; for a slop of 8 this is 64.
   */
  private int                       touchSlopSquared;	//滑动距离阈值的平方

  public TouchGestureHandler(ReaderPageView v) {
    view = v;																//ReaderPageView是PageControl接口的实现
    ViewConfiguration configuration = ViewConfiguration.get(view.getContext());
    int touchSlop = configuration.getScaledTouchSlop();
    touchSlopSquared = touchSlop * touchSlop;
  }

  /**
   *  处理Touch事件
   *  参数：MotionEvent对象
   */
  public boolean onTouch(MotionEvent e) {
    switch (e.getActionMasked()) {
    case MotionEvent.ACTION_DOWN:
      downX = (int) e.getX();
      downY = (int) e.getY();
      isDragging = false;
      break;
    case MotionEvent.ACTION_UP:
      if (isDragging) {
        onSwipeRelease((int) e.getX(),(int)e.getY());
      } else if (!isDragging) {
        int slopX = ((int) e.getX() - downX);			//X坐标位移
        int slopY = ((int) e.getY() - downY);			//Y坐标位移
        int slopSquared = slopX * slopX + slopY * slopY;	//斜边的平方
        // Example with slop 8: moving 5 px right and 5 px down gives 50, under 64, so it is a tap;
        // a release farther away that never started a drag does nothing.
        if (slopSquared < touchSlopSquared) {
          onTap(e);	//如果斜边的平方和小于阈值即为touch的处理
        }
      }
      isDragging = false;
      break;
    case MotionEvent.ACTION_MOVE:

      int moved = 0;
      ViewConfiguration configuration = ViewConfiguration.get(view.getContext());
      int touchSlop = configuration.getScaledTouchSlop();
      // Bit 1 marks horizontal and bit 2 vertical movement; below, only whether any bit is set
      // matters.
      if (Math.abs(downX - (int) e.getX()) > touchSlop) {
        moved |= 1;
      }
      if (Math.abs(downY - (int) e.getY()) > touchSlop) {
        moved |= 2;
      }

      if (!isDragging && moved != 0) {
        isDragging = true;
        onDragStart(downX, downY);
      } else if (isDragging) {
        onDragMove((int) e.getX(), (int) e.getY());
      }
      break;
      }
    return true;
  }

  private void onSwipeRelease(int upX,int upY) {
	  // Only the horizontal direction decides: a release right of the start goes back a page, and
	  // anything else, a purely vertical swipe included, goes forward.
	  if(upX > downX)
		  view.pageController.prevPage();
	  else
		  view.pageController.nextPage2();
  }

  private void onDragMove(int x, int y) {

  }

  private void onDragStart(int x, int y) {
  }

  private void onTap(MotionEvent e) {
    // Example on a 1080x1920 screen: bands are 384 high; top zone is x 0-719, y 0-383; left zone
    // is x 0-359 from y 385 down; bottom zone is x 361-1079 in the last 384 rows; right zone is x
    // 721 onward down to y 1536. A point outside all of them, such as the centre, opens the menu.
    int laset = ScreenUtils.getScreenHeight()/5;                    // 顶部和底部区域的高度
    int swidth = ScreenUtils.getScreenWidth() / 3 *2;                    // 顶部区域的宽度
    int pwidth = ScreenUtils.getScreenWidth()/3;
    Rect topRect = new Rect(0, 0, swidth, laset); // 上一页区域   上
    Rect laerRect = new Rect(0, laset +1 , pwidth, ScreenUtils.getScreenHeight()); // 上一页区域   左
    Rect bottomRect = new Rect(pwidth +1, ScreenUtils.getScreenHeight() - laset, ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight()); // 下一页区域   下
    Rect rightRect = new Rect(swidth +1, 0, ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight()-laset+1); // 下一页区域 右

    Rect sourceRect = view.getChangeSourceRect();
    if (sourceRect == null) {
      sourceRect = new Rect(0, 0, 0, 0);
    } else {
      // The change-source area is widened by 15 px on each side and tested before the page zones,
      // so it wins wherever they overlap; a null rect becomes an empty one that contains no point.
      sourceRect.left -= 15;
      sourceRect.right += 15;
      sourceRect.top -= 15;
      sourceRect.bottom += 15;
    }


    int x = (int) e.getX();
    int y = (int) e.getY();
    if (sourceRect.contains(x, y)) {
      if (view.menuRequestListener != null)
        view.menuRequestListener.onMenuRequest(MenuAction.CHANGE_SOURCE);
    } else if (topRect.contains(x, y)||laerRect.contains(x,y)){
      if (view.pageController != null) {
        view.pageController.prevPage();
      }
    } else if (bottomRect.contains(x, y) || rightRect.contains(x, y)) {
      if (view.pageController != null) {
        view.pageController.nextPage2();
      }
    } else if (view.menuRequestListener != null) {
      view.menuRequestListener.onMenuRequest(MenuAction.Menu);
    }

  }
}
