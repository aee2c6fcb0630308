/*
 * Draws rows for a list of book lists. Each row shows the list title, a line with its book count
 * and owner name, a line with its favorites count, and up to three cover images taken from its
 * first books. Views are recycled through a holder stored in each row's tag.
 */
package com.zalratec.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.modal.BookList;
import com.zalratec.util.ImageOptions;
import com.utils.ImageLoader;

public class BookListAdapter extends BaseListAdapter<BookList> {

    public BookListAdapter(Context context) {
        super(context);
    }

    static class BookListHolder {
        ImageView coverThird;
        ImageView coverSecond;
        ImageView coverFirst;
        TextView title;
        TextView author;
        TextView desc;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookListHolder holder = null;
        // Only freshly inflated rows build a holder. Recycled rows already carry one in their tag,
        // and the holder is read back from the tag below in both cases.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_book_list, parent, false);
            holder = new BookListHolder();
            holder.coverThird = (ImageView) convertView.findViewById(R.id.cover_3);
            holder.coverSecond = (ImageView) convertView.findViewById(R.id.cover_2);
            holder.coverFirst = (ImageView) convertView.findViewById(R.id.cover_1);

            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.author = (TextView) convertView.findViewById(R.id.author);
            holder.desc = (TextView) convertView.findViewById(R.id.desc);

            convertView.setTag(holder);
        }

        holder = (BookListHolder) convertView.getTag();
        BookList item = items.get(position);
        holder.title.setText(item.title);
        // The author format gets two arguments in this order: the number of books in the list,
        // then the owner's name.
        holder.author.setText(String.format(context.getString(R.string.book_list_author), item.books.size(), item.userName));
        holder.desc.setText(String.format(context.getString(R.string.book_list_desc), item.favorites));

        // The first book fills cover_3 and the third fills cover_1. With fewer than three books,
        // get throws and the later covers stay empty.
        holder.coverThird.setImageDrawable(null);
        holder.coverSecond.setImageDrawable(null);
        holder.coverFirst.setImageDrawable(null);
        try {
            ImageLoader.getInstance().displayImage(item.books.get(0).cover, holder.coverThird, ImageOptions.coverOptions);
            ImageLoader.getInstance().displayImage(item.books.get(1).cover, holder.coverSecond, ImageOptions.coverOptions);
            ImageLoader.getInstance().displayImage(item.books.get(2).cover, holder.coverFirst, ImageOptions.coverOptions);
        } catch (Exception e) {

        }
        return convertView;
    }
}
