/*
 * Bottom navigation bar that builds four equal-width text buttons in code, in the order back,
 * next, refresh, menu. The bar never navigates by itself: each click is matched against the stored
 * buttons and turned into an event on the app event bus. Callers change only enabled states,
 * through setNavNextEnable and reset, and restyle the buttons through applyTheme.
 */
package com.qihoo.haosou.view.navgation;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.events.BackEvent;
import com.qihoo.haosou.event.ForwardEvent;
import com.qihoo.haosou.events.MenuToggleEvent;
import com.qihoo.haosou.events.ToggleMenuEvent;
import com.qihoo.haosou.subscribe.vertical.book.R;

/** Bottom bar of the browser: back, forward, refresh and menu. */
public class MenuBar extends LinearLayout implements View.OnClickListener {
    private final TextView backView;
    private final TextView nextView;
    private final TextView refreshView;
    private final TextView menuView;

    public MenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // The order of these calls fixes the order of the children, which is the order applyTheme
        // walks through.
        backView = addButton(R.string.haosou_nav_back);
        nextView = addButton(R.string.haosou_nav_next);
        refreshView = addButton(R.string.haosou_nav_refresh);
        menuView = addButton(R.string.haosou_nav_menu);
    }

    private TextView addButton(int textId) {
        TextView button = new TextView(getContext());
        button.setGravity(Gravity.CENTER);
        button.setText(textId);
        button.setOnClickListener(this);
        // Zero width with weight 1 gives each of the four buttons a quarter of the bar, at full
        // height.
        addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return button;
    }

    /**
     * Only the next button is touched here; reset leaves it alone, so it keeps whatever state was
     * set last.
     */
    public void setNavNextEnable(boolean enable) {
        nextView.setEnabled(enable);
    }

    /** Back to the state of a freshly loaded page. */
    public void reset() {
        // Back and refresh are re-enabled; nothing in this class disables them.
        backView.setEnabled(true);
        refreshView.setEnabled(true);
    }

    public void applyTheme(int theme, TypedArray attributes) {
        // The numbers are positions in the given TypedArray. A missing resource gives 0, and
        // setBackgroundResource(0) removes the background.
        setBackgroundResource(attributes.getResourceId(34, 0));
        // The cast to TextView holds as long as addButton is the only source of children; the text
        // color falls back to 0 when the attribute is absent.
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(attributes.getColor(1, 0));
        }
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by reference, not by id, because addButton gives them no ids.
        if (v == backView) {
            QEventBus.getEventBus().post(new BackEvent());
        } else if (v == nextView) {
            QEventBus.getEventBus().post(new ForwardEvent());
        } else if (v == refreshView) {
            QEventBus.getEventBus().post(new ToggleMenuEvent());
        } else if (v == menuView) {
            QEventBus.getEventBus().post(new MenuToggleEvent());
        }
    }
}
