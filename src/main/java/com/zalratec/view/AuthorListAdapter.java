/*
 * Binds one list row per TopListBookInfo, filling each row's name, cover and trimmed description.
 * The cover is loaded asynchronously through the shared ImageLoader. Rows are recycled through a
 * ViewHolder kept in the row's tag. The list given to the constructor is stored as is, so getCount
 * and getItem read it directly on every call.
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
import com.zalratec.widget.ImgAdapter;
import com.utils.ImageLoader;

import java.util.List;

public class AuthorListAdapter extends ImgAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<TopListBookInfo> books;

    private static final String TAG = AuthorListAdapter.class.getName();

    public AuthorListAdapter(Context context, List<TopListBookInfo> books) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.books = books;
        setDefaultImgRes(R.drawable.default_head);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids move with the items whenever the list changes.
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
        ViewHolder holder = null;
        // Only a fresh row inflates the layout and runs the three findViewById lookups. A recycled
        // row takes its holder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_item_author_list, parent, false);

            holder = new ViewHolder();
            holder.coverView = (ImageView) convertView.findViewById(R.id.image_view_author_head);
            holder.nameView = (TextView) convertView.findViewById(R.id.text_view_author_name);
            holder.descriptionView = (TextView) convertView.findViewById(R.id.text_view_author_description);

            // Storing the holder here is what lets the else branch recover it for a recycled row.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TopListBookInfo bookInfo = (TopListBookInfo) getItem(position);
        holder.nameView.setText(bookInfo.name);
        // The cover URL is loaded with the head-image display options.
        ImageLoader.getInstance().displayImage(bookInfo.cover,holder.coverView, ImageOptions.headOptions);
        holder.descriptionView.setText(bookInfo.description.trim());

        return convertView;
    }

    private static class ViewHolder {
        ImageView coverView;
        TextView nameView;
        TextView descriptionView;
    }
}
