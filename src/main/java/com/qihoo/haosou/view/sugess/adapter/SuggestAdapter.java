/*
 * A list adapter whose rows are the stored search queries that contain the current search text.
 * Each data-set change rebuilds the filtered list from the search history and only then lets the
 * base class notify observers. A theme change stores the row colour and triggers the same rebuild.
 * Tapping a row searches that query through the controller.
 */
package com.qihoo.haosou.view.sugess.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qihoo.haosou._interface.SearchFloatFragmentController;
import com.qihoo.haosou.util.SearchHistory;

import java.util.ArrayList;
import java.util.List;

/** Suggestions for the typed text: the earlier queries that contain it; a tap searches one. */
public class SuggestAdapter extends BaseAdapter {
    private final Context context;
    private SearchFloatFragmentController controller;
    /**
     * Filtered copy of the history, rebuilt on every notifyDataSetChanged, so getCount and getItem
     * see only the last rebuild.
     */
    private final List<String> items = new ArrayList<String>();
    /**
     * 0 until a theme is applied; getView treats 0 as keeping the TextView's existing colour.
     */
    private int textColor;

    public SuggestAdapter(Context context) {
        this.context = context;
    }

    public void setController(SearchFloatFragmentController controller) {
        this.controller = controller;
    }

    public void onThemeChanged(int theme, TypedArray typedArray) {
        textColor = typedArray.getColor(1, 0);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        items.clear();
        // With no controller the filter text is empty, and every string contains the empty string,
        // so the whole history is listed.
        String text = controller != null ? controller.getSearchText() : "";
        for (String query : SearchHistory.getInstance().getAll()) {
            // Plain case-sensitive substring match: typing "ap" keeps "map" and "apple" but not
            // "Apple".
            if (query.contains(text)) {
                items.add(query);
            }
        }
        // Called after the rebuild so observers read the new count and items.
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; text, padding and click listener are set again
        // below for the row now shown.
        TextView view = convertView != null ? (TextView) convertView : new TextView(context);
        final String query = getItem(position);
        view.setText(query);
        view.setPadding(30, 24, 30, 24);
        if (textColor != 0) {
            view.setTextColor(textColor);
        }
        // A new listener on each bind captures this row's query, so a recycled view searches the
        // query it currently shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.search(query, "msearch_czapp_sug");
            }
        });
        return view;
    }
}
