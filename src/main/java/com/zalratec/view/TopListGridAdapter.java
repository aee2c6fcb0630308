/*
 * Binds a list of TopListBookInfo records to grid cells that show each book's name and cover,
 * keeping the looked-up child views in a holder stored in each cell's tag.
 */
package com.zalratec.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.modal.TopListBookInfo;
import com.zalratec.util.ImageOptions;
import com.zalratec.widget.BaseListAdapter;
import com.utils.ImageLoader;

import java.util.List;

public class TopListGridAdapter extends BaseListAdapter {

    private static final String TAG = TopListGridAdapter.class.getName();

    /**
     * Kept by reference as passed in; getCount and getItem read it directly.
     */
    private List<TopListBookInfo> books;

    private LayoutInflater inflater;

    public TopListGridAdapter(Context context, List<TopListBookInfo> books) {
        inflater = LayoutInflater.from(context);
        this.books = books;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TopListViewHolder viewHolder;

        // Only newly inflated cells get a holder, and reused cells return theirs through getTag,
        // so each cell reaching the else branch must come from this adapter.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.gridview_item_top_list, parent, false);

            viewHolder = new TopListViewHolder();
            viewHolder.nameView = (TextView) convertView
                    .findViewById(R.id.top_list_book_name_in_grid_view);
            viewHolder.coverView = (ImageView) convertView.findViewById(R.id.top_list_cover_in_grid_view);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (TopListViewHolder) convertView.getTag();
        }

        TopListBookInfo bookInfo = (TopListBookInfo) getItem(position);
        viewHolder.nameView.setText(bookInfo.name);
        // The cover is requested on every bind, including reused cells, so the image view is
        // always given the current book's cover value.
        ImageLoader.getInstance().displayImage(bookInfo.cover, viewHolder.coverView, ImageOptions.coverOptions);

        return convertView;
    }

    /**
     * Caches the two child views so getView skips findViewById on reused cells.
     */
    private static class TopListViewHolder {

        TextView nameView;
        ImageView coverView;

    }
}
