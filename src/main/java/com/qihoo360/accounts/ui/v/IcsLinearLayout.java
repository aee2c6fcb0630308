/*
 * A LinearLayout that paints a drawable divider in front of each child that has a visible earlier
 * sibling. The divider, its padding and the show mode come from styled attributes. Before every
 * measure pass, the divider's size is written into each such child's leading margin, so
 * LinearLayout leaves a gap. onDraw later paints the divider into that gap. Vertical layouts get
 * horizontal bars as tall as the drawable's intrinsic height, and horizontal layouts get vertical
 * bars as wide as its intrinsic width.
 */
package com.qihoo360.accounts.ui.v;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.qihoo360.accounts.ResourceIds;

public class IcsLinearLayout extends LinearLayout {
    /**
     * Holds LinearLayout's SHOW_DIVIDER_* bit flags; only the middle flag is tested, in
     * hasDividerBefore.
     */
    private int showDividers;
    private int dividerPadding;
    private int dividerWidth;
    private Drawable divider;
    private int dividerHeight;

    public IcsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The TypedArray is recycled after the reads below, as the last step of the constructor.
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.ResStyleable.IcsLinearLayout);
        setDividerDrawable(a.getDrawable(ResourceIds.ResStyleable.IcsLinearLayout_icsDivider));
        dividerPadding = a.getDimensionPixelSize(ResourceIds.ResStyleable.IcsLinearLayout_icsDividerPadding, 0);
        // Defaults to SHOW_DIVIDER_NONE, so without this attribute no margins are added and
        // nothing is drawn, even when a divider drawable is set.
        showDividers = a.getInteger(ResourceIds.ResStyleable.IcsLinearLayout_icsShowDividers, SHOW_DIVIDER_NONE);
        a.recycle();
    }

    @Override
    public void setDividerDrawable(final Drawable divider) {
        // Passing the same drawable again returns early and skips a needless relayout.
        if (divider == this.divider) {
            return;
        }
        this.divider = divider;
        if (divider != null) {
            dividerWidth = divider.getIntrinsicWidth();
            dividerHeight = divider.getIntrinsicHeight();
        } else {
            dividerWidth = 0;
            dividerHeight = 0;
        }
        // ViewGroups skip onDraw while willNotDraw is set, so drawing is switched on only when
        // there is a divider to paint.
        setWillNotDraw(divider == null);
        requestLayout();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Margins must be written before super.onMeasure so that LinearLayout includes the divider
        // gap when it positions the children.
        addDividerMargins();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void addDividerMargins() {
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            int index = indexOfChild(child);
            int orientation = getOrientation();
            // Only the leading margin for the current orientation is overwritten, and only for
            // children that get a divider; other margins are left untouched.
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (hasDividerBefore(index)) {
                if (orientation == VERTICAL) {
                    lp.topMargin = dividerHeight;
                } else {
                    lp.leftMargin = dividerWidth;
                }
            }
        }
    }

    private boolean hasDividerBefore(final int childIndex) {
        // The first child never gets a divider. Example: with children A (gone), B and C, B gets
        // none because its only earlier sibling is gone, while C gets one because B is visible.
        if (childIndex == 0 || childIndex == getChildCount()) {
            return false;
        }
        if ((showDividers & SHOW_DIVIDER_MIDDLE) != 0) {
            for (int i = childIndex - 1; i >= 0; i--) {
                if (getChildAt(i).getVisibility() != GONE) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (this.divider != null) {
            if (getOrientation() == VERTICAL) {
                drawHorizontalDividers(canvas);
            } else {
                drawVerticalDividers(canvas);
            }
        }
        // Dividers are painted before super.onDraw, and children are drawn later in dispatchDraw,
        // so children sit on top of them.
        super.onDraw(canvas);
    }

    private void drawHorizontalDividers(final Canvas canvas) {
        for (int i = 0, count = getChildCount(); i < count; i++) {
            final View child = getChildAt(i);
            // Gone children take no space, so no divider is drawn for them even if a margin was
            // written.
            if (child != null && child.getVisibility() != GONE) {
                if (hasDividerBefore(i)) {
                    final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    // The top margin equals dividerHeight, so the bar exactly fills the gap above
                    // the child.
                    final int top = child.getTop() - lp.topMargin;
                    drawHorizontalDivider(canvas, top);
                }
            }
        }
    }

    private void drawHorizontalDivider(final Canvas canvas, final int top) {
        // Example: with width 300, left and right padding 10 and dividerPadding 5, the bar spans
        // from x 15 to x 285.
        divider.setBounds(getPaddingLeft() + dividerPadding, top, getWidth()
                - getPaddingRight() - dividerPadding, top + dividerHeight);
        divider.draw(canvas);
    }

    private void drawVerticalDividers(final Canvas canvas) {
        for (int i = 0, count = getChildCount(); i < count; i++) {
            final View child = getChildAt(i);
            if (child != null && child.getVisibility() != GONE) {
                if (hasDividerBefore(i)) {
                    final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    // The left margin equals dividerWidth, so the bar exactly fills the gap before
                    // the child.
                    final int left = child.getLeft() - lp.leftMargin;
                    drawVerticalDivider(canvas, left);
                }
            }
        }
    }

    public void drawVerticalDivider(final Canvas canvas, final int left) {
        this.divider.setBounds(left, getPaddingTop() + this.dividerPadding, left + dividerWidth,
                getHeight() - getPaddingBottom() - this.dividerPadding);
        this.divider.draw(canvas);
    }
}
