/*
 * Turns raw touch events on a PageView into page turns and menu requests. A drag past the touch
 * slop starts manual scrolling in the view's animation provider, and further moves follow the
 * finger. On release, it hands off to automatic scrolling with the last measured horizontal
 * velocity. A short tap is mapped to screen zones instead, and at a chapter's first or last page
 * the gesture is passed to the PageController and blocked until it ends.
 */
package com.zalratec.view;

import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.view.VelocityTrackerCompat;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.zalratec.anim.PageAnimationProvider;
import com.zalratec.util.ScreenUtils;

public class TouchHandler {
    private static final String logTag = TouchHandler.class.getSimpleName();
    
    private PageView view;

    private VelocityTracker velocityTracker = null;
    private boolean isDragging;
    private int downX;
    private int downY;
    /**
     * Squared so that tap detection can compare squared distances without a square root.
     */
    private int touchSlopSquared;
    private float velocityX;
    private float velocityY;
    /**
     * Set when a drag reaches a chapter edge and is handed to the controller; the rest of that
     * gesture is ignored until UP or CANCEL.
     */
    private boolean turnBlocked = false;
    /**
     * Copy of the latest event, which PageView.goToPage reads as the start point for animated
     * turns.
     */
    private MotionEvent lastEvent;

    public TouchHandler(PageView view) {
        this.view = view;
        int touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        touchSlopSquared = touchSlop * touchSlop;
    }

    public boolean handleTouch(MotionEvent evt) { 	
    	// The stored copy is recycled before being replaced, since MotionEvent.obtain takes it
    	// from the pool.
    	if (lastEvent != null) {
    		lastEvent.recycle();
    	}
    	lastEvent = MotionEvent.obtain(evt);
        int actionIndex = evt.getActionIndex();
        int actionCode = evt.getActionMasked();
        int index = evt.getPointerId(actionIndex);
        int x = (int) evt.getX();
        int y = (int) evt.getY();

        switch (actionCode) {
        case MotionEvent.ACTION_DOWN: {
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            } else {
                velocityTracker.clear();
            }
            velocityTracker.addMovement(evt);
            downX = x;
            downY = y;
        }
        break;

        case MotionEvent.ACTION_MOVE: {
            velocityTracker.addMovement(evt);
            // Velocity in pixels per second.
            velocityTracker.computeCurrentVelocity(1000);
            velocityX = VelocityTrackerCompat.getXVelocity(velocityTracker, index);
            velocityY = VelocityTrackerCompat.getYVelocity(velocityTracker, index);
            int touchMinDelta = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
            // Movement past the slop on either axis counts as a move, and the drag then starts
            // from the down point rather than the current one.
            boolean moved = Math.abs(downX - x) > touchMinDelta | Math.abs(downY - y) > touchMinDelta;
            if (!isDragging && moved) {
                startDrag(downX, downY);
            } else if (isDragging) {
                continueDrag(x, y);
            }
        }
        break;

        case MotionEvent.ACTION_UP:
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
            if (isDragging && !turnBlocked) {
                finishTouchTurn(x, y);
            } else if (!isDragging && (x - downX) * (x - downX) + (y - downY) * (y - downY) < touchSlopSquared) {
            	handleTap(evt);
            }
            turnBlocked = false;
            isDragging = false;
            break;

        case MotionEvent.ACTION_CANCEL:
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
            if (isDragging) {
                // A cancelled drag is dropped without committing a page change.
                view.getAnimationProvider().terminate();
                view.postInvalidate();
            }
            turnBlocked = false;
            isDragging = false;
            break;
        default:
            break;
        }

        // Always consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }

    private void finishTouchTurn(int x, int y) {
        animateTurn(x, y, view.getAnimationSpeed());
    }

    private void continueDrag(int x, int y) {
        dragAnimation(x, y);
    }

    private void startDrag(int x, int y) {
        beginSwipe(x, y);
    }

    public void animateTurn(int x, int y, int speed) {
        PageAnimationProvider animProvider = view.getAnimationProvider();
        if (canTurnPage(animProvider.getPageToScrollTo())) {
            // Uses the velocity from the last MOVE, since the tracker has already been recycled on
            // UP.
            animProvider.startAutoScrolling(x, y, speed, velocityX);
            view.postInvalidate();
        }
    }

