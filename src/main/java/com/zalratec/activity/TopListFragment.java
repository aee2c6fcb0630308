/*
 * Shows a category's top lists as list rows, each with a title, a grid of book covers and a "more"
 * link, plus a footer that opens a statement page. onCreateView builds the list with an adapter
 * that has no category yet, reads the label from the arguments, then starts an asynchronous load
 * through TopListLoader. The load callback puts the loaded category into the adapter and refreshes
 * it. The dataLoaded and userVisible flags are shared between that callback and
 * setUserVisibleHint. Together they show the host activity's loading indicator only while this
 * fragment is visible and its data is still pending.
 */
package com.zalratec.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.control.TopListLoader;
import com.zalratec.util.ImageOptions;
import com.utils.ImageLoader;
import com.utils.config.UrlConfigManager;

import java.util.List;

import proto.TopListMessage;
import proto.TopListMessage.BookInfo;
import proto.TopListMessage.TopList;
import proto.TopListMessage.TopListCategory;

public class TopListFragment extends Fragment implements OnItemClickListener {
    private View rootView = null;
    protected ListView listView = null;
    private TopListMessage.TopListCategory category;
    private TopListCategoryAdapter categoryAdapter;
    /**
     * Set once a load finishes, whether it succeeded or failed, so becoming visible later does not
     * show the loading indicator again.
     */
    private boolean dataLoaded;
    private boolean userVisible;
    private AsyncTask loadTask = null;
    /**
     * Label sent to the loader; onCreateView replaces this default with the "label" argument.
     */
    private String label = "nanshengxiang";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list, container, false);
        listView = (ListView) rootView.findViewById(R.id.list_view);
        // The category is still null when the view is first created, so the adapter reports zero
        // rows until the load callback supplies one.
        categoryAdapter = new TopListCategoryAdapter(getActivity(), category);
        listView.setAdapter(categoryAdapter);
        // Must be read before loadCategory below, which sends this label to the loader; without
        // arguments, getArguments returns null and this line throws.
        label = getArguments().getString("label");
        addBottomStatement();
        loadCategory();
        return rootView;
    }

    /**
     * Adds a footer row that, when tapped, opens ReaderWebActivity with the statement title and
     * the statement URL from UrlConfigManager.
     */
    private void addBottomStatement() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View convertView = inflater.inflate(R.layout.layout_bottom_statement, listView, false);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = UrlConfigManager.getInstance().getStatementUrl();
                startActivity(new Intent(TopListFragment.this.getActivity(), ReaderWebActivity.class)
                        .putExtra("title", getString(R.string.statement))
                        .putExtra("url", url));
            }
        });
        listView.addFooterView(convertView);
    }


    /**
     * Both outcomes mark the data as loaded, but only a visible fragment hides the indicator,
     * because becoming invisible has already hidden it.
     */
    private void loadCategory() {
        loadTask = TopListLoader.getInstance().loadTopCategories(label, 0, 0, new TopListLoader.CategoryCallback() {
            @Override
            public void onSuccess(TopListMessage.TopListCategory topListCategory) {
                dataLoaded = true;
                // A null result still counts as loaded but keeps the current category, so the list
                // can stay empty.
                if (topListCategory != null) {
                    category = topListCategory;
                    categoryAdapter.setCategory(category);
                    categoryAdapter.notifyDataSetChanged();
                }
                if (userVisible) {
                    showLoading(false);
                }
            }

            @Override
            public void onFailure(String error) {
                dataLoaded = true;
                if (userVisible) {
                    showLoading(false);
                }
            }
        }, 0);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        if (isVisibleToUser) {
            if (!dataLoaded) {
                showLoading(true);
            }
        } else {
            showLoading(false);
        }
    }

    /**
     * The host activity must be a BaseActivity, because this cast would fail otherwise. Calls made
     * while detached (null activity) or while the activity is finishing are ignored.
     */
    private void showLoading(boolean show) {
        BaseActivity context = (BaseActivity) getActivity();
        if (context != null && !context.isFinishing()) {
            if (show) {
                context.showLoading();
            } else {
                context.hideLoading();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BookInfo bookInfo = (BookInfo) parent.getItemAtPosition(position);
        BookIntroPage.start(getActivity(), bookInfo.getId(), "toplist");
    }


    /**
     * Adapter for the outer list: one row per TopList in the current category, and each row binds
     * its own book grid and more link.
     */
    public class TopListCategoryAdapter extends BaseAdapter {
        private final String TAG = TopListCategoryAdapter.class.getName();
        private Context context;
        private TopListCategory category;
        private LayoutInflater inflater;


        public TopListCategoryAdapter(Context context, TopListCategory category) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
            this.category = category;
        }

        public void setCategory(TopListCategory category) {
            this.category = category;
        }

        @Override
        public int getCount() {
            return category == null ? 0 : category.getToplistsCount();
        }


        @Override
        public Object getItem(int position) {
            return getTopList(position);
        }

        /**
         * Indexes straight into the category's lists, so call it only for positions below
         * getCount, which means while category is non-null.
         */
        public TopList getTopList(int position) {
            return category.getToplistsList().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. A new row caches its child views in a holder stored as the tag, a
            // reused row reads them back, and everything below rebinds the row for the new
            // position.
            CategoryHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_item_top_list, parent, false);
                holder = new CategoryHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.top_list_text_list_type);
                holder.booksGrid = (GridView) convertView.findViewById(R.id.top_list_grid_view);
                holder.moreLayout = convertView.findViewById(R.id.top_list_layout_more);
                holder.moreView = (TextView) convertView.findViewById(R.id.top_list_text_view_more);
                holder.divider = convertView.findViewById(R.id.top_divider);
                convertView.setTag(holder);
            } else {
                holder = (CategoryHolder) convertView.getTag();
            }
            final TopList topList = getTopList(position);
            List<BookInfo> books = topList.getBooksList();
            final String listName = topList.getListname();
            final String listId = topList.getListid();
            holder.titleView.setText(listName);

            // Each bind gives the grid a new adapter built from this list's books.
            holder.booksGrid.setAdapter(new BookGridAdapter(context, books));
            // Both branches set a listener, because a recycled row may still carry the listener
            // set for a list of the other type.
            if ("1".equals(topList.getListtype())) {    //作者列表
                holder.booksGrid.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        BookInfo bookInfo = (BookInfo) parent.getItemAtPosition(position);
                        // Author lists open the author detail screen from the tapped item's fields
                        // instead of a book intro page.
                        AuthorDetailActivity.start(context, bookInfo.getCover(), bookInfo.getName(), bookInfo.getAuthor(), bookInfo.getClassify(), bookInfo.getDesc());
                    }
                });
            } else {
                holder.booksGrid.setOnItemClickListener(TopListFragment.this);
            }
            holder.moreView.setText(R.string.toplist_label_more);
            // The captured name, id and list belong to this position, so the listener is replaced
            // on every bind. It opens BookListActivity with the name and the id (as "query") in a
            // nested bundle stored under the "bundle" extra.
            holder.moreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, BookListActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("name", listName);
                    bundle.putString("query", listId);
                    if ("chubanwu".equals(label)) { //cluster_name为chubanwu下的列表为出版物
                        bundle.putBoolean("isPublishList", true);
                    }
                    if ("1".equals(topList.getListtype())) {    //作家类型的列表，需要列表显示信息
                        bundle.putBoolean("isAuthorList", true);
                    }
                    intent.putExtra("bundle", bundle);
                    context.startActivity(intent);
                }
            });
            return convertView;
        }


        /**
         * Holds a row's child views so that recycled rows skip the view lookups.
         */
        private class CategoryHolder {
            TextView titleView;
            GridView booksGrid;
            View moreLayout;
            TextView moreView;
            View divider;
        }

    }


    /**
     * Adapter for the grid inside one row: one cell per BookInfo, showing its name and cover.
     */
    private class BookGridAdapter extends BaseAdapter {

        private final String TAG = BookGridAdapter.class.getName();
        private Context context;
        private LayoutInflater inflater;
        private List<BookInfo> books;

        public BookGridAdapter(Context context, List<BookInfo> books) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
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
            // An empty books list gives an empty grid for that row.
            return books.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Uses the same holder recycling as the outer rows; the cover is requested on every
            // bind with the shared cover options.
            BookHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.gridview_item_top_list, parent, false);
                holder = new BookHolder();
                holder.name = (TextView) convertView.findViewById(R.id.top_list_book_name_in_grid_view);
                holder.cover = (ImageView) convertView.findViewById(R.id.top_list_cover_in_grid_view);
                convertView.setTag(holder);
            } else {
                holder = (BookHolder) convertView.getTag();
            }
            BookInfo book = (BookInfo) getItem(position);
            holder.name.setText(book.getName());
            ImageLoader.getInstance().displayImage(book.getCover(), holder.cover, ImageOptions.coverOptions);
            return convertView;
        }

        private class BookHolder {
            TextView name;
            ImageView cover;
        }
    }


}
