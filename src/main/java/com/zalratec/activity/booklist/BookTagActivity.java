/*
 * Lists books for a tag passed in the intent, loading them through BookSearcher in pages of ten
 * and appending each page to one adapter-backed list. The offset, totalCount and loadedCount
 * fields drive paging. A load starts at offset, and a non-empty page advances offset and
 * loadedCount by ten. hasMorePages then decides whether the list's refresh callback fetches again
 * or shows the end. Whenever a first page loads without error, related tags are fetched into a
 * header row, and tapping one starts this activity for that tag. A new load cancels a search still
 * running, and onDestroy cancels the last one.
 */
package com.zalratec.activity.booklist;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.adapter.BookMetaAdapter;
import com.zalratec.activity.BaseActivity;
import com.zalratec.activity.BookIntroPage;
import com.zalratec.control.BookSearcher;
import com.zalratec.control.BookshelfController;
import com.zalratec.modal.Book;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.view.TagItemView;
import com.zalratec.widget.ErrorView;
import com.zalratec.widget.SimpleActionBar;
import com.zalratec.widget.UpdateListView;
import com.utils.HttpClient;
import com.utils.TaskUtils;
import com.utils.config.UrlConfigManager;
import com.utils.log.Log.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标签搜索页
 */
public class BookTagActivity extends BaseActivity {

    @AutoFind(viewId = R.id.action_bar)
    SimpleActionBar actionBar;
    @AutoFind(viewId = R.id.list_view)
    UpdateListView listView;

    /**
     * Tag being searched; a missing or empty tag extra finishes the activity.
     */
    private String tag;
    private List<Book.BookMeta> bookMetas;
    private BookMetaAdapter adapter;
    private LinearLayout tagContainer;
    private ErrorView statusView;
    /**
     * offset is the start index of the next request, and totalCount is the server total from the
     * latest page. loadedCount grows by increment for each non-empty page, not by the number of
     * books returned, so a last page of 3 books still counts as 10.
     */
    private int offset, totalCount, loadedCount;
    /**
     * Current search task, cancelled before a new search starts and in onDestroy.
     */
    private AsyncTask loadTask;
    private static final int increment = 10;// 每次加载的条数

    public static void start(Activity context, String tag) {
        Intent intent = new Intent(context, BookTagActivity.class);
        intent.putExtra("tag", tag);
        TaskUtils.startIntent(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_tag_activity);

        tag = getIntent().getStringExtra("tag");
        if (TextUtils.isEmpty(tag)) {
            finish();
        } else {
            actionBar.setText(tag);
            actionBar.hideMenu();
            initViews();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        tag = intent.getStringExtra("tag");
        if (TextUtils.isEmpty(tag)) {
            finish();
        } else {
            actionBar.setText(tag);
            initLoadingView();
            // Drops the previous tag's rows before the new tag's first page arrives.
            bookMetas.clear();
            adapter.notifyDataSetChanged();
            showLoading();
            loadBooks();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TaskUtils.cancelTask(loadTask);
    }

    /**
     * The adapter is given bookMetas, which later loads append to in place, so
     * notifyDataSetChanged is enough to show new rows.
     */
    private void initViews() {
        bookMetas = new ArrayList<Book.BookMeta>();
        adapter = new BookMetaAdapter(this);
        adapter.setItems(bookMetas);
        listView.setAdapter(adapter);
        addTagHeader();

        statusView = new ErrorView(this);
        statusView.setRefreshButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry restarts at the first page, which also refetches the related tags on
                // success.
                offset = 0;
                showLoading();
                loadBooks();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // getItemAtPosition goes through the list's header-aware adapter, so the tag
                // header row yields no book and matches neither branch. Rows whose id is null are
                // also ignored.
                Object object = parent.getItemAtPosition(position);
                if (object instanceof DBBookMeta) {
                    DBBookMeta book = (DBBookMeta) object;
                    if (book.getId() != null) {
                        BookIntroPage.start(BookTagActivity.this, book.getId(), "search");
                    }
                } else if (object instanceof Book.BookMeta) {
                    Book.BookMeta book = (Book.BookMeta) object;
                    if (book.id != null) {
                        BookIntroPage.start(BookTagActivity.this, book.id, "search");
                    }
                }
            }
        });

