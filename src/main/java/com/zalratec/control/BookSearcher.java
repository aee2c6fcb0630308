/*
 * Runs book searches against a remote novel search service and, for a batch of books, against a
 * site-search endpoint. search() records the keyword, type and time in static fields, cancels any
 * running SearchTask and starts a new one. The task may look up the local bookshelf, then fetches
 * and parses the JSON reply in the background and hands a SearchResponse to a SearchCallback.
 * searchAllSites() starts one thread per book and collects parsed site results by index; the
 * thread that finishes last builds a SearchResult for a SearchListener.
 */
package com.zalratec.control;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.ReaderApplication;
import com.zalratec.control.BookshelfController.BookshelfItem;
import com.zalratec.modal.Book.BookMeta;
import com.zalratec.util.HttpUtils;
import com.zalratec.util.StringUtils;
import com.utils.TaskUtils;
import com.utils.TimeUtils;
import com.utils.config.UrlConfigManager;
import com.utils.log.Log.Logger;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.Document;

import qihoo.cn.searchtrans.SiteInfoResult;
import qihoo.cn.searchtrans.SiteSearchRules;

/**
 * Description: 书籍搜索
 */
public class BookSearcher {
    private static String TAG = BookSearcher.class.getSimpleName();

    /**
     * Keyword, type and TimeUtils.now() value of the previous search() call, compared on the next
     * call to spot a rapid repeat; they are plain statics without locking, so concurrent calls to
     * search() can interleave their updates.
     */
    private static String lastKeyword = "";
    private static int lastSearchTime = 0;
    private static int lastSearchType = 0;

    /**
     * The most recently started task; search() cancels it before replacing it, so only the newest
     * task started here is left uncancelled.
     */
    private static SearchTask currentTask = null;

    /**
     * Description: 搜索封装的异步类
     */
    private static class SearchTask extends AsyncTask {
        /**
         * Receives onResult from onPostExecute or onError from onCancelled, both of which
         * AsyncTask runs on the UI thread.
         */
        private SearchCallback listener = null;

        private String keyword = null;

        // 搜索的起始位置
        private int offset = 0;
        // 搜索页面大小
        private int pageSize = 0;
        /**
         * Set only when the server answers with a nonzero errno or the body fails to parse, and
         * passed on to the callback alongside any results.
         */
        private String errorMessage = null;

        /**
         * 0 searches by book name, 1 by author, 2 by tag; any other value builds no query.
         */
        private int searchType;

        public SearchTask(SearchCallback callback, int type, String key, int off, int pSize) {
            listener = callback;
            keyword = key;
            offset = off;
            pageSize = pSize;
            searchType = type;
        }

