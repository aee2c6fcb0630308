/*
 * Shows discovery search results in one of two modes: the web view loads a discovery page for most
 * search types, while the "txt" type fills a paged list of downloadable ebooks. A row of keyword
 * tags mirrors the current query, and closing a tag runs the search again without that word. The
 * list state lives in keyword, offset, totalCount and books. requestSearchPage fetches each page
 * of 10 results and appends it to books. Each row's button is chosen from the local bookshelf, the
 * file on disk and DownloadManager rows. A content observer and a completion receiver are
 * registered in onResume and removed in onPause; while registered they redraw the list so the
 * buttons follow download progress.
 */
package com.zalratec.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.dialog.DialogHelper;
import com.zalratec.control.CachedFetcher;
import com.zalratec.control.DownloadManagerWrapper;
import com.zalratec.localreader.LocalBookImportTask;
import com.zalratec.localreader.LocalBookController;
import com.zalratec.localreader.LocalBookReaderActivity;
import com.zalratec.localreader.modal.LocalBook;
import com.zalratec.modal.EBookInfo;
import com.zalratec.util.ImageOptions;
import com.zalratec.util.StringUtils;
import com.zalratec.view.QihooWebView;
import com.zalratec.widget.KeywordTagView;
import com.zalratec.widget.ProgressButton;
import com.zalratec.widget.UpdateListView;
import com.zalratec.widget.ImportDialog;
import com.utils.ImageLoader;
import com.utils.log.Log.LogUtils;
import com.utils.TaskUtils;
import com.utils.TimeUtils;
import com.utils.config.UrlConfigManager;
import com.utils.io.CloseUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles clicks on the title bar and tag views, and pull-to-load-more on the result list.
 */
public class DiscoverResultFragment extends Fragment implements View.OnClickListener, UpdateListView.OnRefreshListener {
    private static final String TAG = DiscoverResultFragment.class.getSimpleName();
    /**
     * Observed with descendants in onResume, so a change to any download row redraws the list.
     */
    public static final Uri DOWNLOADS_URI = Uri.parse("content://downloads/my_downloads");

    private View rootView;

    //Title Bar
    private View backButton;
    private View submitButton;
    private LinearLayout searchView;
    private HorizontalScrollView scrollView;

    private ProgressBar progressBar;
    private View textLayout;
    private UpdateListView listView;
    private TextView countText;
    private QihooWebView webView;

    /**
     * Reads the fragment's books list directly; notifyDataSetChanged makes every visible row
     * recompute its download state.
     */
    ResultAdapter adapter;
    private DiscoverActivity activity;
    /**
     * Created when the fragment is built, so posted runnables run on the thread that created the
     * fragment.
     */
    Handler handler = new Handler();
    /**
     * Left margin placed between keyword tags, converted from 5dp to pixels once in onCreate.
     */
    private int itemMargin;
    DownloadObserver downloadObserver;
    DownloadCompleteReceiver downloadReceiver;

    private String query;
    /**
     * Stops tryOpenBookFromUrl from opening more than one intro page until the next onResume
     * clears it.
     */
    private boolean hasOpenedBook;

    //data
    int totalCount;
    /**
     * Number of results requested so far. It grows by the page size 10 after each successful page,
     * even when some entries fail to parse.
     */
    int offset;
    /**
     * Keyword of the list search after activity.extractKeyword. resetSearch compares against it to
     * decide whether to keep the loaded results.
     */
    String keyword;
    /**
     * Backing list for the adapter. It stays null until the first "txt" search, and the adapter
     * reports 0 rows while it is null.
     */
    ArrayList<EBookInfo> books;
    /**
     * The last page fetch. An unfinished one is cancelled before the next fetch starts.
     */
    AsyncTask searchTask;
    String downloadDir;
    DownloadManager downloadManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        itemMargin = TaskUtils.dip2px(5.0F);

