/*
 * A text label shown above the suggestion list: a click searches for whatever text the controller
 * holds at that moment, tagged with the label's own source string. A theme change restyles its
 * background and text colour.
 */
package com.qihoo.haosou.view.sugess;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.qihoo.haosou._interface.SearchFloatFragmentController;

/** Label over the suggestions: a tap searches the typed text as it is. */
public class FloatSearchSuggestView extends TextView implements View.OnClickListener {
    /**
     * Null until set, and while it is null clicks do nothing.
     */
    private SearchFloatFragmentController controller;

    public FloatSearchSuggestView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view listens to its own clicks, so no outside listener has to be attached.
        setOnClickListener(this);
    }

    public void setSearchFloatFragmentController(SearchFloatFragmentController controller) {
        this.controller = controller;
    }

    public void onThemeChanged(int theme, TypedArray typedArray) {
        // Both values are read by index from the theme's typed array. A missing entry falls back
        // to 0, which for the resource id means no background.
        setBackgroundResource(typedArray.getResourceId(53, 0));
        setTextColor(typedArray.getColor(1, 0));
    }

    @Override
    public void onClick(View v) {
        if (controller != null) {
            controller.search(controller.getSearchText(), "msearch_czapp_sug_label");
        }
    }
}
