/*
 * Draws one row per book in a book list. Each row has a cover, a title, an author and progress
 * line, an optional rating and comment, and a button that adds the book to the bookshelf. The
 * button's state is recomputed from BookshelfController on every bind. A tap on the row opens the
 * book's intro page.
 */
package com.zalratec.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.activity.BookIntroPage;
import com.zalratec.control.BookshelfController;
import com.zalratec.modal.BookListItem;
import com.zalratec.util.ImageOptions;
import com.utils.ImageLoader;

public class BookListItemAdapter extends BaseListAdapter<BookListItem> {

    public BookListItemAdapter(Context context) {
        super(context);
    }

    static class BookListItemHolder {
        ImageView cover;
        TextView title;
        TextView author;
        TextView desc;
        TextView addShelfButton;
        RatingBar ratingBar;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookListItemHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_book_list_detail, parent, false);
            holder = new BookListItemHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.shelf_book_cover_image);

            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.author = (TextView) convertView.findViewById(R.id.author);
            holder.addShelfButton = (TextView) convertView.findViewById(R.id.add_shelf);
            holder.desc = (TextView) convertView.findViewById(R.id.desc);
            holder.ratingBar = (RatingBar)convertView.findViewById(R.id.ratingbar);

            convertView.setTag(holder);
        }

        holder = (BookListItemHolder) convertView.getTag();
        final BookListItem item = getItem(position);
        holder.title.setText(item.name);
        // Status 1 reads as finished and any other value as ongoing. For author "X" with total
        // 120, status 1 gives "X | 完本共120章" and status 0 gives "X | 连载中120章".
        holder.author.setText(item.author + (item.status == 1 ? " | 完本共" : " | 连载中") + item.total + "章");

        // A score of zero or below hides the bar. The else branch makes it visible again, which
        // recycled rows need after an earlier hide.
        if (item.score <= 0) {
            holder.ratingBar.setVisibility(View.GONE);
        }else {
            holder.ratingBar.setVisibility(View.VISIBLE);
            holder.ratingBar.setRating(item.score);
        }
        // Indicator mode makes the bar display-only, so a tap cannot change the shown score.
        holder.ratingBar.setIsIndicator(true);

        if (TextUtils.isEmpty(item.comment)) {
            holder.desc.setVisibility(View.GONE);
        }else{
            holder.desc.setVisibility(View.VISIBLE);
            holder.desc.setText(item.comment);
        }

        ImageLoader.getInstance().displayImage(item.cover, holder.cover, ImageOptions.coverOptions);
        // A final copy of the holder for the click listener, because holder itself is reassigned
        // above.
        final BookListItemHolder sameHolder = holder;
        holder.addShelfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed add shows the shelf-full message. In either case the click is reported
                // as the same statistics event.
                if (BookshelfController.getInstance().addBookWithMeta(item.bid, item.name, item.cover,0)) {
                    Toast.makeText(context, R.string.add_bookshelf_succ, Toast.LENGTH_SHORT).show();

                    sameHolder.addShelfButton.setText("已在书架");
                    sameHolder.addShelfButton.setEnabled(false);
                } else {
                    Toast.makeText(context, R.string.err_bookshelf_is_full, Toast.LENGTH_SHORT).show();
                }
                QHStatAgent.onEvent(context, "booklist002");
            }
        });

        // Both branches set the text and the enabled state, so a recycled row does not keep the
        // disabled state of the book it showed before.
        if (BookshelfController.getInstance().hasRecord(item.bid)) {
            holder.addShelfButton.setText("已在书架");
            holder.addShelfButton.setEnabled(false);
        } else {
            holder.addShelfButton.setText("加入书架");
            holder.addShelfButton.setEnabled(true);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires this adapter to have been built with an Activity as its
                // context.
                BookIntroPage.start((Activity) context, item.bid, "book_list");
            }
        });
        return convertView;
    }
}
