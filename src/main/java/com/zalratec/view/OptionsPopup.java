/*
 * Shows a dialog with a vertical column of text options, built from string resource ids and
 * separated by one-pixel dividers. Clicking an option reports its index to a listener and then
 * dismisses the dialog. A divider follows every option except the last, so option n is always
 * child 2n of the container, and setItemText and setItemIndicator rely on that. A single indicator
 * drawable is shared by all options and is loaded the first time any indicator is switched on.
 */
package com.zalratec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.dialog.BaseDialog;
import com.utils.TaskUtils;

public class OptionsPopup extends BaseDialog implements View.OnClickListener {

    /**
     * Full-width, 1-pixel-high separator placed between two consecutive options.
     */
    private class OptionDivider extends View {

        public OptionDivider(Context context) {
            super(context);

            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    1);
            this.setLayoutParams(lp);
            setBackgroundColor(getResources().getColor(R.color.divider7_color));
        }
    }


    /**
     * One option row. Its view id is its index in the providers array, and onClick passes that id
     * to the listener.
     */
    private class OptionItem extends TextView {
        private boolean indicatorVisible = false;

        public OptionItem(Context context, int id) {
            super(context);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
                    R.dimen.medium_text_size));
            this.setBackgroundResource(R.drawable.clickable);
            // 15 dp of horizontal padding on both sides. onDraw uses the same 15 dp as the right
            // inset of the indicator.
            int value = TaskUtils.dpToPx(15.0F);
            setPadding(value, 0, value, 0);
            setClickable(true);
            setHeight(TaskUtils.dpToPx(45.0F));
            setGravity(Gravity.CENTER_VERTICAL);
            setTextColor(getResources().getColor(R.color.text_brown));
            setId(id);
        }

        public void setIndicatorVisible(boolean visible) {
            indicatorVisible = visible;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (indicatorVisible) {
                final int h = getMeasuredHeight();
                final int w = getMeasuredWidth();
                final int ch = indicatorDrawable.getIntrinsicHeight();
                final int cw = indicatorDrawable.getIntrinsicWidth();
                int left = w - cw - TaskUtils.dpToPx(15.0F);
                int top = (h - ch) / 2 + 1;
                indicatorDrawable.setBounds(left, top, left + cw, top + ch);
                indicatorDrawable.draw(canvas);
            }
            super.onDraw(canvas);
        }
    }

    protected Context context;
    protected Object tag = null;
    protected LinearLayout itemContainer;
    protected boolean autoDismiss = true;
    protected Drawable indicatorDrawable = null;

    /**
     * providers holds string resource ids. Option i gets id i. An empty array gives an empty list.
     */
    public OptionsPopup(Context a, int[] providers) {
        super(a, R.style.CustomDialog);
        context = a;

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_content);

        itemContainer = (LinearLayout) this.findViewById(R.id.layout_items);
        // Drops any children declared in the layout so that child indices match the 2*i mapping.
        itemContainer.removeAllViews();
        for (int i = 0; i < providers.length; i++) {
            final OptionItem item = new OptionItem(context, i);
            itemContainer.addView(item);
            item.setText(providers[i]);
            item.setOnClickListener(this);
            // With 3 providers the children are item, divider, item, divider, item, so item i sits
            // at index 2i.
            if (i != providers.length - 1) {
                final OptionDivider divider = new OptionDivider(context);
                itemContainer.addView(divider);
            }
        }

        // 透明窗口
        Window window = getWindow();
        window.setBackgroundDrawableResource(R.color.transparent);
    }

    public void setItemText(int pos, String text) {
        // pos*2 maps an option index to its child. An out-of-range pos yields null and nothing
        // changes.
        View v = itemContainer.getChildAt(pos * 2);
        if (v != null && v instanceof TextView) {
            ((TextView) v).setText(text);
        }
    }

    private OnItemSelectListener itemListener = null;

    public interface OnItemSelectListener {
        void onItemSelected(int id);
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        itemListener = listener;
    }

    @Override
    public void onClick(View v) {
        // The listener fires only for option rows, but the dialog dismisses on any click it
        // receives.
        if (v instanceof OptionItem && itemListener != null) {
            itemListener.onItemSelected(v.getId());
        }

        dismiss();
    }

    public void setItemIndicator(int pos, boolean visible) {
        // The drawable is loaded only when an indicator is turned on. Turning indicators off keeps
        // it.
        if (visible && indicatorDrawable == null) {
            indicatorDrawable = context.getResources().getDrawable(R.drawable.point_indicator);
        }
        final View v = itemContainer.getChildAt(pos * 2);
        if (v != null && v instanceof TextView) {
            ((OptionItem) v).setIndicatorVisible(visible);
        }
    }
}