        // startDownload saves each file as downloadDir + name, and download rows are later matched
        // by that full path.
        downloadDir = Environment.getExternalStoragePublicDirectory("/hsreader-download").getAbsolutePath() + "/";
        // Used to enqueue, query and remove downloads; every lookup matches rows by their local
        // file path.
        downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is built only once. Later calls return the same rootView, so the web view
        // page and the listeners survive view recreation.
        if(rootView == null) {
            // Throws ClassCastException if the host activity is not a DiscoverActivity.
            activity = (DiscoverActivity) getActivity();
            rootView = inflater.inflate(R.layout.fragment_discover_result, container, false);

            textLayout = rootView.findViewById(R.id.layout_txt);
            countText = (TextView) rootView.findViewById(R.id.textview_ebook_count);

            //Web View
            webView = (QihooWebView) rootView.findViewById(R.id.webview);

            backButton = rootView.findViewById(R.id.button_back);
            submitButton = rootView.findViewById(R.id.button_submit);
            searchView = (LinearLayout) rootView.findViewById(R.id.searchView);
            scrollView = (HorizontalScrollView) rootView.findViewById(R.id.scrollView);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

            // The scroll view and the tag container fall to the default branch of onClick, which
            // reopens the search input.
            backButton.setOnClickListener(this);
            submitButton.setOnClickListener(this);
            scrollView.setOnClickListener(this);
            searchView.setOnClickListener(this);

            WebSettings webSettings = webView.getSettings();
            String userAgent = webSettings.getUserAgentString();
            // The marker is appended straight to the default user agent, with no separator.
            webSettings.setUserAgentString(userAgent + "gaia_app(1.1.1)");

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Any non-empty URL is handled here and returns true. Discovery pages, except
                    // the jump path, stay in this web view after the tags are updated from their q
                    // parameter; every other URL opens in DiscoverWebViewActivity. An empty URL
                    // returns false, so the WebView loads it itself.
                    boolean rt = false;
                    if(!StringUtils.isEmpty(url)) {
                        rt = true;
                        if(url.startsWith("http://discovery.haosou.com/") && !url.startsWith("http://discovery.haosou.com/jump")) {
                            // The first "q=" in the URL is used. For example, "...?q=a%20b&p=2"
                            // takes the text up to the next "&", "a%20b", which decodes to "a b"
                            // and shows two tags.
                            int qIndex = url.indexOf("q=");
                            if(qIndex >= 0) {
                                int ampIndex = url.indexOf("&", qIndex + 2);
                                String queryString = url.substring(qIndex + 2, ampIndex < 0 ? url.length() : ampIndex);
                                try {
                                    showKeywordTags(URLDecoder.decode(queryString, "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    LogUtils.Logger.log(TAG, e.getMessage());
                                }
                            }

                            // Returning true cancels the WebView's own navigation, so the page has
                            // to be loaded explicitly.
                            view.loadUrl(url);
                        } else {
                            Intent intent = new Intent(activity, DiscoverWebViewActivity.class);
                            intent.putExtra("url", url);
                            activity.openActivityIntent(intent);
                        }
                    }
                    return rt;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Any load error replaces the page with the bundled 404 asset and hides the
                    // progress bar.
                    view.loadUrl("file:///android_asset/404.html");
                    hideProgress();
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // The bare site root is stopped and replaced with a bundled asset. The
                    // progress bar is shown for either page.
                    if(!StringUtils.isEmpty(url) && url.equals("http://discovery.haosou.com/")) {
                        view.stopLoading();
                        view.loadUrl("file:///android_asset/discover_invalid.html");
                    }

                    showProgress();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    //模拟+V插件
                    view.loadUrl("javascript:var openinapp_plugin_list={\"cn.qihoo.reader\":{\"version_code\":110,\"version_name\":\"1.1.0\"}}");
                    hideProgress();
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    // Page console messages are the channel used to open books. A message that
                    // opens a book is consumed (true); all others go to default handling.
                    return tryOpenBookFromUrl(consoleMessage.message());
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // The web view and the list search share this bar; here it follows the page
                    // load percentage.
                    progressBar.setProgress(newProgress);
                }
            });

            //ListView
            listView = (UpdateListView) rootView.findViewById(R.id.listview);
            // Pull-to-refresh on the list loads the next page through onRefresh.
            adapter = new ResultAdapter();
            listView.setAdapter(adapter);
            listView.setOnRefreshListener(this);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Allows a console message to open a book again after the user comes back from an intro
        // page.
        hasOpenedBook = false;

        // The list is redrawn only in list mode, so that download changes made while the fragment
        // was away show up.
        if(adapter != null && textLayout != null && textLayout.getVisibility() == View.VISIBLE) {
            adapter.notifyDataSetChanged();
        }

        // The observer and receiver objects are reused across resumes. Their registration here is
        // paired with the removal in onPause, so they are active only while the fragment is
        // resumed.
        if(downloadObserver == null) downloadObserver = new DownloadObserver(new Handler());
        activity.getContentResolver().registerContentObserver(DOWNLOADS_URI, true, downloadObserver);

