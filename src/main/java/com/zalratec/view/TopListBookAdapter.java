/*
 * Binds a held list of TopListBookInfo to list rows. Count and items come straight from the list,
 * and the item id is the position. getView reuses a recycled row or inflates a new one, then fills
 * the name, author and description and starts the cover load through the shared ImageLoader.
 */
package com.zalratec.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.R;
import com.zalratec.modal.TopListBookInfo;
import com.zalratec.util.ImageOptions;
import com.utils.ImageLoader;

import java.util.List;

/** Rows of books (cover, name, author, description); the caller's list is kept, not copied. */
public class TopListBookAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<TopListBookInfo> books;

    public TopListBookAdapter(Context context, List<TopListBookInfo> books) {
        this.inflater = LayoutInflater.from(context);
        this.books = books;
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with the parent but without attaching gives the row the parent's layout
            // params; the list attaches it.
            convertView = inflater.inflate(R.layout.top_list_book_adapter_item, parent, false);
        }
        TopListBookInfo book = (TopListBookInfo) getItem(position);
        ((TextView) convertView.findViewById(R.id.top_list_book_name)).setText(book.name);
        ((TextView) convertView.findViewById(R.id.top_list_book_author)).setText(book.author);
        ((TextView) convertView.findViewById(R.id.top_list_book_description)).setText(book.description);
        // The cover is set on every bind, so a recycled row's old cover is replaced by this book's
        // cover.
        ImageLoader.getInstance().displayImage(book.cover,
                (ImageView) convertView.findViewById(R.id.top_list_book_cover), ImageOptions.coverOptions);
        return convertView;
    }
}