        // Acts as load-more: it fetches the next page from the current offset while hasMorePages
        // holds, and otherwise marks the end.
        listView.setOnRefreshListener(new UpdateListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (hasMorePages()) {
                    loadBooks();
                } else {
                    listView.showNoMore();
                }
            }
        });

        showLoading();
        loadBooks();
    }

    /**
     * Resets paging to the first page; the caller clears bookMetas separately.
     */
    private void initLoadingView() {
        offset = 0;
        totalCount = 0;
        loadedCount = 0;
        listView.resetLoadState();
    }

    /**
     * The container must keep its title TextView as child 0, because loadTags casts that child and
     * clearTagViews removes only the children after it.
     */
    private void addTagHeader() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_tag_list_head, null);
        listView.addHeaderView(view);
        tagContainer = (LinearLayout) view.findViewById(R.id.ll_tag_container);
    }

    private void loadBooks() {
        BookSearcher.SearchCallback callback = new BookSearcher.SearchCallback() {
            @Override
            public void onResult(BookshelfController.BookshelfItem item, boolean vertical, List<Book.BookMeta> books, int total, BookSearcher.SearchResponse.YuewenInfo updateHintInfo, String errorMessage) {
                boolean refreshed = false;
                hideLoading();
                // Reports a load without error here; onError passes true instead.
                listView.onLoadFinished(false);
                if (!TextUtils.isEmpty(errorMessage)) {
                    onError(errorMessage);
                } else {
                    // Related tags are fetched only with a first page, so paging further does not
                    // refetch them.
                    if (offset == 0) {
                        loadTags();
                    }
                    // An empty page leaves offset and the counters unchanged and ends further
                    // paging.
                    if (books == null || books.isEmpty()) {
                        Toast.makeText(BookTagActivity.this, getString(R.string.empty_book_list), Toast.LENGTH_SHORT).show();
                        listView.showNoMore();
                    } else {
                        // Example with total 35: pages at offsets 0, 10, 20 and 30 bring
                        // loadedCount to 40. Since 40 < 35 is false, hasMorePages returns false
                        // and the end marker shows.
                        totalCount = total;
                        loadedCount += increment;
                        offset += increment;
                        bookMetas.addAll(books);
                        refreshed = true;
                        if (!hasMorePages()) {
                            listView.showNoMore();
                        }
                        if (statusView.isShown()) {
                            statusView.hide();
                        }
                    }
                }
                // The adapter is notified only when rows were added.
                if (refreshed) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(String reason) {
                // Skips all UI work once the activity is finishing.
                if (!isFinishing()) {
                    hideLoading();
                    listView.onLoadFinished(true);
                    if (reason != null) {
                        if (reason.equals("net")) {
                            Toast.makeText(BookTagActivity.this, getString(R.string.err_net), Toast.LENGTH_SHORT).show();
                        } else if (reason.equals(getString(R.string.search_repeat_err))) {
                            Toast.makeText(BookTagActivity.this, "这个标签刚点过哦", Toast.LENGTH_SHORT).show();
                        } else if (!reason.equals("cancelled")) {
                            Toast.makeText(BookTagActivity.this, reason, Toast.LENGTH_SHORT).show();
                        }
                    }
                    // The full status view appears only when a first page failed, and never for
                    // the repeat-search error. A failure on a later page keeps the loaded rows and
                    // shows only a toast.
                    if (offset == 0 && !getString(R.string.search_repeat_err).equals(reason)) {
                        statusView.show();
                    }
                }
            }
        };

        // Cancels a search still running before starting the next one, so searches on this screen
        // do not overlap.
        if (!TaskUtils.isTaskDone(loadTask)) {
            loadTask.cancel(true);
        }
        showLoading();
        loadTask = BookSearcher.search(tag, callback, offset, increment, 2);
    }

    private void loadTags() {
        // Related tags for the current tag; the title line and tag items are rebuilt only when
        // errno is 0.
        String url = UrlConfigManager.getInstance().formatEncodedUrl(UrlConfigManager.RELATE_TAG_URL, tag);
        HttpClient.getInstance().get(BookTagActivity.this, url, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    int errno = responseJson.getInt("errno");
                    if (errno == 0) {
                        clearTagViews();
                        final JSONArray tags = responseJson.getJSONObject("data").getJSONArray("tags");
                        int tagCount = tags.length();
                        // Child 0 is the header title, which clearTagViews keeps.
                        final TextView v = (TextView) tagContainer.getChildAt(0);
                        if (tagCount > 0) {
                            v.setText("相关标签");
                        } else {
                            v.setText("这个标签还没有相关标签哦");
                        }

                        for (int i = 0; i < tagCount; i++) {
                            TagItemView tagView = new TagItemView(BookTagActivity.this);
                            // i is copied into a final local so that each click handler reads its
                            // own tag.
                            final int index = i;
                            tagView.setTag(tags.getString(i), 40, new View.OnClickListener() {
                                @Override
                                public void onClick(View v1) {
                                    try {
                                        // Starts this activity again with the tapped tag; if that
                                        // intent reaches this instance, onNewIntent resets paging
                                        // and reloads.
                                        BookTagActivity.start(BookTagActivity.this, tags.getString(index));
                                        reportEvent("biaoqian007");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            tagContainer.addView(tagView);
                        }
                    }
                } catch (Exception ex) {
                    // Parse errors are logged and leave the header as it was.
                    LogUtils.error("BookTagActivity", "parse response failed. " + ex.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, String errorInfo) {
                // nothing to do here..
            }
        });
    }

    private void clearTagViews() {
        // Removes index 1 until only the title remains, so each reload replaces the tags rather
        // than appending to them.
        while (tagContainer.getChildCount() > 1) {
            tagContainer.removeViewAt(1);
        }
    }

    /**
     * True while nothing has been loaded yet or fewer than totalCount have been loaded, capped at
     * 100. After ten full pages loadedCount is 100 and paging stops whatever totalCount says.
     */
    private boolean hasMorePages() {
        return (loadedCount == 0 || loadedCount < totalCount) &&
                loadedCount < 100; // 大于100条，不再加载
    }
}
