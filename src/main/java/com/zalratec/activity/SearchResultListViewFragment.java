/*
 * Displays one tab of search results in an UpdateListView and keeps that tab's paging state. A
 * QueryState holds the query, the offset for the next request, the online books loaded so far and
 * an optional local bookshelf hit; the parent fragment drives it through setQuery(),
 * setLocalResult(), addBooks(), loadNextPage() and getOffset(), then calls refresh() to redraw.
 * BookListAdapter reads the state directly, showing the local hit as a header row at position 0
 * and the online books after it. The accessors create the state on first use and it is kept across
 * view recreation, while view calls do nothing when no list exists.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.control.BookshelfController;
import com.zalratec.util.ImageOptions;
import com.zalratec.modal.Book;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.widget.UpdateListView;
import com.utils.ImageLoader;
import com.utils.TaskUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchResultListViewFragment extends Fragment {

    private SearchResultFragment parentFragment;

    private Activity activity;
    private LayoutInflater inflater;

    private UpdateListView listView;
    private UpdateListView.OnRefreshListener refreshListener;

    /**
     * Created on first use by onCreateView() or any accessor; its content is cleared only by
     * reset(), and it survives onCreateView() running again.
     */
    private QueryState state;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        activity = getActivity();
        // The cast requires getParentFragment() to return a SearchResultFragment or null.
        parentFragment = (SearchResultFragment)getParentFragment();

        // An existing state is kept so results loaded before the view was destroyed appear in the
        // new list.
        if (state == null)
            state = new QueryState();

        View view = inflater.inflate(R.layout.fragment_search_result_update_listview, container, false);
        listView = (UpdateListView) view.findViewById(R.id.listView_book);
        // The adapter reads state on every call, so state must be non-null before it is attached,
        // which the check above ensures.
        listView.setAdapter(new BookListAdapter());
        setupListeners();
        return view;
    }

    private void setupListeners() {
        // Items come from parent.getItemAtPosition(), so the list maps its own positions.
        // DBBookMeta items are opened through getId() and Book.BookMeta items through the id
        // field; other items and null ids are ignored.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object itemObj = parent.getItemAtPosition(position);
                if (itemObj instanceof DBBookMeta) {
                    DBBookMeta bookMeta = (DBBookMeta)itemObj;
                    if(bookMeta.getId() != null)
                        BookIntroPage.start(activity,bookMeta.getId(),"search");
                }
                else if (itemObj instanceof Book.BookMeta) {
                    Book.BookMeta bookMeta = (Book.BookMeta)itemObj;
                    if(bookMeta.id != null)
                        BookIntroPage.start(activity,bookMeta.id,"search");
                }
            }
        });
        // The listener is attached only if setOnRefreshListener() came before the view was
        // created; a later call is stored but not applied to the current list.
        if (refreshListener != null)
            listView.setOnRefreshListener(refreshListener);
        // Touches on the list go to the host activity when it implements View.OnTouchListener.
        if (activity instanceof View.OnTouchListener)
            listView.setOnTouchListener((View.OnTouchListener)activity);
    }

    /**
     * The list wraps the adapter, so BookListAdapter is taken from getWrappedAdapter(); notifying
     * it makes the list re-read rows from state. Without a view nothing happens, and the next
     * onCreateView() shows the state anyway.
     */
    public void refresh() {
        if (listView != null)
            ((BookListAdapter)listView.getWrappedAdapter()).notifyDataSetChanged();
    }

    public void setOnRefreshListener(UpdateListView.OnRefreshListener onRefreshListener) {
        this.refreshListener = onRefreshListener;
    }

    /**
     * Both view calls do nothing while the pager has not created this page's view.
     */
    public void stopLoadMore() {
        if (listView != null)
            listView.showNoMore();
    }

    public void finishLoading(boolean error) {
        if (listView != null)
            listView.onLoadFinished(error);
    }

    /**
     * hasMore decides whether the header shows its more button, which opens the bookshelf search
     * for the query.
     */
    public void setLocalResult(BookshelfController.BookshelfItem item, boolean hasMore) {
        if (this.state == null)
            this.state = new QueryState();
        this.state.localItem = item;
        this.state.hasMore = hasMore;
    }

    public void addBooks(List<Book.BookMeta> newItems , int total) {
        if (this.state == null)
            this.state = new QueryState();
        this.state.addBooks(newItems, total);
    }

    /**
     * Returns whether another page may be requested; when true, the offset has already moved on by
     * 10 for the next getOffset().
     */
    public boolean loadNextPage() {
        if (this.state == null)
            this.state = new QueryState();
        return this.state.nextPage();
    }

    public int getOffset() {
        if (this.state == null)
            this.state = new QueryState();
        return this.state.offset;
    }

    /**
     * A new query clears books, counts and offset, so the next request starts at offset 0.
     */
    public void setQuery(String query) {
        if (this.state == null)
            this.state = new QueryState();
        this.state.reset(query);
    }

    public String getQuery() {
        if (this.state == null)
            this.state = new QueryState();
        return this.state.query;
    }

    /**
     * With no state nothing has loaded yet, so loading is allowed.
     */
    public boolean canLoadMore() {
        return (this.state == null)? true : this.state.canLoadMore();
    }

    /**
     * Paging and result state of one tab, changed through the accessors above and read by
     * BookListAdapter.
     */
    private class QueryState {
        public BookshelfController.BookshelfItem localItem;
        public boolean hasMore;
        public String headerText;
        public List<Book.BookMeta> books;
        public int total;
        public int offset;
        public int loadedCount;
        public String query;

        /**
         * Keeps the header entry from being inserted more than once per query.
         */
        private boolean headerAdded;

        public QueryState() {
            this.books = null;
            this.total = 0;
            this.offset = 0;
            this.loadedCount = 0;
            this.query = null;
        }

        void reset(String query) {

            this.books = null;
            this.total = 0;
            this.offset = 0;
            this.loadedCount = 0;
            this.query = query;

            this.localItem = null;
            this.hasMore = false;
            this.headerText = null;
            this.headerAdded = false;

            // Also resets the list's own load state when the view exists.
            if (listView != null)
                listView.resetLoadState();
        }

        void addBooks(List<Book.BookMeta> newItems , int total) {
            // A null list or a total of 0 leaves the state untouched, so loadedCount stays 0 and
            // canLoadMore() stays true.
            if (newItems != null && total != 0) {
                this.total = total;

                if (this.books == null)
                    this.books = new ArrayList<>(100);
                this.books.addAll(newItems);

                // Counts a full page of 10 whatever the size of newItems, matching the offset step
                // in nextPage(); a last page of 3 books still adds 10.
                this.loadedCount += 10;

                insertHeader();
            }
        }

        // Inserts the header entry once, as the third item or at the end of a shorter list
        private void insertHeader() {
            if(!TextUtils.isEmpty(this.headerText) && !headerAdded){
                SearchHeaderItem headerItem = new SearchHeaderItem();
                headerItem.text = this.headerText;
                if(books.size() < 2)
                    books.add(headerItem);
                else
                    books.add(2,headerItem);
                headerAdded = true;
            }
        }

        boolean nextPage() {
            boolean result = false;
            if (canLoadMore()) {
                result = true;
                this.offset += 10;
            }
            return result;
        }

        /**
         * More pages remain while fewer than total are counted, capped at 100 (10 pages). Example:
         * total 35 gives loadedCount 10, 20, 30, 40 and stops after the fourth page; total 500
         * stops at 100. At loadedCount 0 loading is always allowed.
         */
        boolean canLoadMore() {
            return (this.loadedCount == 0 || this.loadedCount < this.total) && this.loadedCount < 100;
        }
    }

    public class BookListAdapter extends BaseAdapter {

        private class BookViewHolder {
            TextView name;
            TextView info;
            TextView chapter;
            ImageView cover;
        }

        private class HeaderViewHolder {
            TextView name;
            TextView info;
            TextView chapter;
            ImageView cover;
            View moreButtonLayout;
            View moreButton;
            View moreDivider;
        }

        /**
         * The header row exists only while a local bookshelf hit is set.
         */
        public boolean hasHeader() {
            return (state != null) && (state.localItem != null);
        }

        @Override
        public int getCount() {
            // Header row plus loaded books, e.g. a local hit and 3 books give 4. state must be
            // non-null here, which onCreateView() ensures before the adapter is attached.
            int count = hasHeader() ? 1 : 0;
            if (state.books != null)
                count += state.books.size();
            return count;
        }

        @Override
        public Object getItem(int position) {
            if (position < 0 || position >= getCount()) {
                return null;
            }

            // With a header every book shifts down by one: position 0 is the local hit's meta and
            // position 2 is books.get(1).
            return hasHeader() ? (position == 0 ? state.localItem.meta : state.books.get(position - 1)) : state.books.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Two view types make the list recycle header and book rows separately, so each branch
            // of getView() gets a convertView carrying its own holder type.
            return hasHeader() && position == 0 ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View ret;
            if (hasHeader() && position == 0) {
                ret = getHeaderView(convertView, parent);
            }
            else {
                // Non-header positions always come from books, so the cast to Book.BookMeta holds.
                Book.BookMeta bookMeta = (Book.BookMeta)getItem(position);
                BookViewHolder holder;
                if (null == convertView) {
                    ret = inflater.inflate(R.layout.listview_item_book, parent, false);
                    holder = new BookListAdapter.BookViewHolder();

                    holder.name = (TextView) ret.findViewById(R.id.textView_bookname);
                    holder.info = (TextView) ret.findViewById(R.id.textView_info);
                    holder.chapter = (TextView) ret.findViewById(R.id.textView_chapter);
                    holder.cover= (ImageView) ret.findViewById(R.id.imageView_book_cover);
                    ret.setTag(holder);
                }
                else {
                    holder = (BookListAdapter.BookViewHolder)convertView.getTag();
                    ret = convertView;
                }
                if (bookMeta != null) {
                    holder.name.setText(bookMeta.name);
                    holder.info.setText(bookMeta.author + "/" + bookMeta.classify);
                    // Status 0 shows the unfinished label with the new-chapter label, any other
                    // status the finished label with the chapter count, both formatted with chn.
                    holder.chapter.setText(getString(bookMeta.status == 0 ? R.string.book_status_not_finished : R.string.book_status_finished) + " "
                            + getString(bookMeta.status == 0 ? R.string.chapter_list_new_label : R.string.chapter_list_count_label,  bookMeta.chn));

                    ImageLoader.getInstance().displayImage(bookMeta.cover, holder.cover, ImageOptions.coverOptions);
                }
            }
            return ret;
        }

        private View getHeaderView(View convertView, ViewGroup parent) {
            View view;
            final HeaderViewHolder holder;
            if (convertView == null) {
                view = inflater.inflate(R.layout.listview_item_search_head_view, parent, false);
                holder = new HeaderViewHolder();
                holder.name = (TextView) view.findViewById(R.id.textView_bookname);
                holder.info = (TextView) view.findViewById(R.id.textView_info);
                holder.chapter = (TextView)view.findViewById(R.id.textView_chapter);
                holder.cover = (ImageView) view.findViewById(R.id.imageView_book_cover);
                holder.moreButtonLayout = view.findViewById(R.id.layout_btn);
                holder.moreButton = view.findViewById(R.id.tv_more);
                holder.moreDivider = view.findViewById(R.id.view_more_divider);
                view.setTag(holder);
            }
            else {
                view = convertView;
                holder = (HeaderViewHolder)convertView.getTag();
            }

            // Listeners are set on every bind, new or recycled, and read state only when clicked,
            // so they act on the current local hit and query.
            holder.moreButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(state != null && state.localItem != null && state.localItem.meta != null) {
                        MainActivity.startBook(getActivity(),state.localItem.meta.getId());
                    }
                }
            });

            // The more button and its divider show only when setLocalResult() reported more
            // bookshelf matches.
            if (state.hasMore) {
                holder.moreButton.setVisibility(View.VISIBLE);
                holder.moreDivider.setVisibility(View.VISIBLE);
                holder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(state != null && state.localItem != null && state.localItem.meta != null && !TextUtils.isEmpty(state.query)) {
                            Intent intent = new Intent(getActivity(), BookshelfSearchResultActivity.class);
                            intent.putExtra("query", state.query);
                            TaskUtils.startActivity(getActivity(), intent);
                        }
                    }
                });
            }
            else {
                holder.moreButton.setVisibility(View.GONE);
                holder.moreDivider.setVisibility(View.GONE);
            }

            // Unlike book rows, the header reads the local meta through getters and uses
            // getSiteChn() for the chapter label.
            if (state.localItem.meta != null) {
                holder.name.setText(state.localItem.meta.getName());
                String info = state.localItem.meta.getAuthor() + "/" + state.localItem.meta.getClassify();
                holder.info.setText(info);
                String chapter = getString(state.localItem.meta.getStatus() == 0 ? R.string.book_status_not_finished : R.string.book_status_finished) + " "
                        + getString(state.localItem.meta.getStatus() == 0 ? R.string.chapter_list_new_label : R.string.chapter_list_count_label,  state.localItem.meta.getSiteChn());
                holder.chapter.setText(chapter);
                ImageLoader.getInstance().displayImage(state.localItem.meta.getCover(), holder.cover, ImageOptions.coverOptions);
            }

            return view;
        }
    }
    /**
     * Book.BookMeta subtype for the entry insertHeader() adds, so it fits into the books list.
     */
    static class SearchHeaderItem extends Book.BookMeta{
        public String text;
    }
}
