/*
 * Binds a list of TopListBookInfo records to list rows, keeping each row's child views in a holder
 * stored in the row's tag so reused rows skip the lookups. Each row shows a cover, a name, an
 * author line and a trimmed description. A fifth text view shows one figure chosen by sortMode.
 * setSortMode and setCompactMode only change fields that getView reads, so they affect rows bound
 * after the change.
 */
package com.zalratec.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.modal.TopListBookInfo;
import com.zalratec.util.ImageOptions;
import com.utils.ImageLoader;
import com.utils.TaskUtils;
import com.utils.TimeUtils;

import java.util.List;

public class BookListAdapter extends BaseAdapter {

    private static final String TAG = BookListAdapter.class.getName();
    private LayoutInflater inflater;

    /**
     * Held by reference as passed in, so getCount and getItem read the caller's current list
     * contents directly.
     */
    private List<TopListBookInfo> books;
    /**
     * Chooses the info line in getView: 0 hides it, 1 shows pvnum, 2 shows future as a percent, 3
     * shows updatetime and 4 shows collect; any other value hides it.
     */
    private int sortMode = 0;
    /**
     * When true, the author line leaves out the finished or not-finished status.
     */
    private boolean compactMode = false;
    private Context context;

    public BookListAdapter(Context context, List<TopListBookInfo> books) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.books = books;
    }

    public void setSortMode(int mode) {
        this.sortMode = mode;
    }

    public void setCompactMode(boolean compact) {
        this.compactMode = compact;
    }

    /**
     * Ids are plain positions, so an id no longer names the same book after the list is reordered
     * or changed.
     */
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
        BookListViewHolder viewHolder;

        // A null convertView means a new row, so it is inflated and gets a holder. A reused row
        // hands its holder back through getTag, so every row reaching the else branch must have
        // been made here.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_item_book_list, parent, false);
            viewHolder = new BookListViewHolder();
            viewHolder.coverView = (ImageView) convertView.findViewById(R.id.image_view_book_cover);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.text_view_book_name);
            viewHolder.authorView = (TextView) convertView.findViewById(R.id.text_view_book_author);
            viewHolder.descView = (TextView) convertView.findViewById(R.id.text_view_book_description);
            viewHolder.infoView = (TextView) convertView.findViewById(R.id.text_view_book_info);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (BookListViewHolder) convertView.getTag();
        }

        TopListBookInfo bookInfo = (TopListBookInfo) getItem(position);
        viewHolder.nameView.setText(bookInfo.name);
        ImageLoader.getInstance().displayImage(bookInfo.cover, viewHolder.coverView, ImageOptions.coverOptions);
        // 作者,类型
        if (compactMode) {
            viewHolder.authorView.setText(String.format("%s/%s",
                    bookInfo.author, bookInfo.classify));
        } else {
            viewHolder.authorView.setText(String.format("%s/%s/%s",
                    bookInfo.author, bookInfo.classify,
                    bookInfo.status == 0 ? context
                            .getString(R.string.book_status_not_finished) : context
                            .getString(R.string.book_status_finished)));
        }
        // description must not be null here because it is trimmed before display.
        viewHolder.descView.setText(bookInfo.description.trim());

        // Every branch sets the visibility explicitly because a reused row may still carry the
        // state left by the previous book.
        switch (sortMode) {
            case 0:
                viewHolder.infoView.setVisibility(View.GONE);
                break;
            case 1:
                viewHolder.infoView.setVisibility(View.VISIBLE);
                viewHolder.infoView.setText(context.getString(R.string.book_list_sort_hot_label,
                        String.valueOf(TaskUtils.formatCount(bookInfo.pvnum))));
                break;
            // Example: a future of 35 formats the potential label with 35 and appends "%". A
            // future of 0 or less hides the line.
            case 2:
                if (bookInfo.future > 0) {
                    viewHolder.infoView.setVisibility(View.VISIBLE);
                    viewHolder.infoView.setText(context.getString(R.string.book_list_sort_potential_label,
                            bookInfo.future) + "%");
                } else {
                    viewHolder.infoView.setVisibility(View.GONE);
                }
                break;
            case 3:
                viewHolder.infoView.setVisibility(View.VISIBLE);
                viewHolder.infoView.setText(TimeUtils.formatUpdateTime(bookInfo.updatetime, context));
                break;
            case 4:
                viewHolder.infoView.setVisibility(View.VISIBLE);
                viewHolder.infoView.setText(context.getString(R.string.book_list_sort_collect_label,
                        String.valueOf(TaskUtils.formatCount(bookInfo.collect))));
                break;
            default:
                viewHolder.infoView.setVisibility(View.GONE);
                break;
        }

        return convertView;
    }

    /**
     * Caches the five child views of one row so rebinding a reused row needs no findViewById
     * calls.
     */
    private static class BookListViewHolder {

        ImageView coverView;
        TextView nameView;
        TextView authorView;
        TextView descView;
        TextView infoView;
    }

}
