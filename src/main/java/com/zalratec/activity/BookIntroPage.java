/*
 * Shows the detail page for one book id passed through start. It fetches the intro data through
 * CachedFetcher and parses it in the callback's convert step. A successful result goes to
 * showBookInfo, which renders the header and builds a two-tab pager, and then loadSuggest,
 * loadReviews and loadTags fill the lower panels. The novel tab lists site sources sorted by
 * quality rank. The e-book tab recomputes each row's button from DownloadManager rows that match a
 * file under downloadDirPath, together with the EBookInfo fields mLastDownloadingTs and
 * mIsCanceled. DownloadObserver and DownloadCompleteReceiver only call notifyDataSetChanged, so
 * each download event makes the e-book rows re-query DownloadManager.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.control.BookGetter;
import com.zalratec.control.BookLikeManager;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.CachedFetcher;
import com.zalratec.control.DownloadManagerWrapper;
import com.zalratec.dialog.DialogHelper;
import com.zalratec.dialog.LoadingDialog;
import com.zalratec.localreader.LocalBookImportTask;
import com.zalratec.localreader.LocalBookController;
import com.zalratec.localreader.LocalBookReaderActivity;
import com.zalratec.localreader.modal.LocalBook;
import com.zalratec.modal.BookIntroData;
import com.zalratec.modal.BookReview;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.modal.DBReadRecord;
import com.zalratec.modal.EBookInfo;
import com.zalratec.modal.SuggestBooks;
import com.zalratec.modal.Tag;
import com.zalratec.util.ImageOptions;
import com.zalratec.util.StringUtils;
import com.zalratec.view.BookInfoTagView;
import com.zalratec.view.ChangeSourceDialog;
import com.zalratec.widget.ErrorView;
import com.zalratec.widget.ExpandableListView;
import com.zalratec.widget.ExpandableTextView;
import com.zalratec.widget.FixedListView;
import com.zalratec.widget.ImportDialog;
import com.zalratec.widget.NoScrollingGridView;
import com.zalratec.widget.ProgressButton;
import com.zalratec.widget.SimpleActionBar;
import com.zalratec.widget.TabIndicator;
import com.utils.log.Log.LogUtils;
import com.utils.ImageLoader;
import com.utils.TaskUtils;
import com.utils.TimeUtils;
import com.utils.HttpClient;
import com.utils.config.AppConfig;
import com.utils.config.UrlConfigManager;
import com.utils.io.CloseUtil;
import qihoo.cn.purify.PurifyFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own header, bookshelf, like, continue-read, report and
 * more-e-book views; onClick dispatches on the view id.
 */
public class BookIntroPage extends BaseActivity implements OnClickListener {
    private static final String TAG = BookIntroPage.class.getSimpleName();

    /**
     * Registered with notifyForDescendants set to true, so a change to any single download row
     * under this URI also reaches DownloadObserver and refreshes the e-book rows.
     */
    public static final Uri DOWNLOADS_URI = Uri
            .parse("content://downloads/my_downloads");

    @AutoFind(viewId = R.id.layout_copyright)
    private View copyrightLayout;
    @AutoFind(viewId = R.id.btn_like)
    private TextView likeButton;
    @AutoFind(viewId = R.id.textview_book_info)
    private TextView bookInfoText;

    /**
     * Its refresh button reruns resolveSiteBookId, which repeats the whole intro request with the
     * current readRecord and siteBookId.
     */
    private ErrorView errorView;

    /**
     * Null until applyIntroData stores a parsed result; its mBookMeta feeds the header, the author
     * search, the more-e-books query and the meta saved when the book is shelved.
     */
    private BookIntroData bookIntroData;

    @AutoFind(viewId = R.id.viewPager)
    private ViewPager viewPager;

    @AutoFind(viewId = R.id.tabindicator)
    private TabIndicator tabIndicator;

    /**
     * Built by createNovelAdapter inside showBookInfo; it reads bookIntroData.mSources on every
     * call, so it always reflects the latest intro result.
     */
    private BaseAdapter novelAdapter;

    /**
     * Built by createEbookAdapter; DownloadObserver and DownloadCompleteReceiver call
     * notifyDataSetChanged on it so that download rows are re-evaluated.
     */
    private BaseAdapter ebookAdapter;

    /**
     * Read once in onCreate and never updated, so after an add-to-shelf click
     * updateBookshelfButton needs a fresh hasRecord call to show the shelved state.
     */
    private boolean inBookshelf = false;
    /**
     * Set in applyIntroData: 1 by default, or the shelf record's own mode (floored at 0) when the
     * record is on the bookshelf; the chosen value is written back into readRecord.
     */
    private int readMode = 0;
    /**
     * Shelf record looked up in onCreate; when it is absent, applyIntroData fetches it through
     * getRecord. Its read mode decides whether resolveSiteBookId reuses the stored site book id.
     */
    private DBReadRecord readRecord = null;
    /**
     * Each of these tasks is cancelled in onDestroy through TaskUtils.cancelTask, and each
     * callback sets its own task back to null when it finishes.
     */
    private AsyncTask introTask = null;
    private AsyncTask suggestTask = null;
    private AsyncTask reviewTask = null;

    /**
     * @see #showBookInfo()
     */
    @AutoFind(viewId = R.id.btn_add_bookshelf)
    private TextView addBookshelfButton = null;
    /**
     * Shown in onCreate and hidden when the intro request either succeeds or fails; onDestroy
     * dismisses it so that no window outlives the activity.
     */
    private LoadingDialog loadingDialog2 = null;
    private NoScrollingGridView suggestGridView;
    private View suggestPanel = null;
    private View reviewPanel = null;
    private LinearLayout reviewsLayout = null;
    private View moreReviewsView = null;

    @AutoFind(viewId = R.id.layout_continue_read)
    private View continueReadLayout = null;
    @AutoFind(viewId = R.id.btn_read_continue)
    private View continueReadButton = null;
    /**
     * Taken from the "id" extra; when it is null or empty, onCreate shows an error toast and no
     * request is made.
     */
    private String bookId = null;
    // 站点书籍id，取自本地书籍信息或简介接口的返回
    private String siteBookId = "";
    /**
     * Taken from the "from" extra and passed as the last argument of the intro URL; suggestion
     * clicks set it to a value that includes the current bookId.
     */
    private String fromSource = "";
    @AutoFind(viewId = R.id.tv_report)
    private View reportView;
    /**
     * Created in onCreate before any request so that loadSuggest's callback can fill it in place,
     * and the suggest adapter reads it live.
     */
    private SuggestBooks suggestBooks = null;
    private ArrayList<BookReview> reviews = null;

    // 书籍标签
    @AutoFind(viewId = R.id.book_info_tag)
    BookInfoTagView bookInfoTagView;

    /**
     * These flags make loadSuggest and loadReviews run at most once per activity, even when a
     * refresh after an error delivers the intro result again.
     */
    private boolean suggestRequested = false;
    private boolean reviewsRequested = false;