    public void dragAnimation(int x, int y) {
        PageAnimationProvider animProvider = view.getAnimationProvider();
        if (canTurnPage(animProvider.slotForPoint(x, y))) {
            animProvider.scrollTo(x, y);
            view.postInvalidate();
        }
    }

    /**
     * At the last page going forward or the first page going back, it stops the animation, asks
     * the controller for the adjacent page and blocks the gesture. Returns true only for a turn
     * inside the chapter.
     */
    private boolean canTurnPage(PageView.PageSlot pageSlot) {
        boolean res = false;
        if (!turnBlocked && view.curChapter != null) {
            if (pageSlot == PageView.PageSlot.next && view.curPageIdx == view.curChapter.getPageCount() - 1) {
            	view.getAnimationProvider().terminate();
                if (view.pageController != null)
                    view.pageController.nextPage2();
                turnBlocked = true;
            } else if (pageSlot == PageView.PageSlot.previous && view.curPageIdx == 0) {
            	view.getAnimationProvider().terminate();
                if (view.pageController != null)
                    view.pageController.prevPage();
                turnBlocked = true;
            } else {
                res = true;
            }
        }
        return res;
    }

    private void beginSwipe(int x, int y) {
        PageAnimationProvider animProvider = view.getAnimationProvider();
        // A turn still running is committed before the new one is set up.
        if (animProvider.inProgress()) {
            PageAnimationProvider.AnimationState oldState = animProvider.getState();
            view.updateAnimation(animProvider, oldState);
            view.postInvalidate();
        }
        // Manual drags always set up right to left; the target slot comes from slotForPoint as the
        // finger moves.
        animProvider.setup(PageView.Direction.rightToLeft, view.getWidth(), view.getHeight());
        animProvider.startManualScrolling(x, y);
        isDragging = true;
        turnBlocked = false;
    }
    
    private void handleTap(MotionEvent event) {
    	Point size = ScreenUtils.getUsableSize(view.getContext());
		int screenH = size.y;
		int screenW = size.x;
		// On a 1080 by 1920 screen, the top strip (0,0)-(720,384) and left column
		// (0,385)-(360,1920) go back. The bottom strip (361,1536)-(1080,1920) and right column
		// (721,0)-(1080,1537) go forward, and the rest opens the menu.
		int pageTurnZoneW = screenW/3*2; 
		int pageTurnZoneH = screenH/5;
		Rect rightPageTurnRect = new Rect(0, 0, pageTurnZoneW, pageTurnZoneH);
		Rect topLeftPageTurnRect = new Rect(0, pageTurnZoneH+1, screenW/3, screenH);
		Rect bottomRightPageTurnRect = new Rect(screenW/3+1, screenH-pageTurnZoneH, screenW, screenH);
		Rect topRightPageTurnRect = new Rect(pageTurnZoneW+1, 0, screenW, screenH-pageTurnZoneH+1);
		Rect batteryRect = view.getChangeSourceRect();
		if(batteryRect == null) {
			batteryRect = new Rect(0, 0, 0, 0);
		} else {
			// The source-change rect is widened by 15 px on every side; an absent rect becomes
			// empty, so no point matches it.
			batteryRect.left -= 15;
			batteryRect.right += 15;
			batteryRect.top -= 15;
			batteryRect.bottom += 15;
		}
		
		int x = (int)event.getX();
		int y = (int)event.getY();
		// Checked first, so it wins over any page-turn zone it overlaps.
		if(batteryRect.contains(x, y)) {
			if(view.menuListener != null) {
				view.menuListener.onMenuRequest(PageControl.MenuRequestListener.MenuAction.CHANGE_SOURCE);
			}
		} else if(rightPageTurnRect.contains(x, y) || topLeftPageTurnRect.contains(x, y)) {
			if(view.pageController != null) {
				view.pageController.prevPage();
			}
		} else if(bottomRightPageTurnRect.contains(x, y) || topRightPageTurnRect.contains(x, y)) {
			if(view.pageController != null) {
				view.pageController.nextPage2();
			}
		} else if(view.menuListener != null) {
			view.menuListener.onMenuRequest(PageControl.MenuRequestListener.MenuAction.Menu);
		}
    }

	public MotionEvent getLastEvent() {
		return lastEvent;
	}
}
