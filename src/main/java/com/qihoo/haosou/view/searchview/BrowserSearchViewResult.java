/*
 * Bar above a result page that shows the query in a single-line title, cut with an ellipsis at the
 * end, and a refresh text button on its right. setRefrshView hides or shows the refresh button
 * while keeping its space. onThemeChanged and applyTheme do the same restyle.
 */
package com.qihoo.haosou.view.searchview;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;

/** Bar above a result page: the query (a tap edits it) and a refresh button. */
public class BrowserSearchViewResult extends LinearLayout {
    private final TextView titleView;
    private final TextView refreshView;

    public BrowserSearchViewResult(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(context);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the title take the space left by the refresh button, which
        // keeps its natural width.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        refreshView = new TextView(context);
        refreshView.setText(R.string.haosou_nav_refresh);
        addView(refreshView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public TextView getTitleView() {
        return titleView;
    }

    public String getText() {
        return titleView.getText().toString();
    }

    public void setText(String text) {
        titleView.setText(text);
    }

    public void setHint(String hint) {
        titleView.setHint(hint);
    }

    public void setRefreshButton(OnClickListener listener) {
        refreshView.setOnClickListener(listener);
    }

    /** The refresh button is shown only while the page is not being refreshed. */
    public void setRefrshView(boolean refreshing) {
        // INVISIBLE rather than GONE keeps the button's space, so the title does not widen or jump
        // while a refresh runs.
        refreshView.setVisibility(refreshing ? INVISIBLE : VISIBLE);
    }

    public void onThemeChanged(int theme, TypedArray typedArray) {
        applyTheme(theme, typedArray);
    }

    public void applyTheme(int theme, TypedArray typedArray) {
        // The numbers are positions in the TypedArray. A missing resource gives 0, which removes
        // the background; a missing color gives 0.
        setBackgroundResource(typedArray.getResourceId(15, 0));
        titleView.setTextColor(typedArray.getColor(1, 0));
    }
}
