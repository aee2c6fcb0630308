/*
 * Turns touch events on a HorizontalReaderView into page turns. A drag past the touch slop starts
 * manual scrolling in the view's AnimationProvider, and later moves drive it. Lifting the finger
 * hands off to an animated finish, whose fling flag comes from the tracked horizontal velocity. A
 * release that never became a drag and stayed within the slop is a tap, mapped by screen region to
 * previous page, next page or menu. Dragging past either end of the chapter stops the animation,
 * asks the page controller for the adjacent page and sets isOutOfRange, which blocks scrolling
 * until the gesture ends.
 */
package com.zalratec.view;

import android.graphics.Rect;
import android.support.v4.view.VelocityTrackerCompat;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.zalratec.animation.AnimationProvider;
import com.zalratec.utils.ResolutionUtil;

/**
 * 负责处理View的onTouchEvent，实现滑动，翻页动画的调度
 */
public class HorizontalReaderViewEventHandler
{
	private static final String LOG_TAG = HorizontalReaderViewEventHandler.class.getSimpleName();

	private HorizontalReaderView mParent;
	
	/**
	 * Created on ACTION_DOWN, cleared and reused on later downs, and recycled and set to null on
	 * ACTION_UP or ACTION_CANCEL.
	 */
	private VelocityTracker mVelocityTracker = null;
    /**
     * Set once a drag hits a chapter edge. While true, canScroll refuses everything and release
     * skips the animated finish. It is reset at the end of each gesture.
     */
    private boolean isOutOfRange = false;
    /**
     * Pixels per second for the active pointer, refreshed on each move. The last value outlives
     * the tracker's recycling on ACTION_UP and decides whether the release counts as a fling.
     */
    private float xVelocity;
    private float yVelocity;
    /**
     * True from the moment the drag passes the slop until ACTION_UP or ACTION_CANCEL. It chooses
     * between starting a scroll and following it.
     */
    private boolean isFingerScrolling;
    /**
     * Position at ACTION_DOWN, used as the drag origin and for the tap distance test.
     */
    private int mPressedX;
    private int mPressedY;
    /**
     * Square of the scaled touch slop, so the tap test can compare squared distances without a
     * square root; a slop of 8 gives 64.
     */
    private int touchSlopSquare;
    
    
    /**
     * 
     * @param view -- is a related view that have to be appeared
     */
	public HorizontalReaderViewEventHandler(HorizontalReaderView view)
	{
		mParent = view;
		final ViewConfiguration configuration = ViewConfiguration.get(mParent.getContext());
		int touchSlop = configuration.getScaledTouchSlop();
		touchSlopSquare = touchSlop * touchSlop;
	}
	
	
	/**
	 * Always returns true, so the view keeps receiving the rest of each gesture after ACTION_DOWN.
	 * Coordinates are those of the first pointer, and extra pointers going down or up are ignored.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
        //action is the type of movment of the finger
        //
        //ACTION_DOWN - the finger just touches the screen
        //ACTION_MOVE - the finger is moving
        //ACTION_UP - the finger released
        //ACTION_CANCEL - the gesture was aborted
        
        final int actionIndex = event.getActionIndex();
        final int action = event.getActionMasked();
        final int pointerId = event.getPointerId(actionIndex);
        
		final int x = (int)(event.getX());
		final int y = (int)(event.getY());
		
        switch( action )
        {
        case MotionEvent.ACTION_POINTER_DOWN:
            break;
        case MotionEvent.ACTION_POINTER_UP:
            break;
        case MotionEvent.ACTION_DOWN:


            if (mVelocityTracker == null)
            {
                mVelocityTracker = VelocityTracker.obtain();
            }
            else
            {
                mVelocityTracker.clear();
            }
            mVelocityTracker.addMovement(event);

            mPressedX = x;
            mPressedY = y;

            break;
        case MotionEvent.ACTION_MOVE:
            mVelocityTracker.addMovement(event);

            // A unit of 1000 makes the velocities pixels per second.
            mVelocityTracker.computeCurrentVelocity(1000);
            xVelocity = VelocityTrackerCompat.getXVelocity(mVelocityTracker, pointerId);
            yVelocity = VelocityTrackerCompat.getYVelocity(mVelocityTracker, pointerId);

            //处理滑动翻页效果
            final ViewConfiguration configuration = ViewConfiguration.get(mParent.getContext());
            int touchSlop = configuration.getScaledTouchSlop();

            boolean isMoved = false;

            // Each axis is tested on its own. With a slop of 8, a 9-pixel move in x alone counts
            // even if y did not change.
            if (Math.abs(mPressedX - x) > touchSlop)
            {
                isMoved = true;
            }

            if (Math.abs(mPressedY - y) > touchSlop)
            {
                isMoved = true;
            }
            
            if( !isFingerScrolling && isMoved)
            {
            	// The scroll starts from the press point rather than the current one, so the page
            	// offset includes the distance already travelled inside the slop.
            	onFingerScrollStart( mPressedX, mPressedY );
            }
            else if (isFingerScrolling)
            {
            	onFingerMoved( x, y );
            }
            break;
        case MotionEvent.ACTION_UP:
            // Recycling before onFingerRelease is fine because xVelocity was already copied out
            // during the last move.
            if (mVelocityTracker != null)
            {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }

            if( isFingerScrolling && !isOutOfRange )
            {
        		onFingerRelease( x, y );
            }
            else
            {
                // With a slop of 8 the limit is 64. A release 5 pixels right and 5 down has a
                // squared distance of 50, so it is a tap. A drag that hit a chapter edge also
                // reaches this branch, but isFingerScrolling excludes it.
                if (!isFingerScrolling && ((x - mPressedX) * (x - mPressedX) + (y - mPressedY)*(y - mPressedY)) < touchSlopSquare)
                {
                    onSingleTap(event);
                }
            }
            // Both flags are cleared so the next ACTION_DOWN starts a fresh gesture.
            isOutOfRange = false;
            isFingerScrolling = false;
            break;

        case MotionEvent.ACTION_CANCEL:

            if (mVelocityTracker != null)
            {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }

            if( isFingerScrolling && !isOutOfRange )
            {
                // A cancelled drag is stopped where it is rather than animated to a page.
                mParent.getAnimationProvider().terminate();
                mParent.postInvalidate();
            }
            isOutOfRange = false;
            isFingerScrolling = false;
            break;

        }
        return true;
	}
	
	private void onFingerRelease(int x, int y) {
		startAnimatedScrollingAfterManual(x, y, mParent.getAnimationSpeed());
	}
	
	private void onFingerMoved(int x, int y) {
		scrollManuallyTo(x, y);	
	}
	
	private void onFingerScrollStart( int pressedX, int pressedY )
	{
		startingManualScrolling(pressedX, pressedY);
	}
	
	/**
	 * Animates only when the page the provider would settle on is reachable. The fling flag is
	 * true when the last horizontal speed exceeds 15 pixels per second in either direction.
	 */
	public void startAnimatedScrollingAfterManual( int x, int y, int speed )
	{
		AnimationProvider animationProvider = mParent.getAnimationProvider();
		if (canScroll( animationProvider.getPageToScrollTo() ))
		{
			float miniFlingVelocity = 15F;	
			animationProvider.startAnimatedScrollingAfterManual( x, y, speed, Math.abs(xVelocity) > miniFlingVelocity );
			mParent.postInvalidate();
		}
	}
	
