/*
 * Shows a paged list of ranked books or authors for one query. The query, title and list flags
 * come from a nested "bundle" extra. Books are fetched ten at a time from TopListLoader into one
 * list that the adapter also reads, and the refresh listener asks for the next page until it
 * reaches the total from the first successful load. A failure shows the full ErrorView when
 * nothing is loaded yet, and a network toast otherwise.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.control.TopListLoader;
import com.zalratec.dialog.LoadingDialog;
import com.zalratec.modal.TopListBookInfo;
import com.zalratec.view.AuthorListAdapter;
import com.zalratec.view.BookListAdapter;
import com.zalratec.widget.ErrorView;
import com.zalratec.widget.SimpleActionBar;
import com.zalratec.widget.UpdateListView;
import com.zalratec.widget.UpdateListView.OnRefreshListener;
import com.utils.TaskUtils;
import com.utils.config.UrlConfigManager;
import com.utils.log.Log.Logger;

import java.util.ArrayList;
import java.util.List;

public class BookListActivity extends BaseActivity implements OnItemClickListener, OnRefreshListener {
    private final static String TAG = BookListActivity.class.getName();
    private boolean isAuthorList, isPublishList;
    private UpdateListView listView;
    private LoadingDialog loadingDialog3;
    private AsyncTask loadTask;
    private List<TopListBookInfo> books;
    private String query;
    private String title;
    private int totalCount = 0;
    private ErrorView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_list);
        // The extras must hold a Bundle under "bundle" with non-null "query" and "name"; otherwise
        // these lookups or the equals calls below throw.
        Bundle bundle = getIntent().getExtras().getBundle("bundle");
        query = bundle.getString("query");
        title = bundle.getString("name");
        isPublishList = bundle.getBoolean("isPublishList");
        isAuthorList = bundle.getBoolean("isAuthorList");
        // The author layout is also forced when the query is "author" or the title equals the
        // top_list_name4 string, whatever the flag said.
        if (query.equals("author") || title.equals(getString(R.string.top_list_name4))) {
            isAuthorList = true;
        }
        Logger.debug(TAG, "onCreate with query:" + query + ", name:" + title + ",mIsPublishList:" + isPublishList + ",mIsAuthorList:" + isAuthorList);
        // This activity's own dialog, separate from BaseActivity's loadingDialog. It is dismissed
        // in onDestroy after the load task is cancelled.
        loadingDialog3 = new LoadingDialog(this);
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TaskUtils.cancelTask(loadTask);
        loadingDialog3.dismiss();
    }

    private void setupViews() {
        ((SimpleActionBar) findViewById(R.id.action_bar_book_list)).setText(title);

        listView = (UpdateListView) findViewById(R.id.book_list_list_view);
        books = new ArrayList<TopListBookInfo>();

        // Loading starts before the adapter is set. This works because the callback only appends
        // to books, the same list handed to the adapter below.
        loadBooks();
        if (isAuthorList) {
            listView.setAdapter(new AuthorListAdapter(this, books));
        } else {
            BookListAdapter adapter3 = new BookListAdapter(this, books);
            adapter3.setCompactMode(isPublishList);
            listView.setAdapter(adapter3);
        }

        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        // Adds the statement footer, which onItemClick handles in its negative-id branch.
        listView.addFooterView(LayoutInflater.from(this).inflate(R.layout.layout_bottom_statement, listView, false));

        emptyView = new ErrorView(this);
        emptyView.setRefreshButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBooks();
            }
        });
        ((SimpleActionBar) findViewById(R.id.action_bar_book_list)).init();
    }

    private void loadBooks() {
        // Only one load runs at a time; a call made while a task is still running is ignored, so a
        // refresh and a retry cannot fetch the same page twice. The dialog appears only for the
        // first page.
        if (TaskUtils.isTaskFinished(loadTask)) {
            if (books.isEmpty()) {
                loadingDialog3.show();
            }
            // The offset is the number of books already held. With 20 loaded, for example, the
            // request asks for 10 books starting at offset 20.
            loadTask = TopListLoader.getInstance().loadTopList(query, books.size(), 10, new TopListLoader.BookListCallback() {
                @Override
                public void onSuccess(List<TopListBookInfo> infoList, int totalCount) {
                    Logger.debug(TAG, "infoList:" + infoList.size() + ",totalCount:" + totalCount);
                    loadingDialog3.hide();
                    // Only the first successful load sets totalCount; totals from later loads are
                    // ignored.
                    if (BookListActivity.this.totalCount == 0) {
                        BookListActivity.this.totalCount = totalCount;
                    }
                    books.addAll(infoList);
                    ((BaseAdapter) listView.getWrappedAdapter()).notifyDataSetChanged();
                    if (emptyView.isShown()) {
                        emptyView.hide();
                    }
                    listView.onLoadFinished(false);
                }

                @Override
                public void onFailure(String reason) {
                    Logger.error(TAG, reason);
                    loadingDialog3.hide();
                    listView.onLoadFinished(true);
                    // With an empty list the ErrorView is shown, and its refresh button calls
                    // loadBooks again. With books already on screen only a toast appears and the
                    // list stays.
                    if (books.size() == 0) {
                        emptyView.show();
                    } else {
                        Toast.makeText(BookListActivity.this, getString(R.string.err_net), Toast.LENGTH_SHORT).show();
                    }
                }
            }, 0);
        }
    }

    @Override
    public void onRefresh() {
        // With totalCount 25 and 20 books, another page is loaded. Once 30 books are held, or
        // while totalCount is still 0 because nothing has loaded yet, showNoMore is called
        // instead.
        if (books.size() < totalCount) {
            loadBooks();
        } else {
            listView.showNoMore();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.debug(TAG, "onItemSelected, position=" + position + " id:" + id);
        // A negative id marks a row that is not a book, such as the statement footer. A view
        // tagged "MoreView" is excluded here, so tapping it opens nothing.
        if (id < 0) {
            if (view.getTag() == null || !"MoreView".equals(view.getTag())) {
                startActivity(new Intent(this, ReaderWebActivity.class)
                        .putExtra("title", getString(R.string.statement))
                        .putExtra("url", UrlConfigManager.getInstance().getStatementUrl()));
            }
        } else {
            // Book rows open the intro page with "booklist". Author rows pass cover, name, author,
            // classify and description to the author detail page.
            TopListBookInfo item = (TopListBookInfo) parent.getItemAtPosition(position);
            if (!isAuthorList) {
                BookIntroPage.start(this , item.id,"booklist" );
            } else {
                AuthorDetailActivity.start(this, item.cover, item.name, item.author, item.classify, item.description);
            }
        }
    }
}