        if(downloadReceiver == null) downloadReceiver = new DownloadCompleteReceiver();
        activity.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Clears per-book markers left by earlier downloads and cancels. getDownloadStatus then
        // relies on the DownloadManager rows alone, and running downloads show progress again.
        if(books != null) {
            for(EBookInfo book : books) {
                book.mLastDownloadingTs = 0;
                book.mIsCanceled = false;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The exception is caught and logged so onPause completes.
        try {
            if(downloadObserver != null) activity.getContentResolver().unregisterContentObserver(downloadObserver);
            if(downloadReceiver != null) activity.unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            LogUtils.Logger.log(TAG, e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        // Back closes the activity and submit re-runs the current query. Any other view, including
        // each keyword tag body, opens the search input prefilled with query.
        switch (v.getId()) {
            case R.id.button_back:
                activity.onBackPressed();
                break;
            case R.id.button_submit:
                // An empty query shows a toast instead of searching.
                if(!StringUtils.isEmpty(query)) {
                    loadSearch(query);
                } else {
                    activity.showToastById(R.string.err_input_empty);
                }
                break;
            default:
                activity.showSearchInput(query);
                break;
        }
    }

    /**
     * Public entry point that reopens the search input with the current query.
     */
    public void searchCurrentQuery() {
        activity.showSearchInput(query);
    }

    /**
     * An empty query opens a blank search input. Otherwise the tags are rebuilt before the results
     * load, which also stores the query.
     */
    public void search(CharSequence curQuery) {
        if(StringUtils.isEmpty(curQuery)) {
            activity.showSearchInput("");
        } else {
            showKeywordTags(curQuery);
            loadSearch(curQuery);
        }
    }

    /**
     * Nothing happens until onCreateView has created the web view. In "txt" mode the progress bar
     * starts at 20, markProgress raises it to 90 when the response arrives, and parsing hides it.
     * Every other search type loads the formatted DISCOVER_URL in the web view instead.
     */
    private void loadSearch(final CharSequence curQuery) {
        if(webView != null) {
            if(activity.getSearchType().equals("txt")) {
                webView.setVisibility(View.GONE);
                textLayout.setVisibility(View.VISIBLE);
                resetSearch(curQuery.toString());
                showProgress();
                progressBar.setProgress(20);
                // This also zeroes totalCount, so the stop check in requestSearchPage is skipped
                // for this call. When resetSearch kept the same keyword, offset is unchanged and
                // the next page is appended.
                updateTotalCount(0);
                // The bar is hidden at once when no fetch starts, for example when the keyword is
                // empty.
                if(!requestSearchPage()) {
                    hideProgress();
                }

            } else {
                textLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl(UrlConfigManager.getInstance().formatUrl("DISCOVER_URL", new Object[]{curQuery}));
            }
        }
    }

    /**
     * Splits on single spaces and skips the empty pieces that repeated spaces produce, so n counts
     * only the tags actually added. query keeps the full string unchanged.
     */
    private void showKeywordTags(CharSequence newQuery) {
        String curQuery = newQuery.toString();
        String[] argList = curQuery.split(" ");
        query = curQuery;

        if(searchView != null) {
            searchView.removeAllViews();
            int n = 0;
            for(int i = 0; i < argList.length; i++) {
                if(StringUtils.isEmpty(argList[i])) continue;

                KeywordTagView tag = new KeywordTagView(activity);
                tag.setText(argList[i]);

                // Each tag captures its own position, which removeKeyword receives when that tag
                // is closed.
                final int index = n++;
                // Copies the tag's own layout params. Only tags after the first get the left
                // margin.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tag.getLayoutParams());
                if(index != 0) {
                    params.leftMargin = itemMargin;
                }

                tag.setOnCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeKeyword(index);
                    }
                });
                // Clicking the tag body, rather than its close control, goes to the default branch
                // of onClick.
                tag.setOnClickListener(this);
                searchView.addView(tag, params);
            }

            // Posted so the scroll runs after the new tags are laid out, which leaves the last tag
            // in view.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                }
            });
        }
    }

    /**
     * Removes one word from query and searches again. If the removed word equals the current
     * search type name, the activity switches type with switchSearchType(3) first. Example: query
     * "a txt b" in "txt" mode with index 1 switches the type and then searches "a b".
     */
    private void removeKeyword(int index) {
        String[] argList = query.split(" ");

        if(index >= 0 && index < argList.length) {
            String curType = argList[index];
            if(!StringUtils.isEmpty(curType) && curType.equals(activity.getSearchType())) {
                activity.switchSearchType(3);
            }
        }

        // Rebuilds the query from the remaining words, joined by single spaces. Removing the only
        // word yields "", and search then opens a blank input.
        String arg = "";
        boolean first = true;

        for(int i = 0; i < argList.length; i++) {
            if(i != index) {
                if(first) {
                    first = false;
                }
                else {
                    arg += " ";
                }
                arg += argList[i];
            }
        }

        search(arg.trim());
    }

    /**
     * Only messages that start with "$web_app" and contain "bid=" open a book. The id runs to the
     * next "&" or to the end of the message. Example: "$web_app?bid=123&f=1" opens intro page
     * "123". A message ending in "bid=" has an empty id and is ignored. Exceptions, such as a null
     * message, are logged and return false.
     */
    private boolean tryOpenBookFromUrl(String str) {
        boolean rt = false;

        // The do-while(false) block lets each failed check break straight to the return.
        do {
            if(hasOpenedBook) break;

            try {
                if(!str.startsWith("$web_app")) break;

                int bidIndex = str.indexOf("bid=");
                if(bidIndex < 0) break;

                int idEnd = str.indexOf("&", bidIndex + 4);
                if(idEnd < 0) idEnd = str.length();

                if(idEnd - bidIndex - 4 <= 0) break;
                String bid = str.substring(bidIndex + 4, idEnd);

                BookIntroPage.start(activity, bid, "discovery");
                hasOpenedBook = true;
                rt = true;
            } catch (Exception e) {
                LogUtils.Logger.logException(TAG, e);
            }
        } while(false);

        return rt;
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        // Every new load starts the bar from zero.
        progressBar.setProgress(0);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The bind methods switch the same row between its text button and its progress button. Each
     * one replaces the click listener that an earlier bind set. Read opens the first local book in
     * the group named after this ebook, and does nothing if the group is empty.
     */
    void bindReadButton(ViewHolder holder, final EBookInfo info) {
        holder.progressButton.setVisibility(View.GONE);
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.actionButton.setText(activity.getString(R.string.discover_txt_read));
        holder.actionButton.setTextColor(activity.getResources().getColor(R.color.orange));
        holder.actionButton.setBackgroundResource(R.drawable.button_orange2);
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<LocalBook> list = LocalBookController.getInstance().getBooksByGroup(info.getName());
                if(list != null && list.size() > 0) {
                    LocalBookReaderActivity.launch(activity, list.get(0).getBid());
                    activity.reportEvent("discover021");
                }
            }
        });
    }

    /**
     * Import copies the downloaded file into the local bookshelf through importBook.
     */
    void bindImportButton(final ViewHolder holder, final EBookInfo info) {
        holder.progressButton.setVisibility(View.GONE);
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.actionButton.setText(activity.getString(R.string.discover_txt_import_bookshelf));
        holder.actionButton.setTextColor(activity.getResources().getColor(R.color.orange));
        holder.actionButton.setBackgroundResource(R.drawable.button_orange2);
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importBook(holder, info);
                activity.reportEvent("discover020");
            }
        });
    }

    /**
     * Passes 0 as the previous status, so the first download always uses mDownUrl1.
     */
    void bindDownloadButton(final ViewHolder holder, final EBookInfo info) {
        holder.progressButton.setVisibility(View.GONE);
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.actionButton.setText(activity.getString(R.string.discover_txt_download));
        holder.actionButton.setTextColor(activity.getResources().getColor(R.color.green));
        holder.actionButton.setBackgroundResource(R.drawable.button_green);
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload(holder, info, 0);
            }
        });
    }

    /**
     * status is the percentage shown on the progress button, 1 to 99 when called from getView.
     */
    void bindDownloadingButton(final ViewHolder holder, final EBookInfo info, int status) {
        holder.actionButton.setVisibility(View.GONE);
        holder.progressButton.setVisibility(View.VISIBLE);

        holder.progressButton.setProgress(status);

        holder.progressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showMessageRes(activity, R.string.discover_ebook_download_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The download is cancelled only if the row still shows the progress
                        // button when the dialog is confirmed. A row rebound in the meantime is
                        // left alone.
                        if(holder.actionButton.getVisibility() == View.GONE) {
                            cancelDownload(info);
                            bindDownloadButton(holder, info);
                            activity.reportEvent("discover019");
                        }
                    }
                });
            }
        });
    }

    /**
     * The status shown for the failed download is passed to startDownload, which uses it to pick
     * an alternate URL.
     */
    void bindRedownloadButton(final ViewHolder holder, final EBookInfo info, final int status) {
        holder.progressButton.setVisibility(View.GONE);
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.actionButton.setText(activity.getString(R.string.discover_txt_redownload));
        holder.actionButton.setTextColor(activity.getResources().getColor(R.color.green));
        holder.actionButton.setBackgroundResource(R.drawable.button_green);
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload(holder, info, status);
                activity.reportEvent("discover022");
            }
        });
    }

    /**
     * Called when the user pulls for more results. When no fetch can start, the list shows its
     * no-more footer.
     */
    @Override
    public void onRefresh() {
        if(!requestSearchPage()) {
            listView.showNoMore();
        }
    }

    /**
     * Returns true only when a fetch was started. Paging stops once a known total is reached. For
     * example, with a total of 25, pages at offsets 0, 10 and 20 are fetched, and offset 30 then
     * stops.
     */
    private boolean requestSearchPage() {
        boolean rt = false;
        do {
            if(StringUtils.isEmpty(keyword)) {
                activity.showToastById(R.string.err_input_empty);
                break;
            }

            if(totalCount != 0 && offset >= totalCount) {
                listView.showNoMore();
                break;
            }

            // CachedFetcher calls convert with the raw response before onSuccess; convert only
            // moves the bar to 90 and returns the string unchanged.
            CachedFetcher.ResultCallback callback = new CachedFetcher.ResultCallback() {
                @Override
                public void onSuccess(Object ret) {
                    parseResponse((String) ret);
                }

                @Override
                public Object convert(String ret) {
                    return markProgress(ret);
                }

                public void parseResponse(String result) {
                    // The response can arrive after the fragment is detached, and getString and
                    // the views would then be unusable.
                    if (!isAdded()) return;


                    try {
                        JSONObject resNode = new JSONObject(result);
                        // A missing errno defaults to 1, so a response without it counts as a
                        // server error.
                        int errno = resNode.optInt("errno", 1);
                        if(errno != 0) {
                            onError(getString(R.string.server_error));
                            return;
                        }

                        int total = resNode.optInt("total", 0);

                        JSONArray array = resNode.optJSONArray("data");
                        // The finally block runs on every path, including these early returns.
                        if (array == null || array.length() == 0) {
                            onError(getString(R.string.empty_book_list));
                            return;
                        }

                        //parse total count
                        updateTotalCount(total);

                        //parse data list
                        for (int i = 0; i < array.length(); i++) {
                            EBookInfo info = new EBookInfo();
                            // Entries that loadFromJson rejects are dropped, but offset still
                            // advances by the full page size below.
                            if(info.loadFromJson(array.getJSONObject(i))) {
                                books.add(info);
                            }
                        }
                        offset += 10;
                        adapter.notifyDataSetChanged();

                        // Reported only for the first page, when offset has just become 10.
                        if(offset <= 10) activity.reportEvent("discover023");
                    } catch (Exception e) {
                        onError(getString(R.string.server_error));
                    } finally {
                        listView.onLoadFinished(false);
                        hideProgress();
                    }
                }

                @Override
                public void onError(String err) {
                    if (!isAdded()) return;

                    activity.showToastText(err);
                    listView.onLoadFinished(true);
                    hideProgress();
                }

                public String markProgress(String result) {
                    if (isAdded()) progressBar.setProgress(90);
                    return result;
                }
            };

            if(!TaskUtils.isTaskDone(searchTask)) {
                searchTask.cancel(true);
            }

            // The page size 10 must match the offset increment above, or pages would overlap or
            // skip results.
            String url = UrlConfigManager.getInstance().formatEncodedUrl("DISCOVER_EBOOK_SEARCH_URL", keyword, offset, 10);
            searchTask = CachedFetcher.getInstance().fetchAsync(url, callback, 60 * 60);
            rt = true;
        } while(false);

        return rt;
    }

    /**
     * Both the paging limit and the visible count text change together.
     */
    private void updateTotalCount(final int newCount) {
        totalCount = newCount;
        if(countText != null) countText.setText(String.format(getString(R.string.discover_ebook_search_count), newCount));
    }

    /**
     * The keyword is normalized by activity.extractKeyword first. The same non-empty keyword keeps
     * the loaded results and paging position; any other keyword, or an empty one, clears them.
     */
    private void resetSearch(String newKeyword) {
        newKeyword = activity.extractKeyword(newKeyword);

        if(!StringUtils.isEmpty(newKeyword) && newKeyword.equals(keyword)) return;

        totalCount = 0;
        offset = 0;
        keyword = newKeyword;
        if(books == null) books = new ArrayList<EBookInfo>();
        books.clear();
        adapter.notifyDataSetChanged();

        // Lets the list load pages again after an earlier showNoMore.
        if(listView != null) listView.resetLoadState();
    }

    /**
     * Checks in order that the download directory exists, that the name resolves inside it, that
     * the file is not already there, and that DownloadManager is enabled. Only then is a download
     * enqueued. last 1 selects mDownUrl2 and last 2 selects mDownUrl3; any other value, or an
     * empty alternate URL, falls back to mDownUrl1.
     */
    private void startDownload(ViewHolder holder, final EBookInfo info, int last) {
        File dir = new File(downloadDir);
        // The mkdir result is not used; the isDirectory check below decides whether to continue.
        if(!dir.exists()) if(!dir.mkdir()) ;
        
        if(!dir.isDirectory()) {
            activity.showToastById(R.string.err_download_unkown);
            return;
        }

        // Null means the name resolves outside downloadDir.
        File file = getDownloadFile(info.getName());
        if(file == null) {
            activity.showToastById(R.string.err_download_unkown);
            return;
        }
        if(file.exists()) {
            activity.showToastById(R.string.discover_ebook_exist);
            return;
        }

        // When DownloadManager is disabled, the user is sent to its settings and nothing is
        // enqueued.
        if(!DownloadManagerWrapper.isDownloadManagerEnable(activity)) {
            activity.showToastById(R.string.more_setting_plugin_downloadmanager_enable);
            DownloadManagerWrapper.openDownloadManagerComponent(activity);
            return;
        }

        DownloadManager.Request req = null;
        if(last == 1) {
            if(!StringUtils.isEmpty(info.mDownUrl2)) req = new DownloadManager.Request(Uri.parse(info.mDownUrl2));
        } else if(last == 2) {
            if(!StringUtils.isEmpty(info.mDownUrl3)) req = new DownloadManager.Request(Uri.parse(info.mDownUrl3));
        }

        if(req == null) req = new DownloadManager.Request(Uri.parse(info.mDownUrl1));

        try {
            req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            req.setAllowedOverRoaming(false);
            req.setDestinationUri(Uri.fromFile(file));
            // The download is hidden from the notification bar and the Downloads UI, so this list
            // is the only place its progress appears.
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            req.setVisibleInDownloadsUi(false);
            req.setTitle(info.getName());
            req.addRequestHeader("referer", info.mIntroUrl);
            downloadManager.enqueue(req);
        } catch (Exception e) {
            LogUtils.Logger.logException("download manager", e);
        }

        // Stamped after the enqueue attempt. getDownloadStatus treats the book as downloading
        // while this time is newer than every matching row, which hides older failed or finished
        // rows for the same path.
        info.mLastDownloadingTs = TimeUtils.currentTimeSeconds();
        info.mIsCanceled = false;
        bindDownloadingButton(holder, info, 0);

        activity.reportEvent("discover017");
    }

    /**
     * Returns a file only if its canonical path stays under downloadDir. Example: "a.txt" resolves
     * inside and is returned, while "../a.txt" resolves to the parent and gives null. An
     * IOException also gives null.
     */
    private File getDownloadFile(String name) {
        try {
            String base = new File(downloadDir).getCanonicalPath() + File.separator;
            File file = new File(downloadDir + name);
            if(file.getCanonicalPath().startsWith(base)) return file;
        } catch (IOException e) {
            LogUtils.Logger.log(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Scans every DownloadManager row for the one whose local file equals downloadDir plus the
     * book name, and removes the first match. An id of 0 is treated as no match.
     */
    private void cancelDownload(EBookInfo info) {
        String filename = downloadDir + info.getName();
        DownloadManager.Query query = new DownloadManager.Query();
        Cursor cursor = downloadManager.query(query);
        long downloadId = 0;
        if(cursor != null && cursor.moveToFirst()) {
            for(;;) {
                String query_file = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                if(filename.equals(query_file)) {
                    downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                    break;
                }

                if(!cursor.moveToNext()) break;
            }
        }

        if(downloadId != 0) {
            downloadManager.remove(downloadId);
        }

        // mIsCanceled makes getDownloadStatus ignore rows that are still running for this book.
        info.mLastDownloadingTs = 0;
        info.mIsCanceled = true;

        CloseUtil.closeQuietly(cursor);
    }

    /**
     * Returns 0 for not downloading, 1 to 99 for percent done, 100 for finished with the file
     * present, and -1 for failed. Among rows for this file, only a row modified at or after the
     * newest one seen so far can set the result, so the latest row wins.
     */
    private int getDownloadStatus(EBookInfo info) {
        int status = -100;
        int max = 0;

        String filename = downloadDir + info.getName();
        DownloadManager.Query query = new DownloadManager.Query();
        Cursor cursor = downloadManager.query(query);
        if(cursor != null && cursor.moveToFirst()) {
            for(;;) {
                String query_file = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                if(filename.equals(query_file)) {
                    // The last-modified time is in milliseconds and is divided by 1000 so it can
                    // be compared with mLastDownloadingTs.
                    int modifyTs = (int)(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)) / 1000);
                    int s = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if(modifyTs >= max) {
                        // A download started after this row's last change still counts as in
                        // progress (1), even when the row itself failed or finished.
                        if(info.mLastDownloadingTs > 0 && info.mLastDownloadingTs > modifyTs) {
                            status = 1;
                            max = modifyTs;
                        } else if(s == DownloadManager.STATUS_FAILED) {
                            status = -1;
                            max = modifyTs;
                        } else if(s == DownloadManager.STATUS_SUCCESSFUL) {
                            // A successful row whose file was deleted gives 0, so the download can
                            // be offered again.
                            if(new File(filename).exists()) {
                                status = 100;
                            } else {
                                status = 0;
                            }
                            max = modifyTs;
                        } else {
                            if(!info.mIsCanceled) {
                                long size = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                // A negative total size means the size is unknown; the size from
                                // search results replaces it when that is positive.
                                if(size < 0 && info.mSize > 0) size = info.mSize;

                                if(size == 0) {
                                    status = 1;
                                    max = modifyTs;
                                } else {
                                    // Example: 500,000 of 2,000,000 bytes gives 25. Any result of
                                    // 1 or less, including 10,000 of 2,000,000, becomes 1, so a
                                    // running download never reads as 0 (not downloading).
                                    int cur = (int)(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) * 100 / size);
                                    if(cur <= 1) cur = 1;
                                    status = cur;
                                    max = modifyTs;
                                }
                            } else {
                                // For a cancelled book, a running row only raises max and leaves
                                // status unchanged.
                                max = modifyTs;
                            }
                        }
                    }
                }

                if(!cursor.moveToNext()) break;
            }
        }

        CloseUtil.closeQuietly(cursor);
        // With no usable row, a recent start still shows as 1 and anything else becomes 0.
        if(status == -100) {
            status = info.mLastDownloadingTs != 0 ? 1 : 0;
        }
        return status;
    }

    /**
     * Imports the downloaded file behind a loading message. The task either reports success or
     * failure through importCallback, or hands back a set of files through fileCallback. In the
     * second case the user picks files in a dialog and those are imported directly.
     */
    private void importBook(final ViewHolder holder, final EBookInfo book) {
        File f = getDownloadFile(book.getName());
        if(f == null) {
            activity.showToastById(R.string.err_download_unkown);
            return;
        }

        activity.showLoadingWithMessage(activity.getString(R.string.discover_txt_waiting_import_message));

        LocalBookImportTask.ImportLocalBookListener importCallback = new LocalBookImportTask.ImportLocalBookListener() {
            @Override
            public void onImportSuccess() {
                activity.hideLoading();
                List<LocalBook> list = LocalBookController.getInstance().getBooksByGroup(book.getName());
                if(list != null && list.size() > 0) {
                    LocalBookReaderActivity.launch(activity, list.get(0).getBid());
                    // The row turns into a read button only when the imported group holds at least
                    // one book.
                    bindReadButton(holder, book);
                }
            }

            @Override
            public void onImportFail(String err) {
                activity.hideLoading();
                activity.showToastText(err);
            }
        };

        LocalBookImportTask.ImportLocalBookSelectListener fileCallback = new LocalBookImportTask.ImportLocalBookSelectListener() {
            @Override
            public void onSelectBooks(final File[] files) {
                activity.hideLoading();

                String[] names = new String[files.length];
                for (int i = 0; i < files.length; i++) {
                    names[i] = files[i].getName();
                }

                ImportDialog dialog = new ImportDialog(activity);
                dialog.setTitle(EBookInfo.getReadableName(book.getName()));
                dialog.setConfirmText(R.string.discover_ebook_import);
                dialog.setItems(names);

                dialog.setOnItemsChosenListener(new ImportDialog.OnItemsChosenListener() {
                    @Override
                    public void onItemsChosen(List<Integer> list) {
                        if (list == null || list.size() == 0) return;

                        ArrayList<File> selected = new ArrayList<File>();
                        for (Integer i : list) {
                            // Indices chosen in the dialog index straight into files, which is the
                            // array the item names were built from.
                            selected.add(files[i]);
                        }

                        LocalBookImportTask importer = new LocalBookImportTask();
                        importer.syncImportEbookLocalBook(selected, book.getName());

                        // The book is looked up as soon as syncImportEbookLocalBook returns. The reader
                        // launches and the button changes only if a local book with that name
                        // exists.
                        List<LocalBook> list2 = LocalBookController.getInstance().getBooksByGroup(book.getName());
                        if(list2 != null && list2.size() > 0) {
                            LocalBookReaderActivity.launch(activity, list2.get(0).getBid());
                            bindReadButton(holder, book);
                        }
                    }
                });

                dialog.show();
            }
        };

        LocalBookImportTask importer = new LocalBookImportTask();
        importer.importEbookLocalBook(f, importCallback, fileCallback);
    }

    /**
     * Row view references, stored as the row's tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView titleView;
        TextView infoView;
        TextView sizeView;
        TextView sourceView;
        TextView actionButton;
        ProgressButton progressButton;
        ImageView coverView;
    }

    private class ResultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Counts 0 rows until resetSearch has created books.
            return books == null ? 0 : books.size();
        }

        public EBookInfo getBook(int position) {
            // Out-of-range positions give null instead of throwing.
            return books == null || position < 0 || position >= books.size() ? null : books.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getBook(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rt = convertView;

            final EBookInfo book = getBook(position);
            // Positions with no book produce no row view.
            if(book == null) return null;

            // A recycled row keeps its holder, so every field below is set again to replace the
            // previous book's values.
            if(convertView == null) {
                rt = LayoutInflater.from(getActivity()).inflate(R.layout.listview_item_ebook_search, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.titleView = (TextView) rt.findViewById(R.id.textview_name);
                holder.infoView = (TextView) rt.findViewById(R.id.textview_info);
                holder.sizeView = (TextView) rt.findViewById(R.id.textview_size);
                holder.sourceView = (TextView) rt.findViewById(R.id.textview_src);
                holder.actionButton = (TextView) rt.findViewById(R.id.textview_btn);
                holder.progressButton = (ProgressButton) rt.findViewById(R.id.pb_btn);
                holder.coverView = (ImageView) rt.findViewById(R.id.imageView_book_cover);
                rt.setTag(holder);
            }

            final ViewHolder holder = (ViewHolder) rt.getTag();
            holder.titleView.setText(book.mName);

            if(StringUtils.isEmpty(book.mCategory)) {
                holder.infoView.setText(book.mAuthor);
            } else {
                holder.infoView.setText(book.mAuthor + "/" + book.mCategory);
            }

            holder.sourceView.setText(activity.getString(R.string.source_from) + book.mSite);
            holder.sourceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, DiscoverWebViewActivity.class);
                    intent.putExtra("url", book.mIntroUrl);
                    activity.openActivityIntent(intent);
                    activity.reportEvent("discover018");
                }
            });
            // A size of 0 shows the unknown-size text instead of a formatted size.
            holder.sizeView.setText(TimeUtils.formatDate(book.mUpTime) + "/" + (book.mSize == 0 ? activity.getString(R.string.intro_page_unknown) : TaskUtils.formatFileSize((long) book.mSize)));

            File f = getDownloadFile(book.getName());
            // A bookshelf group with the book's name wins over any download state. Otherwise, for
            // example, status 0 with no file shows download, 0 or 100 with the file present shows
            // import, 37 shows downloading, and -1 shows redownload.
            if(LocalBookController.getInstance().isGroupExist(book.getName())) {
                bindReadButton(holder, book);
            } else {
                boolean exist = f != null && f.exists();
                int status = getDownloadStatus(book);
                if(0 == status || status >= 100) {
                    if (exist) {
                        bindImportButton(holder, book);
                    } else if(status == 0) {
                        bindDownloadButton(holder, book);
                    }
                } else if(status > 0) {
                    bindDownloadingButton(holder, book, status);
                } else {
                    bindRedownloadButton(holder, book, status);
                }
            }

            ImageLoader.getInstance().displayImage(book.mCoverUrl, holder.coverView, ImageOptions.coverOptions);

            return rt;
        }
    }

    /**
     * A completion broadcast redraws the list so finished rows switch to the import button.
     */
    class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Built in onResume with a new Handler, so onChange is delivered through that handler's
     * thread. Any change under DOWNLOADS_URI redraws the list.
     */
    class DownloadObserver extends ContentObserver {
        public DownloadObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if(adapter != null) adapter.notifyDataSetChanged();
        }
    }
}