	public void scrollManuallyTo(int x, int y)
	{
		AnimationProvider animator = mParent.getAnimationProvider();
		// The target page is recomputed from the current point on every move, so crossing a
		// chapter edge is caught mid-drag.
		if (canScroll( animator.getPageToScrollTo(x, y) ))
		{
			animator.scrollTo(x, y);
			mParent.postInvalidate();
		}
	}
	
	/**
	 * Returns true only when no edge has been hit in this gesture, a chapter is loaded and the
	 * target page lies inside it. Asking for the page after the last, or before the first, stops
	 * the animation, requests the adjacent page from the page controller if one is set, and
	 * latches isOutOfRange. A null chapter returns false with no side effect.
	 */
	private boolean canScroll( HorizontalReaderView.PageIndex index )
	{
		if( !isOutOfRange && mParent.mChapter != null )
		{
			if( index == HorizontalReaderView.PageIndex.next && mParent.mCurPageIdx == mParent.mChapter.getPageCount() - 1)
			{
				mParent.getAnimationProvider().terminate();
				
				// 请求下一章节
				if(mParent.mPageController != null) mParent.mPageController.nextPage();
				isOutOfRange = true;
			}
			else if( index == HorizontalReaderView.PageIndex.previous && mParent.mCurPageIdx == 0)
			{
				mParent.getAnimationProvider().terminate();
				
				// 请求上一章节
				if(mParent.mPageController != null) mParent.mPageController.prePage();
				isOutOfRange = true;
			}
			else
			{
				return true;
			}
		}
		return false;
	}
	
	private void startingManualScrolling(int x, int y)
	{
		AnimationProvider animator = mParent.getAnimationProvider();
		// A page turn that is still running is finished first, so the new drag starts from a
		// settled page instead of mixing two animations.
		if( animator.inProgress())
		{
			AnimationProvider.Mode oldMode = animator.getMode();
			mParent.finishAnimation( animator, oldMode );
			mParent.postInvalidate();
		}
		
		animator.setup(	HorizontalReaderView.Direction.rightToLeft, mParent.getWidth(), mParent.getHeight() );
		animator.startManualScrolling( x, y );
		isFingerScrolling = true;
		// Clearing isOutOfRange lets the new drag be checked afresh.
		isOutOfRange = false;
	}

	/**
	 * Regions are sized from the real screen, not the view. On a 1080x1920 screen, previous is the
	 * top band up to x 720 and y 384, plus the left third below it. Next is the bottom band from y
	 * 1536 and x 361 rightwards, plus the right third from x 721 above it. Anything else, mostly
	 * the centre, asks for the menu. Previous is tested first, and Rect.contains excludes right
	 * and bottom edges.
	 */
	private void onSingleTap(MotionEvent event) {
		int height = ResolutionUtil.getScreenHeightReal();
		int width = ResolutionUtil.getScreenWidthReal();

		// define previous area
		int p1_right = width / 3 * 2;
		int p1_bottom = height / 5;

		int p2_right = width / 3;

		Rect rect_previous1 = new Rect(0, 0, p1_right, p1_bottom);
		Rect rect_previous2 = new Rect(0, p1_bottom + 1, p2_right, height);

		// define next area
		int n1_top = height - p1_bottom;

		Rect rect_next1 = new Rect(p2_right + 1, n1_top, width, height);
		Rect rect_next2 = new Rect(p1_right + 1, 0, width, n1_top + 1);

		int x = (int) event.getX();
		int y = (int) event.getY();

		if (rect_previous1.contains(x, y) || rect_previous2.contains(x, y)) {
			if(mParent.mPageController != null) {
				mParent.mPageController.prePage();
			}
		} else if (rect_next1.contains(x, y) || rect_next2.contains(x, y)) {
			if(mParent.mPageController != null) {
				mParent.mPageController.nextPage();
			}
		} else {
			if(mParent.mMenuRequestListener != null)
				mParent.mMenuRequestListener.onMenuRequest(PageControl.MenuRequestListener.MenuAction.Menu);
		}
	}
}