    /**
     * Puts the book id under "id" and the source tag under "from", the two extras onCreate reads
     * back; the launch goes through TaskUtils.startActivitySafely.
     */
    public static void start(Activity context, String bookId, String fromSource) {
        Intent intent = new Intent(context, BookIntroPage.class);
        intent.putExtra("id", bookId);
        intent.putExtra("from", fromSource);
        TaskUtils.startActivitySafely(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.Logger.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // The loading dialog goes up before any request, so the page stays covered until
        // applyIntroData or onError hides it.
        setContentView(R.layout.activity_book_intro_page_v2);
        loadingDialog2 = new LoadingDialog(BookIntroPage.this);
        loadingDialog2.show();
        errorView = new ErrorView(this);
        // A retry after a failed intro repeats the lookup of the site book id and then the fetch.
        errorView.setRefreshButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resolveSiteBookId();
            }
        });

        SimpleActionBar actionBar = (SimpleActionBar) findViewById(R.id.actionbar_head);
        // The left action-bar button opens tab 0 of MainActivity, and the image button opens the
        // share popup and logs an event.
        actionBar.setLeftButton(R.drawable.ic_bookshelf_white, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.startTab(BookIntroPage.this, 0);
            }
        });
        actionBar.setImageBtnOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDefaultPopup();
                reportEvent("xiangqing009");
            }
        });
        actionBar.setImageBtnResource(R.drawable.ic_share_white);

        // Both extras are optional: a missing "from" leaves fromSource empty, and a missing "id"
        // leaves bookId null, which leads into the error branch below.
        if (getIntent().hasExtra("id")) {
            bookId = getIntent().getStringExtra("id");
        }

        if (getIntent().hasExtra("from")) {
            fromSource = getIntent().getStringExtra("from");
        }

        // The shelf record and its on-shelf flag are read before the request because
        // resolveSiteBookId and applyIntroData both depend on them.
        if (!TextUtils.isEmpty(bookId)) {
            readRecord = BookshelfController.getInstance().findRecord(bookId);
            inBookshelf = BookshelfController.getInstance().hasRecord(bookId);
            suggestBooks = new SuggestBooks();
            resolveSiteBookId();
        } else {
            // With no id the page shows only a toast: no request starts, the content view stays
            // hidden, and onClick returns at once because bookId is null.
            Toast.makeText(this, getString(R.string.err_invalid_path),
                    Toast.LENGTH_LONG).show();
            loadingDialog2.hide();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // downloadObserver exists only after showBookInfo has run, so on the first resume nothing
        // is registered here; later resumes restore the registration that onPause removed.
        if (downloadObserver != null) {
            getContentResolver().registerContentObserver(DOWNLOADS_URI, true,
                    downloadObserver);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both unregistrations are inside the try, because unregisterReceiver throws when the
        // receiver is not currently registered, for example when the page is paused again without
        // showBookInfo re-registering it.
        try {
            if (downloadObserver != null) {
                getContentResolver().unregisterContentObserver(downloadObserver);
            }
            if (completeReceiver != null) {
                unregisterReceiver(completeReceiver);
            }

        } catch (Exception e) {
            LogUtils.Logger.debug(TAG, e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        LogUtils.Logger.log(TAG, "destroy");
        super.onDestroy();

        // Cancelling the in-flight fetches stops their callbacks from touching views after
        // destruction; the intro callback also checks destroyed on its own.
        TaskUtils.cancelTask(introTask);
        TaskUtils.cancelTask(reviewTask);
        TaskUtils.cancelTask(suggestTask);
        if (loadingDialog2 != null) {
            loadingDialog2.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        // Every action below needs the book id, so clicks are ignored on a page that opened
        // without one.
        if (bookId == null) {
            return;
        }
        Intent intent;
        switch (view.getId()) {
            // Marks the book as liked in BookLikeManager, then disables the button and raises the
            // local count by one without refetching. For example, a count of 41 becomes 42 in the
            // formatted text.
            case R.id.btn_like:
                BookLikeManager.setLiked(bookId);
                likeButton.setEnabled(false);
                ++bookIntroData.mLikeNum;
                bookInfoText.setText(String.format(AppConfig.LOCALE,
                        getString(R.string.intro_page_like),
                        bookIntroData.mLikeNum));
                reportEvent("xiangqing008");
                showToastText("已加入书友心愿单");
                break;
            // Opens SearchActivity with the author as the search word and search_type 1; this is
            // skipped until intro data with meta has arrived.
            case R.id.textview_book_author:
                if (bookIntroData == null || bookIntroData.mBookMeta == null) {
                    break;
                }
                String author = bookIntroData.mBookMeta.getAuthor();
                intent = new Intent(this, SearchActivity.class);
                intent.putExtra("search_word", author);
                intent.putExtra("search_type", 1);
                startActivity(intent);
                reportEvent("shuji005");
                break;
            case R.id.btn_add_bookshelf:
                // Adding the book when it is not yet on the shelf: addBookToArea returns false
                // when the shelf cannot take it, and that case shows the full-shelf toast.
                if (!BookshelfController.getInstance().hasRecord(bookId)) {
                    if (BookshelfController.getInstance().addBookToArea(bookId, 1)) {
                        showToastById(R.string.add_bookshelf_succ);
                        updateBookshelfButton();
                        // Saves the intro meta only when none is stored, so an existing local
                        // record is not overwritten; resolveSiteBookId later reads this stored
                        // meta for its site book id.
                        if (bookIntroData != null
                                && bookIntroData.mBookMeta != null
                                && BookGetter.getInstance().getBookMeta(bookId) == null) {
                            BookGetter.getInstance().saveBookMeta(bookId, bookIntroData.mBookMeta);
                        }
                    } else {
                        showToastById(R.string.err_bookshelf_is_full);
                    }
                }
                break;
            case R.id.btn_read_continue:
                // A record whose read mode is not 1 opens the native ContentActivity. Mode 1, or
                // no record at all, opens WapContentActivity with an empty source id.
                DBReadRecord record = BookshelfController.getInstance().getRecord(bookId);
                if (record != null
                        && record.getReadMode() != 1) {
                    ContentActivity.launch(BookIntroPage.this, bookId);
                } else {
                    WapContentActivity.start(BookIntroPage.this, bookId, "", false);
                }
                reportEvent("xiangqing007");
                break;
            case R.id.tv_report:
                intent = new Intent(BookIntroPage.this, ReportActivity.class);
                intent.putExtra("bid", bookId);
                TaskUtils.startActivitySafely(BookIntroPage.this, intent);
                break;
            // Opens DiscoverActivity on page 1 with search type 3 and the book name as the query;
            // it needs intro meta, and without it the method returns.
            case R.id.more_ebook:
                if (bookIntroData == null || bookIntroData.mBookMeta == null) {
                    return;
                }
                intent = new Intent(this, DiscoverActivity.class);
                intent.putExtra("discovery_from",
                        BookIntroPage.class.getSimpleName());
                intent.putExtra("discovery_page", 1);
                intent.putExtra("discovery_search_type", 3);
                intent.putExtra("discovery_query", bookIntroData.mBookMeta.getName());
                openActivityIntent(intent);
            default:
                break;

        }
    }

    /**
     * For a book read in mode 1, the site book id stored with its local meta is reused in the
     * request. In every other case siteBookId keeps its current value, which starts as "" and is
     * later replaced by the server's id.
     */
    private void resolveSiteBookId() {
        if (readRecord != null
                && readRecord.getReadMode() == 1) {
            DBBookMeta bookMeta = BookGetter.getInstance().getBookMeta(bookId);
            if (bookMeta != null) {
                siteBookId = bookMeta.getSiteBookId();
            }
        }
        requestBookIntro();
    }

    private void requestBookIntro() {
        // A missing readRecord sends an empty site. The URL carries bookId, siteBookId, site and
        // fromSource, in that order, into the WAP_BOOK_INTRO_URL template.
        String site = readRecord != null ? readRecord.getSite() : "";
        final String url = UrlConfigManager.getInstance().formatEncodedUrl(
                "WAP_BOOK_INTRO_URL", bookId, siteBookId, site, fromSource);
        // convert turns the raw response into a BookIntroData and records any errorMessage, and
        // onSuccess then hands that object to applyIntroData. The last argument, 3600, is the
        // cache lifetime passed to CachedFetcher.
        CachedFetcher.getInstance().fetchAsync(url,
                new CachedFetcher.ResultCallback() {

                    // Written by parseIntroData and read by onError. This lets a parse failure
                    // show a specific message even though applyIntroData calls onError(null).
                    private String errorMessage = null;

                    @Override
                    public void onSuccess(Object result) {
                        applyIntroData((BookIntroData) result);
                    }

                    @Override
                    public Object convert(String data) {
                        return parseIntroData(data);
                    }

                    @Override
                    public void onError(String message) {
                        // The cached entry for this URL is dropped on every failure, so a retry
                        // through the error view makes a fresh request instead of replaying a bad
                        // cached response.
                        CachedFetcher.getInstance().remove(url);
                        if (isFinishing() || destroyed) {
                            return;
                        }

                        introTask = null;
                        loadingDialog2.hide();
                        // Falls back to the generic network message when parsing recorded nothing,
                        // for example when CachedFetcher itself reported the error.
                        if (StringUtils.isEmpty(errorMessage)) {
                            errorView.setText(getString(R.string.network_error_and_refresh));
                        } else {
                            errorView.setText(errorMessage);
                        }
                        errorView.show();
                    }

                    // Stores the parsed result and, when meta is present, adopts the server's site
                    // book id, fixes the read mode, renders the page and starts the secondary
                    // loads. A null result or null meta is routed to onError.
                    private void applyIntroData(BookIntroData result) {
                        if (isFinishing() || destroyed) {
                            return;
                        }

                        bookIntroData = result;
                        // parseIntroData returns null on an errno, a parse exception, or an empty
                        // response with no stored meta; each of these ends here in the error view.
                        if (bookIntroData == null || bookIntroData.mBookMeta == null) {
                            onError(null);
                        } else {
                            if (!StringUtils.isEmpty(bookId)) {
                                // 请求参数与响应中的site_book_id不一致时记录日志
                                if (!siteBookId.equals(bookIntroData.mBookMeta.getSiteBookId())) {
                                    LogUtils.Logger.warn(TAG,
                                            "Net response site book id no current, maybe sid not existed, request="
                                                    + siteBookId
                                                    + ", response="
                                                    + bookIntroData.mBookMeta.getSiteBookId());
                                }
                            }
                            // 之后使用服务端返回的id
                            siteBookId = bookIntroData.mBookMeta.getSiteBookId();

                            // Worked cases: a record on the shelf with read mode 2 keeps 2; with
                            // -1 it is floored to 0; a record that is off the shelf gets 1.
                            readMode = 1;
                            if (readRecord != null) {
                                if (readRecord.isOnBookshelf()) {
                                    readMode = readRecord.getReadMode() >= 0 ? readRecord
                                            .getReadMode() : 0;
                                }
                            } else {
                                // When onCreate found no record, getRecord is asked again here and
                                // the read mode is stored on whatever it returns.
                                readRecord = BookshelfController.getInstance()
                                        .getRecord(bookId);
                            }
                            readRecord.updateReadMode(readMode);
                            // showBookInfo runs before the secondary loads, because their display
                            // methods look up panels inside the content view that showBookInfo
                            // makes visible.
                            showBookInfo();
                            loadSuggest(bookId);
                            loadReviews(bookId);
                            loadTags();

                            // 此处需要把task清空
                            introTask = null;
                            loadingDialog2.hide();
                            errorView.hide();
                        }

                    }

                    // Turns the intro response into a BookIntroData. An empty response falls back
                    // to the locally stored meta; otherwise it parses errno, filter flags, like
                    // count, sources and e-books.
                    private BookIntroData parseIntroData(String response) {
                        BookIntroData result = null;
                        // The offline fallback marks the result filtered with filter type -1.
                        // showBookInfo reads that pair as "show update info, hide tabs, but still
                        // offer continue-reading".
                        if (StringUtils.isEmpty(response)) {
                            DBBookMeta bookMeta = BookGetter.getInstance().getBookMeta(
                                    bookId);
                            if (bookMeta != null) {
                                result = new BookIntroData();
                                result.mBookMeta = bookMeta;
                                result.mIsFilter = true;
                                result.mFilterType = -1;
                            } else {
                                errorMessage = getString(R.string.network_error_and_refresh);
                            }
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // A missing errno counts as -1, so a response without the field is
                                // treated as a server error rather than as success.
                                int errno = jsonObject.optInt("errno",
                                        -1);
                                if (errno != 0) {
                                    // Mapping: errno 0 parses the data; errno from 1 to 10 (for
                                    // example 3) gives err_no_filter; any other value, such as 11
                                    // or the default -1, gives server_error.
                                    if (errno < 1 || errno > 10) {
                                        errorMessage = getString(R.string.server_error);
                                    } else {
                                        errorMessage = getString(R.string.err_no_filter);
                                    }
                                } else {
                                    result = new BookIntroData();
                                    result.mBookMeta = new DBBookMeta();
                                    // 请求简介成功，不在书架上的书改为站点阅读
                                    result.mBookMeta.updateGlobal(jsonObject);
                                    // A successful intro switches a record that is not on the
                                    // shelf to read mode 1 here as well, before applyIntroData
                                    // recomputes the mode.
                                    if (readRecord != null
                                            && !readRecord.isOnBookshelf()) {
                                        readRecord
                                                .updateReadMode(1);
                                    }
                                    result.mIsFilter = jsonObject.optBoolean(
                                            "isfilter", false);
                                    result.mFilterType = jsonObject.optInt(
                                            "filterType", 0);
                                    result.mLikeNum = jsonObject.optInt(
                                            "likenum", 0);
                                    // The stored like is only counted for filtered books, which
                                    // are the only ones that show the like button. A server count
                                    // of 10 plus a local like shows 11.
                                    if (result.mIsFilter) {
                                        result.mIsLiked = BookLikeManager.isLiked(bookId);
                                        if (result.mIsLiked) {
                                            result.mLikeNum++;
                                        }
                                    }
                                    JSONArray jsonArray = jsonObject
                                            .optJSONArray("sources");
                                    if (jsonArray != null) {
                                        int sourceCount = jsonArray.length();
                                        result.mSources = new ArrayList<ChangeSourceDialog.SiteSource>();
                                        for (int i = 0; i < sourceCount; ++i) {
                                            ChangeSourceDialog.SiteSource source = new ChangeSourceDialog.SiteSource();
                                            source.parseJson(jsonArray
                                                    .getJSONObject(i));
                                            result.mSources.add(source);
                                        }
                                        // Sorts sources in ascending getQualityRank order. For
                                        // example, ranks 3, 1 and 2 are listed as 1, 2, 3, so
                                        // position 0, which the novel adapter labels as the
                                        // suggested source, has the lowest rank.
                                        Collections.sort(result.mSources,
                                                new Comparator<Object>() {
                                                    @Override
                                                    public int compare(
                                                            Object object1,
                                                            Object object2) {
                                                        return compareSites((ChangeSourceDialog.SiteSource) object1,
                                                                (ChangeSourceDialog.SiteSource) object2);
                                                    }

                                                    public int compareSites(
                                                            ChangeSourceDialog.SiteSource site1,
                                                            ChangeSourceDialog.SiteSource site2) {
                                                        return site1.getQualityRank() - site2.getQualityRank();
                                                    }
                                                });
                                    }
                                    // The e-book total is kept separately from the parsed list,
                                    // and only entries whose loadFromJson returns true are added
                                    // to mEBooks.
                                    JSONObject ebooksObject = jsonObject
                                            .optJSONObject("ebooks");
                                    if (ebooksObject != null) {
                                        result.mEBookTotal = ebooksObject.optInt(
                                                "total", 0);
                                        jsonArray = ebooksObject
                                                .optJSONArray("data");
                                        if (jsonArray != null) {
                                            result.mEBooks = new ArrayList<EBookInfo>();
                                            for (int i = 0; i < jsonArray
                                                    .length(); ++i) {
                                                EBookInfo eBookInfo = new EBookInfo();
                                                if (eBookInfo
                                                        .loadFromJson(jsonArray
                                                                .getJSONObject(i))) {
                                                    result.mEBooks.add(eBookInfo);
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception while parsing discards the partial result, so
                                // onError shows the server error message instead of a half-filled
                                // page.
                                errorMessage = getString(R.string.server_error);
                                result = null;
                                LogUtils.Logger.logError(TAG, e);
                            }
                        }
                        return result;
                    }
                }, 3600);

    }

    /**
     * Fetches the book's tags and shows at most four in bookInfoTagView. Any failure, HTTP or
     * parsing, hides the tag view instead of showing an error.
     */
    private void loadTags() {
        String url = UrlConfigManager.getInstance().formatEncodedUrl(UrlConfigManager.BOOK_TAG_URL, bookId);
        HttpClient.getInstance().get(this, url, new HttpClient.Callback() {
            @Override
            public void onSuccess(String response) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response);
                    jsonObject = jsonObject.getJSONObject("data");
                    JSONArray jsonArray = jsonObject.optJSONArray("tags");
                    // A response without a "data" object or a "tags" array throws inside this try
                    // and ends in the catch, which hides the view.
                    List<Tag> tags = new ArrayList<>(jsonArray.length());
                    // 最多展示4个标签
                    for (int i = 0; i < jsonArray.length() && i < 4; i++) {
                        String content = jsonArray.getJSONObject(i).toString();
                        // Each tag object is converted back to a JSON string and mapped onto Tag
                        // with Gson, so field names in the response must match Tag's fields.
                        tags.add(new com.google.gson.Gson().fromJson(content, Tag.class));
                    }
                    bookInfoTagView.showTags(tags, false);
                    bookInfoTagView.setBookId(bookId);
                } catch (Exception e) {
                    bookInfoTagView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int errorNo, String errorString) {
                bookInfoTagView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Requests the top reviews once. A null or empty parsed list leaves the reviews panel hidden,
     * and errors are dropped silently after the task reference is cleared.
     */
    private void loadReviews(String id) {
        if (reviewsRequested) {
            return;
        }

        reviewsRequested = true;
        CachedFetcher.ResultCallback callback = new CachedFetcher.ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                applyReviews((ArrayList<BookReview>) result);
            }

            @Override
            public Object convert(String data) {
                return parseReviews(data);
            }

            @Override
            public void onError(String message) {
                reviewTask = null;
            }

            // Only a non-empty list replaces the reviews field, so a failed or empty reply never
            // clears reviews that are already shown.
            public void applyReviews(ArrayList<BookReview> result) {
                if (result != null && result.size() > 0) {
                    reviews = result;
                    showReviews();
                }
                reviewTask = null;
            }

            // Returns null for an empty response, a non-zero errno, or a missing or empty data
            // array. Items whose loadFromNewData returns false are skipped, and a JSON error
            // partway through keeps the reviews parsed before it.
            public ArrayList<BookReview> parseReviews(String response) {
                if (StringUtils.isEmpty(response)) {
                    return null;
                }

                ArrayList<BookReview> reviews = new ArrayList<BookReview>();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int errno = jsonObject.optInt("errno", -1);
                    if (errno != 0) {
                        return null;
                    }

                    JSONArray array = jsonObject.optJSONArray("data");
                    if (array == null || array.length() == 0) {
                        return null;
                    }

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject itemObject = array.getJSONObject(i);
                        BookReview review = new BookReview();
                        if (review.loadFromNewData(itemObject)) {
                            reviews.add(review);
                        }
                    }
                } catch (Exception e) {
                    LogUtils.Logger.logError(TAG, e);
                }

                return reviews;
            }
        };

        // Uses formatUrl rather than formatEncodedUrl, and caches the result for 3600 as the intro
        // does.
        String url = UrlConfigManager.getInstance().formatUrl("BOOKREVIEW_TOP_URL", id);
        reviewTask = CachedFetcher.getInstance().fetchAsync(url, callback,
                3600);
    }

    /**
     * Requests the suggestion list once. suggestBooks.loadFromData returns true only when it
     * loaded something, and only then is the grid built and shown.
     */
    private void loadSuggest(final String bookId) {
        if (suggestRequested) {
            return;
        }

        suggestRequested = true;
        CachedFetcher.StringCallback stringCallback = new CachedFetcher.StringCallback() {
            @Override
            public void onResult(String result) {
                if (suggestBooks.loadFromData(result)) {
                    showSuggestList();
                }
                suggestTask = null;
            }

            @Override
            public void onError(String message) {
                LogUtils.Logger.warn(TAG, "callSuggest failure:" + message
                        + ",bookId:" + bookId);
                suggestTask = null;
            }
        };
        final String urlCacheString = UrlConfigManager.getInstance().formatUrl(
                "BOOKSUGGESTURL", bookId);
        // The suggestion response is cached for 300, a shorter lifetime than the 3600 used for the
        // intro and reviews.
        suggestTask = CachedFetcher.getInstance().fetchAsync(urlCacheString,
                stringCallback, 300);
    }

    /**
     * Filled in by showBookInfo. The download helpers below build each file path as this directory
     * plus EBookInfo.getName(), and that path must equal DownloadManager's local filename for a
     * row to be matched.
     */
    String downloadDirPath;
    DownloadManager downloadManager;
    DownloadObserver downloadObserver;
    DownloadCompleteReceiver completeReceiver;
    ForegroundColorSpan grayColorSpan;

    private void showBookInfo() {
        if (bookIntroData == null || bookIntroData.mBookMeta == null) {
            return;
        }
        // 初始化下载管理器
        downloadDirPath = Environment
                .getExternalStoragePublicDirectory("/hsreader-download")
                .getAbsolutePath()
                + "/";
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // 监听下载进度
        if (downloadObserver == null) {
            // The observer is created once and reused; onResume and onPause register and
            // unregister this same instance.
            downloadObserver = new DownloadObserver(new Handler());
        }
        getContentResolver().registerContentObserver(DOWNLOADS_URI, true,
                downloadObserver);
        // 监听下载完成
        if (completeReceiver == null) {
            completeReceiver = new DownloadCompleteReceiver();
        }
        // The completion broadcast refreshes the e-book rows even when no content change was
        // observed.
        registerReceiver(completeReceiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // 书籍相关信息的字体色
        grayColorSpan = new ForegroundColorSpan(getResources().getColor(
                R.color.gray));

        // The content container stays hidden until the first successful intro result, so error and
        // loading states never show a half-filled page.
        findViewById(R.id.content).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.textview_book_name))
                .setText(bookIntroData.mBookMeta.getName());
        ((TextView) findViewById(R.id.textview_book_author))
                .setText(bookIntroData.mBookMeta.getAuthor());
        findViewById(R.id.textview_book_author).setOnClickListener(this);
        ((TextView) findViewById(R.id.textview_book_status))
                .setText(bookIntroData.mBookMeta.getStatus() == 0 ? R.string.book_status_not_finished
                        : R.string.book_status_finished);
        // Unfiltered books and the offline fallback (filter type -1) show the update time and
        // site; other filtered books show the like count in the same text view instead.
        if (!bookIntroData.mIsFilter || bookIntroData.mFilterType == -1) {
            bookInfoText.setText(String.format(
                    AppConfig.LOCALE,
                    getString(R.string.intro_page_book_info),
                    TimeUtils.formatTime(bookIntroData.mBookMeta
                            .getGlobalUpdatetime(), this), bookIntroData.mBookMeta.getSiteSite()));
        } else {
            bookInfoText.setText(String.format(AppConfig.LOCALE,
                    getString(R.string.intro_page_like), bookIntroData.mLikeNum));
        }
        ExpandableTextView expandableTextView = (ExpandableTextView) findViewById(R.id.textview_book_description);
        if (!StringUtils.isEmpty(bookIntroData.mBookMeta.getDesc())) {
            expandableTextView.setText(bookIntroData.mBookMeta.getDesc());
        } else {
            expandableTextView.setText(getString(R.string.intro_page_desc_none));
        }
        // Collapsing the description logs an event; expanding it does not.
        expandableTextView.setOnStateChangeListener(new ExpandableTextView.OnStateChangeListener() {
            @Override
            public void onStateChanged(boolean collapsed) {
                if (collapsed) {
                    com.qihoo.sdk.report.QHStatAgent.onEvent(BookIntroPage.this, "shuji007");
                }
            }
        });
        // The text view is its own click listener, so a tap toggles the expanded state.
        expandableTextView.setOnClickListener(expandableTextView);

        ImageView imageView = (ImageView) findViewById(R.id.img_view_cover);
        ImageLoader.getInstance().displayImage(bookIntroData.mBookMeta.getCover(), imageView,
                ImageOptions.coverOptions);

        // Tabs are built only for unfiltered books, because filtered books have no usable source
        // or e-book lists to page through.
        if (!bookIntroData.mIsFilter) {
            viewPager.setVisibility(View.VISIBLE);
            tabIndicator.setVisibility(View.VISIBLE);

            createEbookAdapter();
            createNovelAdapter();

            ArrayList<TabIndicator.TabItem> tabItems = new ArrayList<TabIndicator.TabItem>();
            final List<Fragment> fragments;
            // When the fragment manager already holds two or more fragments, for example after the
            // activity is recreated, those fragments are reused and rebound to the new adapters
            // instead of adding duplicates.
            if (getSupportFragmentManager() == null
                    || getSupportFragmentManager().getFragments() == null
                    || getSupportFragmentManager().getFragments().size() < 2) {
                fragments = new ArrayList<Fragment>();
                NovelResultList novelResultList = new NovelResultList();
                novelResultList.setData(novelAdapter, getString(R.string.intro_page_more_novel),
                        getString(R.string.intro_page_close_novel));
                fragments.add(novelResultList);
                EbookResultList ebookResultList = new EbookResultList();
                ebookResultList.setListAdapter(ebookAdapter);
                ebookResultList.setMoreClickListener(this);
                fragments.add(ebookResultList);
            } else {
                // Reuse matches fragments by type, so the order in the manager's list is also the
                // page order that the pager adapter uses below.
                fragments = getSupportFragmentManager().getFragments();
                for (int i = 0; i < fragments.size(); i++) {
                    Fragment fragment = fragments.get(i);
                    if (fragment instanceof NovelResultList) {
                        ((NovelResultList) fragment)
                                .setData(novelAdapter,
                                        getString(R.string.intro_page_more_novel),
                                        getString(R.string.intro_page_close_novel));
                    } else if (fragment instanceof EbookResultList) {
                        ((EbookResultList) fragment).setListAdapter(ebookAdapter);
                        ((EbookResultList) fragment).setMoreClickListener(this);
                    }
                }
            }

            tabItems.add(new TabIndicator.TabItem(
                    getString(R.string.intro_page_novel), 0));
            tabItems.add(new TabIndicator.TabItem(
                    getString(R.string.intro_page_ebook), 0));

            android.support.v4.app.FragmentPagerAdapter adapter = new android.support.v4.app.FragmentPagerAdapter(
                    getSupportFragmentManager()) {

                // getCount() returns the number of fragments, or 0 if the list is null.
                @Override
                public int getCount() {
                    return fragments == null ? 0 : fragments.size();
                }

                // getItem(position) returns null for any position outside 0 to getCount()-1.
                @Override
                public Fragment getItem(int position) {
                    return position >= 0 && position < getCount() ? fragments
                            .get(position) : null;
                }
            };

            // The indicator listens to page changes and is given the pager, so a swipe and a tab
            // tap keep each other in sync; page 0 (novels) is selected first.
            viewPager.setAdapter(adapter);
            tabIndicator.setViewPager(viewPager);
            tabIndicator.setTitle(tabItems);
            viewPager.setOnPageChangeListener(tabIndicator);
            viewPager.setCurrentItem(0);
        }

        if (!bookIntroData.mIsFilter) {
            updateBookshelfButton();
        } else {
            ((View) addBookshelfButton.getParent())
                    .setVisibility(View.GONE);
            if (bookIntroData.mFilterType != -1) {
                likeButton.setVisibility(View.VISIBLE);
                if (bookIntroData.mIsLiked) {
                    likeButton.setEnabled(false);
                } else {
                    likeButton.setOnClickListener(this);
                }
                copyrightLayout.setVisibility(View.VISIBLE);
            }
        }
        // The continue-reading row appears when the book is already on the shelf, or for the
        // offline fallback (filtered with type -1), even if the book is off the shelf. Other cases
        // leave it hidden.
        if (!inBookshelf
                && (!bookIntroData.mIsFilter || bookIntroData.mFilterType != -1)) {

        } else {
            continueReadLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.divider_1).setVisibility(View.GONE);
            continueReadButton.setOnClickListener(BookIntroPage.this);
        }
        reportView.setOnClickListener(this);

    }

    /**
     * Three states: a book that was on the shelf at startup hides the container; a book added
     * during this visit shows the remove text with the button disabled; otherwise the button
     * offers to add it.
     */
    private void updateBookshelfButton() {

        if (inBookshelf) {
            ((View) addBookshelfButton.getParent())
                    .setVisibility(View.GONE);
        } else if (BookshelfController.getInstance().hasRecord(
                bookId)) {
            addBookshelfButton
                    .setText(getString(R.string.intro_page_remove_bookshelf));
            addBookshelfButton.setEnabled(false);
        } else {
            addBookshelfButton.setOnClickListener(this);
            addBookshelfButton
                    .setText(getString(R.string.intro_page_add_bookshelf));
        }
    }

    /**
     * Binds the suggestion grid to suggestBooks and reveals the panel. It does nothing while there
     * are no suggestions.
     */
    private void showSuggestList() {
        if (suggestBooks == null || suggestBooks.getSize() == 0) {
            return;
        }

        if (suggestGridView == null) {
            suggestGridView = (NoScrollingGridView) findViewById(R.id.suggest_list_grid_view);
        }
        // The panel is hidden on first lookup and shown again only after the adapter and click
        // listener are in place.
        if (suggestPanel == null) {
            suggestPanel = findViewById(R.id.pannel_suggest);
            suggestPanel.setVisibility(View.GONE);
        }
        // The adapter reads suggestBooks on every call instead of copying it, so its count and
        // items follow the current contents of that object.
        suggestGridView.setAdapter(new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                SuggestViewHolder view;
                // Recycled cells reuse their holder from the view tag, so inflating and looking up
                // views happen once per cell.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(
                            R.layout.listview_item_suggest, parent, false);
                    view = new SuggestViewHolder();
                    view.cover = (ImageView) convertView
                            .findViewById(R.id.img_view_cover);
                    view.name = (TextView) convertView
                            .findViewById(R.id.text_view_name);
                    convertView.setTag(view);
                } else {
                    view = (SuggestViewHolder) convertView.getTag();
                }
                SuggestBooks.SuggestBook suggestBook = (SuggestBooks.SuggestBook) getItem(position);
                if (suggestBook != null) {
                    view.name.setText(suggestBook.getName());
                    String coverUrl = suggestBook.getCover();
                    ImageLoader.getInstance().displayImage(coverUrl, view.cover,
                            ImageOptions.coverOptions);
                }
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return suggestBooks == null ? null : suggestBooks.get(position);
            }

            @Override
            public int getCount() {
                return suggestBooks == null ? 0 : suggestBooks.getSize();
            }

            class SuggestViewHolder {
                ImageView cover;
                TextView name;
            }
        });

        // A tapped suggestion opens another intro page, tagged with a source string built from the
        // current book id.
        suggestGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (suggestBooks != null || position < suggestBooks.getSize()) {
                    SuggestBooks.SuggestBook suggestBook = suggestBooks.get(position);
                    start(BookIntroPage.this, suggestBook.getId(), "bookintro-suggest-" + bookId);
                    reportEvent("xiangqing006");
                }
            }
        });
        suggestPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the review list from the reviews field. Existing rows are removed first, so calling
     * it twice does not duplicate reviews.
     */
    private void showReviews() {
        if (reviews == null || reviews.size() == 0) {
            return;
        }

        reviewPanel = findViewById(R.id.pannel_reviews);
        reviewsLayout = (LinearLayout) findViewById(R.id.layout_reviews);
        moreReviewsView = findViewById(R.id.text_view_more_reviews);

        // The panel lookups come before this check; after the activity is finishing or destroyed,
        // or when the layout lacks the review list, nothing is inflated.
        if (isFinishing() || destroyed || reviewsLayout == null) {
            return;
        }

        LayoutInflater inflater = getLayoutInflater();
        reviewsLayout.removeAllViews();
        for (final BookReview review : reviews) {
            RelativeLayout layout = (RelativeLayout) inflater.inflate(
                    R.layout.listview_item_intropage_review, reviewsLayout,
                    false);
            ((TextView) layout.findViewById(R.id.text_view_title)).setText(review
                    .getTitle());
            // A review with empty content shows "..." so that the row keeps its height.
            if (StringUtils.isEmpty(review.getContent())) {
                ((TextView) layout.findViewById(R.id.text_view_content))
                        .setText("...");
            } else {
                ((TextView) layout.findViewById(R.id.text_view_content))
                        .setText(review.getContent());
            }
            ((TextView) layout.findViewById(R.id.text_view_favor)).setText(String
                    .valueOf(review.getFavorNum()));
            ((TextView) layout.findViewById(R.id.text_view_reply)).setText(String
                    .valueOf(review.getReplyNum()));
            // A tapped review opens its page, built from the client id and the review id.
            layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    reportEvent("xiangqing003");
                    String url = UrlConfigManager.getInstance().formatUrl(
                            "BOOKREVIEW_PERSONAL_URL",
                            TaskUtils.getClientId(BookIntroPage.this),
                            review.getReviewId());
                    WebViewActivity.start(BookIntroPage.this, url);
                }
            });
            reviewsLayout.addView(layout);
        }

        // The more-reviews link opens the sorted review list for the current book.
        moreReviewsView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                reportEvent("xiangqing005");
                String url = UrlConfigManager.getInstance().formatUrl(
                        "BOOKREVIEW_SORTTOP_URL", bookId);
                WebViewActivity.start(BookIntroPage.this, url);
            }
        });
        reviewPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the novel tab adapter over bookIntroData.mSources, which parseIntroData has already
     * sorted by quality rank. getItem and getItemId are not used, and getView reads the source
     * directly.
     */
    private void createNovelAdapter() {
        novelAdapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return bookIntroData == null ? 0
                        : bookIntroData.mSources == null ? 0 : bookIntroData.mSources
                        .size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final ChangeSourceDialog.SiteSource source = bookIntroData.mSources
                        .get(position);
                // A null entry in the list gives a null row view.
                if (source == null) {
                    return null;
                }
                NovelViewHolder novelViewHolder;
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(
                            R.layout.listview_item_novel_bookintro, parent,
                            false);
                    novelViewHolder = new NovelViewHolder();
                    novelViewHolder.name = (TextView) convertView
                            .findViewById(R.id.textview_name);
                    novelViewHolder.info = (TextView) convertView
                            .findViewById(R.id.textview_info);
                    novelViewHolder.button = (TextView) convertView
                            .findViewById(R.id.layout_btn);
                    novelViewHolder.speedIcon = (ImageView) convertView
                            .findViewById(R.id.iv_speed);
                    convertView.setTag(novelViewHolder);
                } else {
                    novelViewHolder = (NovelViewHolder) convertView.getTag();
                }
                novelViewHolder.name.setText(source.getSiteName());
                // Sites that PurifyFilter reports as purified get a trailing icon. The else branch
                // clears the icon, because a recycled row may still carry it.
                if (PurifyFilter.getInstance().isPurifiedSite(source.getSite())) {
                    novelViewHolder.name
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    null, null,
                                    getResources().getDrawable(
                                            R.drawable.ic_shuidi_blue), null);
                } else {
                    novelViewHolder.name
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    null, null, null, null);
                }
                novelViewHolder.info.setText(String
                        .format(AppConfig.LOCALE, getString(R.string.intro_page_novel_info),
                                source.getUpdateText(BookIntroPage.this), source
                                        .getLastChapter()));
                novelViewHolder.button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // For a shelved book, switching to another source first asks for
                        // confirmation in a dialog; otherwise WapContentActivity opens directly
                        // with that source id.
                        if (inBookshelf) {
                            DialogHelper.showMessageRes(
                                    BookIntroPage.this,
                                    R.string.intro_page_notice_change_source,
                                    new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            WapContentActivity.start(
                                                    BookIntroPage.this, bookId,
                                                    source.getSourceId(), true);
                                            reportEvent("xiangqing004");
                                        }
                                    });
                        } else {
                            WapContentActivity.start(BookIntroPage.this, bookId,
                                    source.getSourceId(), true);
                            reportEvent("xiangqing004");
                        }
                    }
                });
                // The first source is highlighted as the suggested one only for books not on the
                // shelf. Other rows, including recycled ones, are reset to the plain label and
                // background.
                if (position == 0 && !inBookshelf) {
                    novelViewHolder.button
                            .setText(R.string.intro_page_begin_read_suggest);
                    novelViewHolder.button
                            .setBackgroundResource(R.drawable.clickable_border_orange_btn);
                } else {
                    novelViewHolder.button
                            .setText(R.string.intro_page_begin_read);
                    novelViewHolder.button.setBackgroundResource(R.drawable.clickable);
                }
                novelViewHolder.speedIcon.setVisibility(View.VISIBLE);
                // Nice and bad quality show fast and slow icons, while medium and unknown quality
                // hide the icon entirely.
                switch (source.quality) {
                    case HOST_QUALITY_NICE:
                        novelViewHolder.speedIcon.setImageResource(R.drawable.ic_shandian_fast);
                        break;
                    case HOST_QUALITY_BAD:
                        novelViewHolder.speedIcon.setImageResource(R.drawable.ic_shandian_slow);
                        break;
                    case HOST_QUALITY_MEDIUM:
                    case HOST_QUALITY_UNKOWN:
                        novelViewHolder.speedIcon.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                return convertView;
            }
        };
    }

    /**
     * Builds the e-book tab adapter. Each getView call decides the row's action from the local
     * book group, the file on disk and the DownloadManager state.
     */
    private void createEbookAdapter() {
        ebookAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                if (bookIntroData == null || bookIntroData.mEBooks == null
                        || bookIntroData.mSources == null) {
                    return 0;
                }
                int sourceCount = bookIntroData.mSources.size();
                int eBookCount = bookIntroData.mEBooks.size();
                // When there are fewer than three sources and at least as many e-books as sources,
                // one fewer row than sources is shown. Examples: 2 sources and 5 e-books give 1
                // row; 1 source and 3 e-books give 0; 4 sources and 3 e-books give 3.
                if (sourceCount < 3 && eBookCount >= sourceCount) {
                    return sourceCount - 1;
                }
                return eBookCount;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final EBookInfo eBookInfo = bookIntroData.mEBooks
                        .get(position);
                if (eBookInfo == null) {
                    return null;
                }
                final EbookViewHolder holder;
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(
                            R.layout.listview_item_ebook_bookintro, parent,
                            false);
                    holder = new EbookViewHolder();
                    holder.name = (TextView) convertView
                            .findViewById(R.id.textview_name);
                    holder.info = (TextView) convertView
                            .findViewById(R.id.textview_info);
                    holder.button = (TextView) convertView
                            .findViewById(R.id.textview_btn);
                    holder.progress = (ProgressButton) convertView
                            .findViewById(R.id.pb_btn);
                    convertView.setTag(holder);
                } else {
                    holder = (EbookViewHolder) convertView.getTag();
                }
                SpannableStringBuilder name = new SpannableStringBuilder(
                        eBookInfo.mName);
                // The gray span starts after the title and covers " - " plus the author. A
                // 4-character title with a 6-character author spans indices 4 to 13.
                int start = name.length();
                name.append(" - ");
                name.append(eBookInfo.mAuthor);
                name.setSpan(grayColorSpan, start, name.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                holder.name.setText(name);
                // A size of 0 shows the unknown label; any other size is formatted by
                // TaskUtils.formatFileSize.
                holder.info
                        .setText(String.format(
                                AppConfig.LOCALE,
                                getString(R.string.intro_page_ebook_info),
                                TimeUtils.formatTime(eBookInfo.mUpTime, BookIntroPage.this),
                                eBookInfo.mSize == 0 ? getString(R.string.intro_page_unknown)
                                        : TaskUtils.formatFileSize(eBookInfo.mSize),
                                eBookInfo.mSite));
                File file = new File(downloadDirPath + eBookInfo.getName());
                // A book group that is already imported wins over every download state, so the row
                // offers reading even if the downloaded file is gone.
                if (LocalBookController.getInstance().isGroupExist(eBookInfo.getName())) {
                    showReadButton(holder, eBookInfo);
                } else {
                    boolean exist = file.exists();
                    int progress = getDownloadProgress(eBookInfo);
                    // Decision table: progress 0 or 100 or more with the file present offers
                    // import; 0 without a file offers download; 1 to 99 shows progress; a negative
                    // value (a failed download) offers retry.
                    if (progress == 0 || progress >= 100) {
                        if (exist) {
                            showImportButton(holder, eBookInfo);
                        } else if (progress == 0) {
                            showDownloadButton(holder, eBookInfo);
                        }
                    } else if (progress > 0) {
                        showDownloadingProgress(holder, eBookInfo, progress);
                    } else {
                        showRetryButton(holder, eBookInfo, progress);
                    }
                }
                return convertView;
            }
        };
    }

    /**
     * Resets the row to the green download button; a tap starts a download with progress 0, which
     * selects the primary URL.
     */
    void showDownloadButton(final EbookViewHolder holder,
                            final EBookInfo eBookInfo) {
        holder.progress.setVisibility(View.GONE);
        holder.button.setVisibility(View.VISIBLE);
        holder.button.setText(getString(R.string.intro_page_download_txt_file));
        holder.button.setTextColor(getResources().getColor(R.color.green));
        holder.button.setBackgroundResource(R.drawable.button_green);
        holder.button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload(holder, eBookInfo, 0);
            }
        });
    }

    /**
     * Swaps the button for the progress bar. Tapping the bar asks for confirmation before
     * cancelling.
     */
    void showDownloadingProgress(final EbookViewHolder holder,
                                 final EBookInfo eBookInfo, int progress) {
        holder.button.setVisibility(View.GONE);
        holder.progress.setVisibility(View.VISIBLE);
        holder.progress.setProgress(progress);
        holder.progress.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showErrorViewById(
                        R.string.discover_ebook_download_cancel,
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The cancel only runs if the row's button is still hidden,
                                // meaning the row still shows progress when the confirmation is
                                // accepted.
                                if (holder.button.getVisibility() == View.GONE) {
                                    cancelDownload(eBookInfo);
                                    showDownloadButton(holder, eBookInfo);
                                    reportEvent("discover019");
                                }
                            }
                        });
            }
        });
    }

    /**
     * Offers import for a file that already sits in the download directory; the tap hands off to
     * importEbook.
     */
    void showImportButton(final EbookViewHolder holder,
                          final EBookInfo eBookInfo) {
        holder.progress.setVisibility(View.GONE);
        holder.button.setVisibility(View.VISIBLE);
        holder.button.setText("导入书架");
        holder.button.setTextColor(getResources().getColor(R.color.orange));
        holder.button.setBackgroundResource(R.drawable.button_orange2);
        holder.button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                importEbook(holder, eBookInfo);
                reportEvent("discover020");
            }
        });
    }

    /**
     * Opens the first local book in the group named after the e-book. Nothing happens if the group
     * has no books.
     */
    void showReadButton(final EbookViewHolder holder,
                        final EBookInfo eBookInfo) {
        holder.progress.setVisibility(View.GONE);
        holder.button.setVisibility(View.VISIBLE);
        holder.button.setText("阅读");
        holder.button.setTextColor(getResources().getColor(R.color.orange));
        holder.button.setBackgroundResource(R.drawable.button_orange2);
        holder.button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                List<LocalBook> books = LocalBookController.getInstance().getBooksByGroup(
                        eBookInfo.getName());
                if (books != null && books.size() > 0) {
                    LocalBookReaderActivity.launch(BookIntroPage.this, books
                            .get(0).getBid());
                    reportEvent("discover021");
                }
            }
        });
    }

    /**
     * Retries with the progress value that led to this state, and startDownload uses that value to
     * pick the download URL.
     */
    void showRetryButton(final EbookViewHolder holder,
                         final EBookInfo eBookInfo, final int progress) {
        holder.progress.setVisibility(View.GONE);
        holder.button.setVisibility(View.VISIBLE);
        holder.button.setText("重新下载");
        holder.button.setTextColor(getResources().getColor(R.color.green));
        holder.button.setBackgroundResource(R.drawable.button_green);
        holder.button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startDownload(holder, eBookInfo, progress);
                reportEvent("discover022");
            }
        });
    }


    /**
     * Queues a hidden DownloadManager request for the e-book into downloadDirPath. The request is
     * refused when the directory is unusable, the name resolves outside it, the file already
     * exists, or the system download component is disabled.
     */
    private void startDownload(final EbookViewHolder holder,
                               final EBookInfo eBookInfo, int progress) {
        File dir = new File(downloadDirPath);
        // mkdir creates only the last directory level; a failure is only logged, and the
        // isDirectory check below then stops the download.
        if (!dir.exists() && !dir.mkdir()) {
            LogUtils.Logger.log(TAG,
                    "create download directory failed, path:" + dir.getPath());
        }
        if (!dir.isDirectory()) {
            showToastById(R.string.err_download_unkown);
        } else if (!isInDownloadDir(eBookInfo.getName())) {
            showToastById(R.string.err_download_unkown);
        } else if (new File(downloadDirPath + eBookInfo.getName()).exists()) {
            showToastById(R.string.discover_ebook_exist);
        } else {
            // When the system download component is disabled, the user is sent to enable it and no
            // request is queued.
            if (!DownloadManagerWrapper.isDownloadManagerEnable(BookIntroPage.this)) {
                showToastById(R.string.more_setting_plugin_downloadmanager_enable);
                DownloadManagerWrapper.openDownloadManagerComponent(BookIntroPage.this);
                return;
            }
            DownloadManager.Request request = null;
            // Progress 1 selects mDownUrl2 and progress 2 selects mDownUrl3 when those URLs are
            // set. Every other value, such as 0 from the download button or -1 from a failed row,
            // uses mDownUrl1.
            if (progress == 1 && !StringUtils.isEmpty(eBookInfo.mDownUrl2)) {
                request = new DownloadManager.Request(Uri.parse(eBookInfo.mDownUrl2));
            } else if (progress == 2 && !StringUtils.isEmpty(eBookInfo.mDownUrl3)) {
                request = new DownloadManager.Request(Uri.parse(eBookInfo.mDownUrl3));
            }
            if (request == null) {
                request = new DownloadManager.Request(Uri.parse(eBookInfo.mDownUrl1));
            }
            try {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                request.setAllowedOverRoaming(false);
                // The file is downloadDirPath + name. cancelDownload and getDownloadProgress find
                // the download by exact string match of COLUMN_LOCAL_FILENAME against it.
                request.setDestinationUri(Uri.fromFile(new File(downloadDirPath + eBookInfo.getName())));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                request.setVisibleInDownloadsUi(false);
                request.setTitle(eBookInfo.getName());
                // 添加referer
                request.addRequestHeader("referer", eBookInfo.mIntroUrl);
                downloadManager.enqueue(request);
            } catch (Exception e) {
                LogUtils.Logger.logError("download manager", e);
                showToastById(R.string.err_download_unkown);
                return;
            }
            // The timestamp and the cleared cancel flag let getDownloadProgress report 1 until
            // DownloadManager writes a row newer than this request.
            eBookInfo.mLastDownloadingTs = TimeUtils.nowSeconds();
            eBookInfo.mIsCanceled = false;
            showDownloadingProgress(holder, eBookInfo, 0);
        }
    }

    /**
     * Resolves the name against the canonical download directory and accepts it only if the result
     * lies strictly below it. For example, "a/../b.txt" passes, while "../b.txt" and a null name
     * do not.
     */
    private boolean isInDownloadDir(String name) {
        if (name == null) {
            return false;
        }
        try {
            File dir = new File(downloadDirPath).getCanonicalFile();
            File file = new File(dir, name).getCanonicalFile();
            // The separator is appended so that a sibling directory whose name merely starts with
            // the download directory's name is not accepted.
            return file.getPath().startsWith(dir.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Finds the first DownloadManager row whose local filename equals this e-book's path and
     * removes it. It then marks the e-book cancelled, so a later progress check does not compute a
     * percentage.
     */
    private void cancelDownload(EBookInfo eBookInfo) {
        String filePath = downloadDirPath + eBookInfo.getName();
        // An id of 0 means no matching row was found, so nothing is removed, but the e-book is
        // still marked cancelled.
        long id = 0;
        DownloadManager.Query query = new DownloadManager.Query();
        Cursor cursor = downloadManager.query(query);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (filePath.equals(cursor.getString(cursor
                        .getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)))) {
                    id = cursor.getLong(cursor
                            .getColumnIndex(DownloadManager.COLUMN_ID));
                    break;
                }
            } while (cursor.moveToNext());
        }
        if (id != 0) {
            downloadManager.remove(id);
        }
        eBookInfo.mLastDownloadingTs = 0;
        eBookInfo.mIsCanceled = true;
        CloseUtil.closeQuietly(cursor);
    }

    /**
     * Scans every DownloadManager row for this e-book's path and derives a state: 0 for not
     * started, 1 to 99 for in progress, 100 for a finished file on disk, -1 for a failed download.
     */
    private int getDownloadProgress(EBookInfo eBookInfo) {
        // Stays at -100 while no row matches, and is replaced after the loop.
        int downLoadPercent = -100;
        int modTime = 0;
        String path = downloadDirPath + eBookInfo.getName();
        DownloadManager.Query query = new DownloadManager.Query();
        Cursor cursor = downloadManager.query(query);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (path.equals(cursor.getString(cursor
                        .getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)))) {
                    // The last-modified column holds milliseconds; dividing by 1000 gives seconds
                    // so it can be compared with mLastDownloadingTs.
                    int time = (int) (cursor
                            .getLong(cursor
                                    .getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)) / 1000);
                    int status = cursor
                            .getInt(cursor
                                    .getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // Inside a do-while, continue jumps to moveToNext, so an older row is skipped
                    // and the scan goes on.
                    if (time < modTime) { // 只取最后修改时间最新
                        continue;
                    }
                    // A row last modified before the current request started is stale and reports
                    // 1. For example, a request stamped 1000 against a row at 990 gives 1.
                    if (eBookInfo.mLastDownloadingTs > 0
                            && eBookInfo.mLastDownloadingTs > time) {
                        downLoadPercent = 1;
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        downLoadPercent = -1;
                    } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // A successful row whose file was deleted reports 0, so the row offers a
                        // fresh download.
                        if (new File(path).exists()) {
                            downLoadPercent = 100;
                        } else {
                            downLoadPercent = 0;
                        }
                    } else if (!eBookInfo.mIsCanceled) {
                        // Runs only for rows that are neither failed nor successful and for
                        // e-books that are not cancelled; a cancelled one keeps whatever an
                        // earlier matched row set, or the sentinel.
                        long total = cursor
                                .getLong(cursor
                                        .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        // An unknown total (negative) falls back to the e-book's declared size.
                        // For example, 500 bytes of a declared 2000 gives 25.
                        if (total < 0 && eBookInfo.mSize > 0) {
                            total = eBookInfo.mSize;
                        }
                        // A total of 0 reports 1, so the row stays in the progress state without a
                        // division by zero.
                        if (total == 0) {
                            downLoadPercent = 1;
                        } else {
                            downLoadPercent = (int) (cursor
                                    .getLong(cursor
                                            .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                                    * 100 / total);
                            // Small or unusual results are clamped to 1; for example, 5 of 1000
                            // bytes would be 0, which would otherwise read as not started.
                            if (downLoadPercent <= 1) {
                                downLoadPercent = 1;
                            }
                        }
                    }
                    modTime = time;
                }
            } while (cursor.moveToNext());
        }
        CloseUtil.closeQuietly(cursor);
        if (downLoadPercent == -100) { // 未找到下载记录
            // With no matching row, a request stamped earlier still reports 1 (queued), while an
            // e-book never requested or cancelled reports 0.
            downLoadPercent = eBookInfo.mLastDownloadingTs != 0 ? 1 : 0;
        }
        return downLoadPercent;
    }

    /**
     * Imports a downloaded e-book into the local library. A single result is imported and opened
     * directly; when the import task lists several files, the user picks which ones to import.
     */
    private void importEbook(final EbookViewHolder holder, final EBookInfo eBookInfo) {
        if (!isInDownloadDir(eBookInfo.getName())) {
            showToastById(R.string.err_download_unkown);
            return;
        }
        final File ebook = new File(downloadDirPath + eBookInfo.getName());
        showLoadingWithMessage("导入中，请稍后");
        // On success, the first local book in the group named after the e-book opens and the row
        // switches to the read button; on failure, the task's message is shown.
        LocalBookImportTask.ImportLocalBookListener importCallback = new LocalBookImportTask.ImportLocalBookListener() {
            @Override
            public void onImportSuccess() {
                hideLoading();
                List<LocalBook> books = LocalBookController.getInstance()
                        .getBooksByGroup(eBookInfo.getName());
                if (books != null && books.size() > 0) {
                    LocalBookReaderActivity.launch(BookIntroPage.this, books.get(0).getBid());
                    showReadButton(holder, eBookInfo);
                }
            }

            @Override
            public void onImportFail(String message) {
                hideLoading();
                showToastText(message);
            }
        };
        // Called when importEbookLocalBook presents a list of files; the dialog shows their names,
        // and each chosen index maps back into the same files array.
        LocalBookImportTask.ImportLocalBookSelectListener fileListCallback = new LocalBookImportTask.ImportLocalBookSelectListener() {
            @Override
            public void onSelectBooks(final File[] files) {
                // The loading dialog is left alone here when the activity is finishing or
                // destroyed.
                if (isFinishing() || destroyed) {
                    return;
                }
                hideLoading();
                String[] names = new String[files.length];
                for (int i = 0; i < files.length; ++i) {
                    names[i] = files[i].getName();
                }
                ImportDialog dialog = new ImportDialog(BookIntroPage.this);
                dialog.setTitle(EBookInfo
                        .getReadableName(eBookInfo.getName()));
                dialog.setConfirmText(R.string.discover_ebook_import);
                dialog.setItems(names);
                dialog.setOnItemsChosenListener(new ImportDialog.OnItemsChosenListener() {
                    @Override
                    public void onItemsChosen(List<Integer> chosens) {
                        if (chosens == null || chosens.size() == 0) {
                            return;
                        }
                        ArrayList<File> chosenFiles = new ArrayList<File>();
                        for (Integer index : chosens) {
                            chosenFiles.add(files[index]);
                        }
                        LocalBookImportTask importer = new LocalBookImportTask();
                        // This import is synchronous, so the group lookup right after it sees the
                        // newly imported books.
                        importer.syncImportEbookLocalBook(chosenFiles, eBookInfo.getName());
                        List<LocalBook> books = LocalBookController.getInstance()
                                .getBooksByGroup(eBookInfo.getName());
                        if (books != null && books.size() > 0) {
                            LocalBookReaderActivity.launch(BookIntroPage.this, books.get(0).getBid());
                            showReadButton(holder, eBookInfo);
                        }
                    }
                });
                dialog.show();
            }
        };
        LocalBookImportTask importer = new LocalBookImportTask();
        importer.importEbookLocalBook(ebook, importCallback, fileListCallback);
    }

    /**
     * Any change under DOWNLOADS_URI rebuilds the e-book rows, and each rebuilt row re-queries
     * DownloadManager for its progress.
     */
    class DownloadObserver extends ContentObserver {
        public DownloadObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (ebookAdapter != null) {
                ebookAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Completion broadcasts trigger the same refresh as the observer.
     */
    class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ebookAdapter != null) {
                ebookAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Holds the row views for recycling; getView switches between button and progress depending on
     * the download state.
     */
    class EbookViewHolder {
        TextView name;
        TextView info;
        TextView button;
        ProgressButton progress;
    }

    class NovelViewHolder {
        TextView name;
        TextView info;
        TextView button;
        ImageView speedIcon;
    }

    /**
     * Novel tab page. setData may run before or after onCreateView: values are stored in fields
     * and applied to the views only once they exist.
     */
    public static class NovelResultList extends Fragment {
        private ExpandableListView expandableList;
        private TextView toggleLabel;
        private String expandLabel;
        private String collapseLabel;
        private ListAdapter adapter;

        public NovelResultList() {

        }

        /**
         * When the view already exists, the list gets the new adapter and the label resets to the
         * collapsed text.
         */
        public void setData(ListAdapter adapter, String expandLabel, String collapseLabel) {
            this.adapter = adapter;
            this.expandLabel = expandLabel;
            this.collapseLabel = collapseLabel;
            if (expandableList != null) {
                expandableList.setAdapter(adapter);
            }
            if (toggleLabel != null) {
                updateToggleLabel(true);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The inflated root is the expandable list itself, and the toggle label is found
            // inside it.
            expandableList = (ExpandableListView) inflater.inflate(
                    R.layout.fragment_bookintro_novel, container, false);
            toggleLabel = (TextView) expandableList.findViewById(R.id.expand_collapse_view);
            updateToggleLabel(true);
            expandableList.setOnStateChangeListener(new ExpandableListView.OnStateChangeListener() {
                @Override
                public void onStateChanged(boolean isClosed) {
                    updateToggleLabel(isClosed);
                }
            });
            expandableList.setAdapter(adapter);
            return expandableList;
        }

        /**
         * A closed list shows the expand text with the expand icon; an open one shows the collapse
         * text with the collapse icon.
         */
        private void updateToggleLabel(boolean isClosed) {
            if (isClosed) {
                toggleLabel.setText(expandLabel);
                toggleLabel.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.ic_expand), null);
            } else {
                toggleLabel.setText(collapseLabel);
                toggleLabel
                        .setCompoundDrawablesWithIntrinsicBounds(
                                null, null,
                                getResources().getDrawable(R.drawable.ic_collapse), null);
            }
        }
    }

    /**
     * E-book tab page. As with the novel page, the adapter and the more-click listener are stored
     * and applied whenever the views exist.
     */
    public static class EbookResultList extends Fragment {
        private FixedListView resultList;
        private View moreView;
        private ListAdapter adapter;
        private View.OnClickListener moreClickListener;

        public EbookResultList() {

        }

        public void setListAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            if (resultList != null) {
                resultList.setAdapter(adapter);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
            ViewGroup layout = (ViewGroup) inflater.inflate(
                    R.layout.fragment_bookintro_ebook, container, false);
            resultList = (FixedListView) layout.findViewById(R.id.ebook_results);
            resultList.setAdapter(adapter);
            // The more view carries the id more_ebook, which the activity's onClick handles by
            // opening DiscoverActivity.
            moreView = layout.findViewById(R.id.more_ebook);
            moreView.setOnClickListener(moreClickListener);
            return layout;
        }

        /**
         * The listener is stored for a later onCreateView and also applied at once if the view is
         * already inflated.
         */
        public void setMoreClickListener(View.OnClickListener moreClickListener) {
            this.moreClickListener = moreClickListener;
            if (moreView != null) {
                moreView.setOnClickListener(moreClickListener);
            }
        }
    }
}