        /**
         * Builds the response in two parts: a local bookshelf match for a first-page name search,
         * then the remote page. A network failure returns whatever local result exists with
         * errorMessage still null, while a server or parse error keeps the local part and sets
         * errorMessage.
         */
        protected SearchResponse doSearch(Object... params) {
            SearchResponse response = new SearchResponse();
            // Only the first page of a name search consults the bookshelf, so paging and author or
            // tag searches never repeat the local hit; only the first match is kept, and hasMore
            // is true when the shelf returned more than one.
            if (offset == 0 && searchType == 0) {
                BookshelfController bc = BookshelfController.getInstance();
                List<BookshelfItem> localResults = bc.searchBooks(keyword, 0L, 2L, ConfigManager.isSecretHidden());
                if (null != localResults && localResults.size() != 0) {
                    response.localBook = localResults.get(0);
                    response.hasMore = localResults.size() != 1;
                }
            }

            String content = null;
            String searchUrl = "";

            try {
                String formatQuery;

                // Each type wraps the keyword in a field query for the NOVEL_SEARCH_URL template
                // together with the paging values; for example type 1 with keyword "abc", offset 0
                // and pageSize 20 formats "author:(abc)" with 0 and 20.
                switch (searchType) {
                    case 1:
                        formatQuery = "author:(" + keyword + ")";
                        searchUrl = UrlConfigManager.getInstance().formatEncodedUrl("NOVEL_SEARCH_URL", formatQuery, offset, pageSize);
                        break;
                    case 2:
                        formatQuery = "tags:(" + keyword + ")";
                        searchUrl = UrlConfigManager.getInstance().formatEncodedUrl("NOVEL_SEARCH_URL", formatQuery, offset, pageSize);
                        break;
                    case 0:
                        formatQuery = "name:(" + keyword + ")";
                        searchUrl = UrlConfigManager.getInstance().formatEncodedUrl("NOVEL_SEARCH_URL", formatQuery, offset, pageSize);
                        break;
                    default:
                        break;
                }

                content = HttpUtils.get(searchUrl);
                // A null body is treated like a network failure: the response goes back without
                // setting errorMessage, so the callback receives no error text.
                if (null == content) {
                    return response;
                }
            } catch (Exception ex) {
                Logger.info(TAG, ex.toString());
                return response;
            }

            try {
                JSONObject jobj = new JSONObject(content);
                // errno 0 marks success; total is the server's full hit count, not the size of
                // this page.
                int errno = jobj.getInt("errno");
                if (errno == 0) {
                    response.total = jobj.getInt("total");

                    // The featured entry is attached only when both its id and name keys exist and
                    // hold non-empty strings.
                    if (jobj.has("yuewen") && jobj.has("yw_name")) {
                        SearchResponse.YuewenInfo yuewenInfo = new SearchResponse.YuewenInfo();
                        yuewenInfo.yuewenId = jobj.optString("yuewen");
                        yuewenInfo.yuewenName = jobj.optString("yw_name");
                        yuewenInfo.yuewenAuthor = jobj.optString("yw_author");
                        if (yuewenInfo.isValid()) {
                            response.yuewenInfo = yuewenInfo;
                        }
                    }

                    JSONArray jarray = jobj.getJSONArray("data");
                    if (jarray.length() != 0) {
                        for (int i = 0; i < jarray.length(); i++) {
                            JSONObject item = jarray.getJSONObject(i);

                            BookMeta bookMeta = new BookMeta();

                            bookMeta.id = item.optString("id");
                            // Names may carry HTML markup or entities, so they are converted to
                            // plain text; entries with an empty id or name are skipped rather than
                            // failing the whole page.
                            bookMeta.name = Html.fromHtml(item.optString("name")).toString();
                            bookMeta.author = item.optString("author", "");

                            if (!StringUtils.isEmpty(bookMeta.id) && !StringUtils.isEmpty(bookMeta.name)) {
                                bookMeta.description = item.optString("desc");
                                bookMeta.classify = item.optString("classify");
								bookMeta.cover = item.optString("cover");
								bookMeta.lastChapter = item.optString("newest_title","");
                                // Status and chapter count fall back to 0 when the item lacks
                                // them.
                                bookMeta.status = item.optInt("status", 0);
                                bookMeta.chn = item.optInt("nch",0);
                                response.books.add(bookMeta);
                            }
                        }
                    }
                } else {
                    Logger.info(TAG, "get fail:" + params[0]);
                    errorMessage = ReaderApplication.getAppContext().getString(R.string.server_error);
                }
            } catch (Exception ex) {
                // A malformed body or a missing required key (errno, total or data) lands here;
                // books parsed before the exception stay in the response.
                Logger.info(TAG, ex.toString());
                errorMessage = ReaderApplication.getAppContext().getString(R.string.server_error);
            }

            return response;
        }

