/*
 * Shows the favorites that DBFrontendManager returns as list rows. setData puts in the list, and
 * setToken and setFloatMode change how rows behave. onThemeChanged recolors the titles. A row's
 * delete button only asks the database to delete the entry. The list here changes only when a new
 * list is passed in.
 */
package com.qihoo.haosou.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qihoo.haosou.db.DBFrontendManager;
import com.qihoo.haosou.db.FavoritesUrlInfo;
import com.qihoo.haosou.subscribe.vertical.book.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Favorites with title and url. Outside the float mode each row has a delete button that deletes
 * the favorite under the adapter's token.
 */
public class FavoritesAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Never null: setData swaps a null argument for an empty list, so getCount and getItem need no
     * null check.
     */
    private List<FavoritesUrlInfo> data = new ArrayList<FavoritesUrlInfo>();
    /**
     * Sent with each delete so that observers can match the reply. Until setToken is called it is
     * 0, a value requestToken does not hand out first.
     */
    private int token;
    private boolean floatMode;
    /**
     * 0 means no theme color is set yet, and rows keep the title color from their layout.
     */
    private int textColor;

    public FavoritesAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setData(List<FavoritesUrlInfo> data) {
        this.data = data != null ? data : new ArrayList<FavoritesUrlInfo>();
    }

    public void setToken(int token) {
        this.token = token;
    }

    public void setFloatMode(boolean floatMode) {
        this.floatMode = floatMode;
    }

    public void onThemeChanged(int theme, TypedArray typedArray) {
        // Reads the color at index 1 of the theme's typed array, with 0 when it has none. The
        // redraw then puts the color on every visible title.
        textColor = typedArray.getColor(1, 0);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public FavoritesUrlInfo getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so every view below is set again for each position.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.haosou_favorite_item, parent, false);
        }
        final FavoritesUrlInfo info = getItem(position);
        TextView title = (TextView) convertView.findViewById(R.id.favorite_title);
        title.setText(info.getTitle());
        ((TextView) convertView.findViewById(R.id.favorite_url)).setText(info.getUrl());
        if (textColor != 0) {
            title.setTextColor(textColor);
        }
        View delete = convertView.findViewById(R.id.favorite_delete);
        // In float mode the delete button is hidden, so rows there can't be deleted.
        delete.setVisibility(floatMode ? View.GONE : View.VISIBLE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes by database id on DBFrontendManager's worker thread. The row stays until
                // a new list arrives through setData, and the reply goes to observers with this
                // token.
                DBFrontendManager.getInstance().deleteFavoriteById(token, info.getId());
            }
        });
        return convertView;
    }
}
