/*
 * Builds a variant of the select dialog with its own layout, centered rows of fixed height and a
 * different check icon, reusing the parent's title, click and selection logic. It uses the
 * parent's protected constructor, so none of the parent's layout or rows are created. It then
 * finds its own views, adds its rows and decodes the icon before calling selected(), which
 * therefore keeps this icon instead of loading the parent's.
 */
package com.zalratec.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratec.R;
import com.utils.Utils;

public class YoungSelectDialog extends SelectDialog implements View.OnClickListener{

    private class YoungItem extends Item {
        private static final int ITEM_START_PADDING = 10;
        private boolean mIsSelected = false;

        /**
         * Each row is 60dp high with centered text. The last row gets a background with corners,
         * the first a borderless one and the others a top border; with a single item the first-row
         * rule wins.
         */
        public YoungItem(final Context context, final int id, final boolean isLast) {
            super(context);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                    .getDimension(R.dimen.medium_text_size));
            setTextColor(getResources().getColor(R.color.normal_text_color));
            setHeight(Utils.dip2px(60));
            setGravity(Gravity.CENTER);
            if (0 == id) {
                this.setBackgroundResource(R.drawable.clickable_no_border);
            } else if (!isLast){
                this.setBackgroundResource(R.drawable.clickable_top_border);
            } else {
                this.setBackgroundResource(R.drawable.clickable_top_border_corners);
            }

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
            if (mIsSelected && null != mIcon && null != mIconTarget) {
                final int height = this.getMeasuredHeight();
                final int width = this.getMeasuredWidth();
                // Text width is estimated as character count times text size, and the icon, at its
                // own pixel size, sits just left of that centered text with a padding gap. For
                // example, a 400-pixel row, four characters at 30 pixels, a 32-pixel icon and a
                // dip2px(10) of 20 give left (400-120)/2-20-32 = 88.
                int text_width = (int) (getText().length() * this.getTextSize());

                final int icon_height = mIcon.getHeight();
                final int icon_width = mIcon.getWidth();

                mIconTarget.left = (width - text_width) / 2 - Utils.dip2px(ITEM_START_PADDING) - icon_width;
                mIconTarget.top = (height - icon_height) / 2 + 1;
                mIconTarget.bottom = mIconTarget.top + icon_height;
                mIconTarget.right = mIconTarget.left + icon_width;
                canvas.drawBitmap(mIcon, null, mIconTarget, getPaint());

                mIconTarget.left = (width - text_width) / 2 - Utils.dip2px(ITEM_START_PADDING) - icon_width;
                mIconTarget.top = (height - icon_height) / 2 + 1;
                mIconTarget.bottom = mIconTarget.top + icon_height;
                mIconTarget.right = mIconTarget.left + icon_width;
                canvas.drawBitmap(mIcon, null, mIconTarget, getPaint());
            }
            super.onDraw(canvas);
        }
    }

    public YoungSelectDialog(final Context context, final String title, final String[] items) {
        this(context, title, items, -1);
    }

    /**
     * mContext, used below for the icon, was set by the protected parent constructor. Each row's
     * id is its index, which the inherited onClick passes to the listener.
     */
    public YoungSelectDialog(final Context context, final String title,
                             final String[] items, int select_id) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_young);
        findView();

        mItemsLayout.removeAllViews();
        for (int no = 0; no < items.length; ++no) {
            Item item = new YoungItem(context, no, no + 1 == items.length);
            mItemsLayout.addView(item);
            item.setText(items[no]);
            item.setOnClickListener(this);
        }

        mIcon = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.ic_checkbox_checked);
        selected(select_id);

        setTitle(title);

        // Makes the window background transparent instead of removing it as the parent does.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Repeats the parent's private lookup against this dialog's layout; the ids must exist in
     * dialog_select_young.
     */
    private void findView() {
        mTitle = (TextView) findViewById(R.id.text_view_title);
        mDivider = findViewById(R.id.divider);
        mItemsLayout = (LinearLayout) findViewById(R.id.layout_items);
    }

}