        /**
         * 后台取出的书籍信息和本地的书籍信息,回调到UI进行展示
         *
         * @param result
         */
        protected void deliverResult(SearchResponse result) {
            // The result branch is taken whenever a response exists and forwards errorMessage, so
            // the UI can show a server error beside a local hit; onError with "net" covers a
            // missing response with no message.
            if (null != result && (null != result.localBook || null != result.books)) {
                listener.onResult(result.localBook, result.hasMore, result.books, result.total, result.yuewenInfo, errorMessage);
            } else {
                if (!StringUtils.isEmpty(errorMessage)) {
                    listener.onError(errorMessage);
                } else {
                    listener.onError("net");
                }
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            return doSearch(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((SearchResponse) result);
        }


        /**
         * AsyncTask calls this instead of onPostExecute once the task is cancelled, which happens
         * when search() replaces it, so the old listener receives "cancelled".
         */
        @Override
        protected void onCancelled() {
            listener.onError("cancelled");
        }
    }

    /**
     * 搜索接口
     *
     * @param keyword  关键字
     * @param listener
     * @param offset   搜索结果的起始位置
     * @param pageSize 搜索的结果页面大小
     * @return
     */
    public static AsyncTask search(String keyword, SearchCallback listener, int offset, int pageSize, int searchType) {

        // 为了防止用户在短时间大量点击搜索按钮
        int current = TimeUtils.now();
        // A first-page search with the same keyword and type within 3 units of TimeUtils.now()
        // after the previous call reports search_repeat_err to the listener; keyword must be
        // non-null because equals is called on it.
        if (keyword.equals(BookSearcher.lastKeyword) && searchType == BookSearcher.lastSearchType && (TimeUtils.now() - BookSearcher.lastSearchTime) < 3 && offset == 0) {
            listener.onError(ReaderApplication.getAppContext().getString(R.string.search_repeat_err));
        }
        // The stored time is renewed on every call, so steady repeated taps keep extending the
        // window.
        BookSearcher.lastSearchTime = current;
        BookSearcher.lastKeyword = keyword;
        BookSearcher.lastSearchType = searchType;
        // 防止后台大量任务
        if (!TaskUtils.isNull(currentTask)) {
            // cancel(true) may interrupt the previous task's worker thread; its listener then
            // receives "cancelled" through onCancelled.
            currentTask.cancel(true);
        }

        currentTask = new SearchTask(listener, searchType, keyword, offset, pageSize);
        // The task runs with no parameters, and AsyncTask requires execute() to be called on the
        // UI thread.
        currentTask.execute();

        return currentTask;
    }

    /**
     * Output of searchAllSites: the books that got site results, plus their result lists in the
     * same book order.
     */
    public static class SearchResult {
        public List<BookMeta> books;
        public List<ArrayList<SiteInfoResult>> siteResults;

        public SearchResult(){
            this.books = new ArrayList<BookMeta>();
            this.siteResults = new ArrayList<ArrayList<SiteInfoResult>>();
        }
    }

    public interface SearchListener {
        public void onSuccess(SearchResult result);

        public void onError(String errMsg);
    }

    /**
     * Starts one unpooled thread per book, each querying SiteSearchRules.SEARCH_URL. Listener
     * callbacks run on whichever worker thread finishes last, not on the UI thread. With an empty
     * list no thread starts and the listener is never called.
     */
    public static void searchAllSites(final Activity activity, final List<BookMeta> books, final SearchListener listener) {
        // The shared counter tells each thread whether it is the last one; error and results are
        // synchronized wrappers because the threads write them concurrently.
        final AtomicInteger searchCount = new AtomicInteger(0);
        final List<Integer> error = Collections.synchronizedList(new ArrayList<Integer>());
        final Map<Integer, ArrayList<SiteInfoResult>> results = Collections.synchronizedMap(new HashMap<Integer, ArrayList<SiteInfoResult>>(books.size()));
        final Document[] documents = new Document[books.size()];
        final Set<String> names = new HashSet<String>();
        for (int j = 0; j < books.size(); j++) {
            final int i = j;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The default query is the name plus a fixed suffix; a book other than
                        // index 0 whose name another thread already added searches by name and
                        // author instead, and which duplicate gets that form depends on thread
                        // timing.
                        String key = books.get(i).name + " 小说";
                        synchronized (names) {
                            if (i > 0 && names.contains(books.get(i).name)) {
                                key = books.get(i).name + " " + books.get(i).author;
                            }
                            names.add(books.get(i).name);
                        }
                        Logger.info(TAG, "start search key:" + key);
                        // The key is URL-encoded as UTF-8 before it fills the template.
                        String url = String.format(SiteSearchRules.SEARCH_URL, URLEncoder.encode(key, "utf-8"));
                        String result = HttpUtils.getQuietly(url);
                        // Each index ends in exactly one of error or results: a null body, an
                        // empty or null parse, or an exception records it as an error.
                        if (result == null) {
                            error.add(i);
                        } else {
                            ArrayList<SiteInfoResult> siteResults = SiteSearchRules.getInstance().parseResults(result);
                            if (siteResults == null || siteResults.isEmpty()) {
                                error.add(i);
                            }else {
                                results.put(i, siteResults);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        error.add(i);
                    }
                    // incrementAndGet reaches books.size() in exactly one thread, which assembles
                    // the outcome after every other thread has recorded its own.
                    if (searchCount.incrementAndGet() == books.size()) {
                        List<ArrayList<SiteInfoResult>> rs = new ArrayList<ArrayList<SiteInfoResult>>(results.size());
                        // Walking indices from 0 keeps rs in book order while skipping failures;
                        // for three books where index 1 failed, rs holds the lists for indices 0
                        // and 2.
                        for (int r = 0;r < books.size();r++) {
                            if (results.get(r) != null) {
                                rs.add(results.get(r));
                            }
                        }
                        List<BookMeta> searchResult = new ArrayList<BookMeta>();
                        searchResult.addAll(books);
                        // Removing failed books leaves searchResult in step with rs when the books
                        // are distinct, e.g. b0 and b2 in the example above; remove drops the
                        // first element equal to the failed book.
                        for (int i = 0;i < error.size();i++) {
                            int j = error.get(i);
                            BookMeta meta = books.get(j);
                            searchResult.remove(meta);
                        }

                        // When every book failed, the listener gets "net err" instead of a result.
                        if (searchResult.size() > 0) {

                            SearchResult sr = new SearchResult();
                            sr.books = searchResult;
                            sr.siteResults = rs;

                            listener.onSuccess(sr);

                        } else {
                            listener.onError("net err");
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * 搜索返回结果
     */
    public static class SearchResponse {
        /**
         * books starts empty and is filled only from the remote page.
         */
        public List<BookMeta> books = new ArrayList<BookMeta>();
        public int total = 0;
        /**
         * localBook and hasMore are set only by first-page name searches.
         */
        public BookshelfItem localBook = null;
        public boolean hasMore = false;
        public YuewenInfo yuewenInfo = null;

        /**
         * Featured entry read from top-level keys of the search reply; toBookMeta copies only id,
         * name and author, leaving every other BookMeta field at its default.
         */
        public static class YuewenInfo {
            public String yuewenId;
            public String yuewenName;
            public String yuewenAuthor;

            public BookMeta toBookMeta() {
                BookMeta meta = new BookMeta();

                meta.id = yuewenId;
                meta.name = yuewenName;
                meta.author = yuewenAuthor;

                return meta;
            }

            /**
             * Requires a non-empty id and name; the author may be empty.
             */
            public boolean isValid() {
                return (!TextUtils.isEmpty(this.yuewenId) && !TextUtils.isEmpty(this.yuewenName));
            }
        }
    }

    /**
     * 接口回调
     */
    public interface SearchCallback {
        /**
         * errorMessage may be non-null even when this is called, and books may be empty.
         */
        public void onResult(BookshelfItem localBook, boolean hasMore, List<BookMeta> books, int total, SearchResponse.YuewenInfo yuewenInfo, String errorMessage);

        public void onError(String errorMessage);
    }

}
