/*
 * Shows a list dialog of text rows built from a string array, where the row at each index carries
 * that index as its view id. A click on any row passes the id to the registered OnClickListener
 * and then dismisses the dialog. selected() marks at most one row, which then draws a check icon
 * at its right edge; the icon bitmap and its target rectangle are created lazily and shared by all
 * rows. The protected constructor skips layout setup so a subclass can supply its own layout and
 * rows.
 */
package com.zalratec.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratec.R;
import com.zalratec.util.StringUtils;
import com.utils.Utils;

public class SelectDialog extends Dialog implements View.OnClickListener {
    /**
     * Base for the rows: subclasses keep their own checked flag, set through selected(), and draw
     * from it.
     */
    public abstract static class Item extends TextView {
        public Item(final Context context) {
            super(context);
        }

        abstract void selected(boolean selected);
    }

    public interface OnClickListener {
        public abstract void onClick(int which);
    }

    private static final int ITEM_START_PADDING = 10;
    private static final int ITEM_TOP_PADDING = 17;

    private class MItem extends Item {
        private boolean mIsSelected = false;

        /**
         * The first row gets a borderless background and every later row a top border, which
         * separates the rows.
         */
        public MItem(final Context context, final int id) {
            super(context);
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                    .getDimension(R.dimen.medium_text_size));
            if (0 == id) {
                this.setBackgroundResource(R.drawable.clickable_no_border);
            } else {
                this.setBackgroundResource(R.drawable.clickable_top_border);
            }

            final int padding_start = Utils.dip2px(ITEM_START_PADDING);
            final int padding_top = Utils.dip2px(ITEM_TOP_PADDING);
            this.setPadding(padding_start, padding_top, padding_start,
                    padding_top);
            this.setClickable(true);
            this.setId(id);
        }

        @Override
        public void selected(boolean selected) {
            mIsSelected = selected;
        }

        @SuppressLint("DrawAllocation")
        @Override
        protected void onDraw(final Canvas canvas) {
            // The icon is scaled to the text height, keeping its aspect ratio, and right-aligned
            // inside the end padding. For example, a 48x32 icon with 24-pixel text gives
            // target_width 36; in a 300-pixel row where dip2px(10) gave 20, it spans left 244 to
            // right 280.
            if (mIsSelected && null != mIcon && null != mIconTarget) {
                final int height = this.getMeasuredHeight();
                final int width = this.getMeasuredWidth();
                final int size = (int) this.getTextSize();
                final int target_width = (int) (mIcon.getWidth() * ((float) size / (float) mIcon
                        .getHeight()));
                mIconTarget.left = width - target_width
                        - Utils.dip2px(ITEM_START_PADDING);
                mIconTarget.top = (height - size) / 2 + 1;
                mIconTarget.bottom = mIconTarget.top + size;
                mIconTarget.right = mIconTarget.left + target_width;
                canvas.drawBitmap(mIcon, null, mIconTarget, getPaint());
            }
            super.onDraw(canvas);
        }
    }

    protected TextView mTitle;
    protected View mDivider;
    protected LinearLayout mItemsLayout;
    protected Context mContext;
    protected Bitmap mIcon = null;
    protected Rect mIconTarget = null;

    protected Item mSelectedItem = null;
    protected Object mTag = null;

    protected boolean mHideTitleDivider = true;

    private OnClickListener mClickListener = null;

    /**
     * Leaves content, views and rows to the subclass, which must set mTitle, mDivider and
     * mItemsLayout before calling setTitle() or selected().
     */
    protected SelectDialog(final Context context) {
        super(context);
        mContext = context;
    }

    public SelectDialog(final Context context, final String title,
            final String[] items) {
        this(context, title, items, -1);
    }

    /**
     * Rows are added before selected() so the index can be checked against them; select_id -1
     * leaves every row unchecked.
     */
    public SelectDialog(final Context context, final String title,
            final String[] items, int select_id) {
        super(context);

        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select);
        findView();

        mItemsLayout.removeAllViews();
        for (int no = 0; no < items.length; ++no) {
            Item item = new MItem(context, no);
            mItemsLayout.addView(item);
            item.setText(items[no]);
            item.setOnClickListener(this);
        }

        selected(select_id);

        setTitle(title);

        getWindow().setBackgroundDrawable(null);
    }

    /**
     * An empty title hides the title view and, unless setOptionHideDivider(false) was called, the
     * divider too; a non-empty title always shows both.
     */
    public void setTitle(String title) {
        if (StringUtils.isEmpty(title)) {
            mTitle.setVisibility(View.GONE);

            if (mHideTitleDivider) {
                mDivider.setVisibility(View.INVISIBLE);
            }
        } else {
            mTitle.setText(title);
            mTitle.setVisibility(View.VISIBLE);
            mDivider.setVisibility(View.VISIBLE);
        }
    }

    public void setTitleColor(int color) {
        mTitle.setTextColor(color);
    }

    public void setTitleSize(float size) {
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * An index with no row makes getChildAt() return null, so nothing changes.
     */
    public void setItemText(int idx, String text) {
        View view = mItemsLayout.getChildAt(idx);
        if (null != view && view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    public void setOnClickLinstener(final OnClickListener l) {
        mClickListener = l;
    }

    /**
     * The id passed on is the row's index. The dialog closes after any click, whether or not a
     * listener is set.
     */
    @Override
    public void onClick(final View view) {
        if (view instanceof Item && mClickListener != null) {
            mClickListener.onClick(view.getId());
        }

        this.dismiss();
    }

    /**
     * Out-of-range ids, such as the -1 default, change nothing. Otherwise the check icon is
     * decoded on first use, the previous row is unmarked and the row at id is marked.
     */
    public void selected(int id) {
        if (0 <= id && id < mItemsLayout.getChildCount()) {
            if (null == mIcon) {
                mIcon = BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.checkbox_checked);
            }
            if (null == mIconTarget) {
                mIconTarget = new Rect();
            }

            if (null != mSelectedItem) {
                mSelectedItem.selected(false);
            }

            View item = mItemsLayout.getChildAt(id);
            if (item instanceof Item) {
                mSelectedItem = (Item) item;
                mSelectedItem.selected(true);
            }
        }
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    /**
     * Takes effect at once and also governs whether a later empty title hides the divider.
     */
    public void setOptionHideDivider(boolean hide) {
        mHideTitleDivider = hide;
        if (mHideTitleDivider) {
            mDivider.setVisibility(View.INVISIBLE);
        } else {
            mDivider.setVisibility(View.VISIBLE);
        }
    }

    private void findView() {
        mTitle = (TextView) findViewById(R.id.text_view_title);
        mDivider = findViewById(R.id.divider);
        mItemsLayout = (LinearLayout) findViewById(R.id.layout_items);
    }
}
