/*
 * Draws rows of book metadata: a cover, the name, one line combining author, category and status,
 * and a trimmed description. Views are recycled through a holder kept in each row's tag.
 */
package com.zalratec.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.modal.Book;
import com.zalratec.util.ImageOptions;
import com.utils.ImageLoader;

public class BookMetaAdapter extends BaseListAdapter<Book.BookMeta> {

    public BookMetaAdapter(Context context) {
        super(context);
    }

    private static class BookMetaHolder {
        ImageView cover;
        TextView name;
        TextView author;
        TextView description;
        TextView info;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookMetaHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_item_book_list, parent, false);
            holder = new BookMetaHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.image_view_book_cover);
            holder.name = (TextView) convertView.findViewById(R.id.text_view_book_name);
            holder.author = (TextView) convertView.findViewById(R.id.text_view_book_author);
            holder.description = (TextView) convertView.findViewById(R.id.text_view_book_description);
            holder.info = (TextView) convertView.findViewById(R.id.text_view_book_info);

            convertView.setTag(holder);
        }
        holder = (BookMetaHolder) convertView.getTag();

        // getItem reads the adapter's items list directly by position.
        Book.BookMeta item = getItem(position);
        holder.name.setText(item.name);

        ImageLoader.getInstance().displayImage(item.cover, holder.cover, ImageOptions.coverOptions);

        // Status 0 selects the not-finished text and every other value selects the finished text.
        // For author A in category C with status 0, the line reads "A | C | " followed by the
        // not-finished string.
        holder.author.setText(String.format("%s | %s | %s", item.author, item.classify, item.status == 0 ? context.getString(R.string.book_status_not_finished) : context.getString(R.string.book_status_finished)));
        // Trimming removes whitespace around the description, such as leading newlines, before it
        // is displayed.
        holder.description.setText(item.description.trim());

        return convertView;
    }
}
