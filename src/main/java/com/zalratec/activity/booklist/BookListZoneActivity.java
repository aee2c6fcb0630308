/*
 * Shows the book-list zone screen: on create it wires three category entries and an action-bar
 * menu, then fetches the zone JSON from a configured URL and parses it with Gson into zone. A
 * response with errno 0 and non-null data fills two lists: a hot list cut to five entries and a
 * full latest list. Any failure or parse error shows an ErrorView whose refresh button repeats the
 * fetch. Tapping a list row opens the detail page for that row's id. The category entries and the
 * more link open the category screen, and the more link hands over the whole hot list.
 */
package com.zalratec.activity.booklist;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.adapter.BookListAdapter;
import com.zalratec.activity.BaseActivity;
import com.zalratec.modal.BookList;
import com.zalratec.modal.BookListZone;
import com.zalratec.widget.ErrorView;
import com.zalratec.widget.NoScrollingListView;
import com.zalratec.widget.SimpleActionBar;
import com.utils.HttpClient;
import com.utils.TaskUtils;
import com.utils.config.UrlConfigManager;
import com.utils.log.Log.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 书单－主页面
 *
 */
public class BookListZoneActivity extends BaseActivity implements View.OnClickListener {

    @AutoFind(viewId = R.id.list_hot)
    NoScrollingListView hotListView;
    @AutoFind(viewId = R.id.list_new)
    NoScrollingListView newListView;
    @AutoFind(viewId = R.id.action_bar)
    SimpleActionBar actionBar;
    @AutoFind(viewId = R.id.ll_boy)
    View boyView;
    @AutoFind(viewId = R.id.ll_girl)
    View girlView;
    @AutoFind(viewId = R.id.ll_books)
    View booksView;
    @AutoFind(viewId = R.id.tv_more)
    TextView moreView;

    /**
     * Replaced on each successful HTTP response before errno and data are checked, so it can hold
     * a rejected response.
     */
    private BookListZone zone;
    /**
     * Shown after any failed or rejected fetch; its refresh button reruns initLoadingView, which
     * is the retry path for this screen.
     */
    private ErrorView errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_list_zone);

        errorView = new ErrorView(this);
        errorView.setRefreshButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initLoadingView();
            }
        });

        // All three category entries share this activity's onClick, which tells them apart by view
        // id.
        booksView.setOnClickListener(this);
        boyView.setOnClickListener(this);
        girlView.setOnClickListener(this);

        actionBar.setMenu(getString(R.string.menu_booklist_manager), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskUtils.startActivity(BookListZoneActivity.this, BookListManagerActivity.class);
                reportEvent("shudan001");
            }
        });

        initLoadingView();
    }

    private void initLoadingView() {
        showLoading();

        String url = UrlConfigManager.getInstance().getEncodedUrl(UrlConfigManager.ZONE_BOOK_LIST_URL);
        HttpClient.getInstance().get(this, url, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String response) {
               hideLoading();
                // A retry that succeeds must clear the error view left by the earlier failure.
                if (errorView.isShown()) {
                    errorView.hide();
                }
                // Exceptions from parsing or from showZoneLists are logged and turn into the error
                // view rather than escaping. A null topList is one example, because addAll throws
                // on it.
                try {
                    zone = new Gson().fromJson(response, BookListZone.class);
                    if (zone.errno == 0 && zone.data != null) {
                        showZoneLists();
                    } else {
                        errorView.show();
                    }
                } catch (Exception e) {
                    LogUtils.error("BookListZoneActivity", e.getMessage());
                    errorView.show();
                }
            }

            @Override
            public void onFailure(int statusCode, String errorInfo) {
                hideLoading();
                errorView.show();
            }
        });
    }

    /**
     * Fills both lists from zone.data and relies on data having been checked non-null. The hot
     * list gets a copy of topList cut to its first five entries. With eight entries, 8 > 5, so
     * subList(0, 5) is shown; a list of three is shown whole.
     */
    private void showZoneLists() {
        BookListAdapter adapter = new BookListAdapter(BookListZoneActivity.this);
        List<BookList> list = new ArrayList<BookList>();
        list.addAll(zone.data.topList);
        adapter.setItems(list.size() > 5 ? list.subList(0, 5) : list);
        hotListView.setAdapter(adapter);
        hotListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookList bookList = (BookList) parent.getAdapter().getItem(position);
                BookListDetailActivity.start(BookListZoneActivity.this, bookList.id);
            }
        });
        // The more link is wired only here, after zone.data exists, because its click reads
        // zone.data.topList.
        moreView.setOnClickListener(this);

        // The latest list is shown untrimmed.
        adapter = new BookListAdapter(BookListZoneActivity.this);
        adapter.setItems(zone.data.latestList);
        newListView.setAdapter(adapter);
        newListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookList bookList = (BookList) parent.getAdapter().getItem(position);
                BookListDetailActivity.start(BookListZoneActivity.this, bookList.id);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_boy:
                BookListCategoryActivity.startWithCateName(BookListZoneActivity.this, getString(R.string.book_list_cate_boy));
                reportEvent("shudan002");
                break;
            case R.id.ll_girl:
                BookListCategoryActivity.startWithCateName(BookListZoneActivity.this, getString(R.string.book_list_cate_girl));
                reportEvent("shudan003");
                break;
            case R.id.ll_books:
                BookListCategoryActivity.startWithCateName(BookListZoneActivity.this, getString(R.string.book_list_cate_books));
                reportEvent("shudan004");
                break;
            case R.id.tv_more:
                // Passes the full hot list, not just the five rows shown.
                BookListCategoryActivity.startWithBookList(BookListZoneActivity.this, zone.data.topList);
                break;
        }
    }
}
