/*
 * Hosts a WebView that either shows book search results for a keyword or opens one book's page,
 * and offers a button to add the book on screen to the bookshelf. The two static launch methods
 * put either the keyword or the url, host and book id into the Intent, and loadInitialPage reads
 * these back to choose search mode or book mode. In search mode the WebViewClient takes a book id
 * from each detail-page URL it sees. In book mode fetchSources asks a remote service for the
 * book's sources. Both paths end in showAddButton, whose click adds the book to the shelf and
 * opens WapContentActivity, while page-started downloads pass through a confirm dialog and a
 * name-clash check before the system DownloadManager gets them.
 */
package com.zalratec.activity.searchall;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.activity.BaseActivity;
import com.zalratec.activity.WapContentActivity;
import com.zalratec.control.BookGetter;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.CachedFetcher;
import com.zalratec.control.DownloadManagerWrapper;
import com.zalratec.control.SearchHistory;
import com.zalratec.dialog.WarningDialog;
import com.zalratec.modal.Book;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.modal.DBReadRecord;
import com.zalratec.util.StringUtils;
import com.zalratec.view.ChangeSourceDialog;
import com.zalratec.view.QihooWebView;
import com.zalratec.widget.FloatingPanel;
import com.utils.TaskUtils;
import com.utils.config.UrlConfigManager;
import com.utils.io.FileUtils;
import com.utils.log.Log.Logger;
import com.utils.NetworkUtils;

import qihoo.cn.host.HostResolver;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchAllWebViewActivity extends BaseActivity {

    @AutoFind(viewId = R.id.webview)
    private QihooWebView webView;
    @AutoFind(viewId = R.id.title)
    private TextView titleView;
    @AutoFind(viewId = R.id.button_back)
    private View backButton;
    private FloatingPanel floatingPanel;
    private DownloadManager downloadManager;
    @AutoFind(viewId = R.id.progress_bar)
    private ProgressBar progressBar;
    private boolean inCustomView;
    /**
     * The last page URL that started loading, never the bundled 404 page, so it keeps pointing at
     * the page that failed.
     */
    private String currentUrl;
    /**
     * Static so launchBook can hand the meta object to the new instance without putting it in the
     * Intent. Only a non-null meta overwrites it, so a value from an earlier launch can remain;
     * the add-button click therefore compares its id with bookId before using it.
     */
    private static Book.BookMeta pendingBookMeta;
    private boolean inBookshelf = false;
    private DBReadRecord readRecord = null;
    private String bookId = null;
    private String sourceUrl;
    private String host = null;
    @AutoFind(viewId = R.id.tv_add)
    private TextView addButton;
    @AutoFind(viewId = R.id.close_btn)
    private ImageView closeButton;
    @AutoFind(viewId = R.id.guide_view)
    private View guideView;
    /**
     * Handle returned by fetchAsync; it is set to null once a non-empty source list arrives.
     */
    private AsyncTask sourceTask;
    private boolean isSearchMode;
    /**
     * Read inside the delayed Runnable posted by showAddButton; hideAddButton clears it so a
     * pending show is dropped.
     */
    private volatile boolean guideVisible;
    private String[] trustedHosts = {"yanbowenhua", "huhu.jzm81", "wzflourish", "72bss", "sinaimg", "alicdn"};

    /**
     * Opens a book page. The id goes into the Intent only when meta is given, and without an id
     * loadInitialPage does not fetch sources.
     */
    public static void launchBook(Activity activity, String url, String host, Book.BookMeta meta) {
        Intent intent = new Intent(activity, SearchAllWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("host", host);
        if (meta != null) {
            intent.putExtra("id", meta.id);
            pendingBookMeta = meta;
        }
        TaskUtils.startActivity(activity, intent);
    }

    /**
     * Opens search mode for the keyword and records the keyword in the shared search history right
     * after the activity is started.
     */
    public static void launchSearch(Activity activity, String keyword) {
        Intent intent = new Intent(activity, SearchAllWebViewActivity.class);
        intent.putExtra("search_key", keyword);
        TaskUtils.startActivity(activity, intent);

        SearchHistory.getAllInstance().addKeyword(keyword);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_all_webview);
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        // The WebView clients must be set before loadInitialPage starts the first load, or its
        // page events would be missed.
        setupWebView();
        loadInitialPage();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guideView.setVisibility(View.GONE);
            }
        });
    }

    private void setupWebView() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Only search mode tracks the current book from the URL; in book mode bookId comes
                // from the Intent and must not be cleared here.
                if (isSearchMode) {
                    // Group 3 captures the digits after bid=. For example
                    // "...?m=mbook&c=index&a=detail&p=2&bid=4821" gives bookId "4821", and any URL
                    // without that pattern clears bookId and hides the button.
                    String regStr = "(.*)m=mbook&c=index&a=detail(.*)&bid=(\\d+)(.*)";
                    Pattern regext = Pattern.compile(regStr);
                    Matcher match = regext.matcher(url);
                    if (match.find()) {
                        try {
                            bookId = match.group(3);
                        } catch (Exception ex) {
                        }
                        if (!TextUtils.isEmpty(bookId)) {
                            inBookshelf = BookshelfController.getInstance().hasRecord(bookId);
                            showAddButton(inBookshelf);
                        }
                    } else {
                        bookId = null;
                        hideAddButton();
                    }
                }
                // Returning false lets the WebView load the URL itself; the method only observes
                // navigation.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only host lookup and connect failures swap in the bundled 404 page; other errors
                // leave the WebView's own error content, but the progress bar is hidden in both
                // cases.
                if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT) {
                    view.loadUrl("file:///android_asset/404.html");
                }
                hideProgress();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Skipping the 404 page keeps currentUrl on the real page that failed.
                if (!StringUtils.isEmpty(url) && !url.equals("file:///android_asset/404.html")) {
                    currentUrl = url;
                }
                showProgress();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideProgress();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                // In book mode the title bar keeps the host set by loadInitialPage instead of the
                // page title.
                if (isSearchMode) {
                    titleView.setText(pageTitle);
                }
            }
        });

        webView.getSettings().setSupportZoom(true);
        webView.setDownloadListener(new DownloadStartHandler());

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                QHStatAgent.onEvent(SearchAllWebViewActivity.this, "surfing001");
            }
        });
    }

    private void loadInitialPage() {
        Intent intent = getIntent();
        // A search keyword wins over a url; both are never used together.
        if (intent.hasExtra("search_key")) {
            String keyword = intent.getStringExtra("search_key");
            try {
                String urlFmt = "http://api.books.example/mbook/index.php?q=%s&src=xiaoshuting&a=search";
                // The keyword is URL-encoded as UTF-8 before it replaces %s, so spaces and
                // non-ASCII text stay one query value. If encoding throws, no page loads but
                // search mode is still set.
                String encKeyword = URLEncoder.encode(keyword, "utf-8");
                String fmtSearchUrl = String.format(urlFmt, encKeyword);
                webView.loadUrl(fmtSearchUrl);
            } catch (Exception e) {

            }
            isSearchMode = true;
            titleView.setText("悦读");
        } else {
            String url = intent.getStringExtra("url");
            if (!StringUtils.isEmpty(url)) {
                webView.loadUrl(url);
                isSearchMode = false;
            }
            // The host is shown as the title and is also resolved by fetchSources to match against
            // the source list.
            host = intent.getStringExtra("host");
            if (!StringUtils.isEmpty(host)) {
                titleView.setText(host);
            }
            bookId = intent.getStringExtra("id");
            // Sources are only looked up when the launcher gave a book id, which launchBook does
            // only with a non-null meta.
            if (!StringUtils.isEmpty(bookId)) {
                fetchSources();
            }
        }
    }

    @Override
    protected void onResume() {
        // The button is only visible when bookId is set, so its shelf state is refreshed after
        // returning, for example from WapContentActivity after an add, and the click listener is
        // rebuilt with the new state.
        if (addButton.getVisibility() == View.VISIBLE) {
            inBookshelf = BookshelfController.getInstance().hasRecord(bookId);
            showAddButton(inBookshelf);
        }

        super.onResume();
    }

    /**
     * A book already on the shelf gets the button at once. Otherwise the button appears only after
     * the remote source list confirms that its first source belongs to the same resolved host as
     * this page.
     */
    private void fetchSources() {
        readRecord = BookshelfController.getInstance().findRecord(bookId);
        inBookshelf = BookshelfController.getInstance().hasRecord(bookId);
        if (inBookshelf) {
            showAddButton(true);
        } else {
            // The config entry named CHANGE_SOURCE_URL is formatted with the book id and the
            // resolved host; the same string is the cache key removed in onError.
            final String url = UrlConfigManager.getInstance().formatEncodedUrl("CHANGE_SOURCE_URL",
                    8, bookId, "", "", "", "", 1, HostResolver.getInstance().resolveHost(host), 1, 0);
            CachedFetcher.ResultCallback resultCallback = new CachedFetcher.ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    // convert returns either null or this list type, so the cast holds for every
                    // result convert produces.
                    final ArrayList<ChangeSourceDialog.SiteSource> list = (ArrayList) result;

                    if (list == null || list.size() == 0) {
                        // An empty or missing list is handled as an error so the cached entry for
                        // this URL is dropped and a later call fetches again.
                        onError(null);
                        return;
                    }

                    sourceTask = null;
                    ChangeSourceDialog.SiteSource siteSource = list.get(0);
                    // Only the first source is checked. When its site differs from this page's
                    // resolved host, sourceUrl stays null and the button stays hidden.
                    if (HostResolver.getInstance().resolveHost(SearchAllWebViewActivity.this.host).equals(siteSource.getSite())) {
                        sourceUrl = siteSource.getSourceId();
                        showAddButton(false);
                    }
                }

                @Override
                public Object convert(String data) {
                    ArrayList<ChangeSourceDialog.SiteSource> siteSources = null;
                    try {
                        JSONObject json = new JSONObject(data);
                        // A missing errno defaults to 1, so a reply without it counts as a failure
                        // and yields null.
                        int errno = json.optInt("errno", 1);
                        if (errno != 0) {
                            return null;
                        }

                        JSONArray array = json.optJSONArray("sources");
                        if (array != null) {
                            int length = array.length();
                            // An empty array yields null, which is treated as an error. Sources
                            // without chapters are dropped, and if all are dropped the empty list
                            // is also an error.
                            if (length > 0) {
                                siteSources = new ArrayList<>(array.length());
                                for (int i = 0; i < length; ++i) {
                                    JSONObject srcObj = array.optJSONObject(i);
                                    if (srcObj != null) {
                                        ChangeSourceDialog.SiteSource siteSource = new ChangeSourceDialog.SiteSource(
                                                srcObj.optString("site_name"),
                                                srcObj.optString("sid"),
                                                srcObj.optString("site"),
                                                srcObj.optString("last_chapter_title"),
                                                srcObj.optInt("chapter_count"),
                                                srcObj.optInt("update_time"));
                                        if (siteSource.hasChapters()) {
                                            siteSources.add(siteSource);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        return null;
                    }
                    return siteSources;
                }

                @Override
                public void onError(String msg) {
                    CachedFetcher.getInstance().remove(url);
                }
            };
            // The result is cached under the URL, with 5 * 60 passed to fetchAsync as its last
            // argument.
            sourceTask = CachedFetcher.getInstance().fetchAsync(url, resultCallback, 5 * 60);
        }
    }

    /**
     * The click listener captures inShelf at call time, so callers call this again whenever the
     * shelf state may have changed.
     */
    private void showAddButton(final boolean inShelf) {
        guideVisible = true;
        // Showing is delayed, 1200 ms in search mode and 500 ms otherwise; the guideVisible check
        // lets a hideAddButton call in between cancel it.
        guideView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (guideVisible) {
                    addButton.setVisibility(View.VISIBLE);
                    guideView.setVisibility(View.VISIBLE);
                }
            }
        }, isSearchMode ? 1200 : 500);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!inShelf) {
                    // Area 1 is passed to addBookToArea; a false result is reported as a full
                    // bookshelf, yet the reader is opened either way.
                    if (BookshelfController.getInstance().addBookToArea(bookId, 1)) {
                        showToastById(R.string.add_bookshelf_succ);
                    } else {
                        showToastById(R.string.err_bookshelf_is_full);
                    }

                    // The pending meta is only stored when it belongs to this book and no meta is
                    // stored yet, so stale meta from another launch and existing data are both
                    // left alone.
                    if (pendingBookMeta != null && TextUtils.equals(pendingBookMeta.id, bookId)
                            && BookGetter.getInstance().getBookMeta(bookId) == null) {
                        DBBookMeta dbBookMeta = DBBookMeta.parseToDB(pendingBookMeta);
                        BookGetter.getInstance().updateBookMeta(bookId, dbBookMeta);
                    }
                    // A new shelf entry opens the reader with the source found by fetchSources; in
                    // search mode sourceUrl is still null here. A book already on the shelf opens
                    // with an empty source.
                    WapContentActivity.start(SearchAllWebViewActivity.this, bookId, sourceUrl, true);
                } else {
                    WapContentActivity.start(SearchAllWebViewActivity.this, bookId, "", false);
                }
                QHStatAgent.onEvent(SearchAllWebViewActivity.this, "surfing002");
            }
        });
    }

    private void hideAddButton() {
        // Clearing the flag first stops a show that showAddButton has already posted.
        guideVisible = false;
        addButton.setVisibility(View.GONE);
        guideView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The WebView is destroyed after super.onDestroy, when the activity no longer uses it.
        webView.destroy();
    }

    @Override
    public void onBackPressed() {
        if (inCustomView) {
            floatingPanel.hide();
        } else if (webView.canGoBack()) {
            webView.goBack();
            // After going back the page shown may not be a book detail page, so in search mode the
            // button is hidden until the next matching URL shows it again.
            if (isSearchMode) {
                hideAddButton();
            }
        } else {
            finish();
            QHStatAgent.onEvent(this, "surfing001");
        }
    }

    private class DownloadStartHandler implements DownloadListener {
        @Override
        public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimeType, long contentLength) {
            // The Content-Disposition name is preferred; the URL's last part is used only when
            // that gives no name.
            String fileName = FileUtils.getFileNameFromDisposition(contentDisposition);
            if (StringUtils.isEmpty(fileName)) {
                fileName = FileUtils.getFileNameFromUrl(url);
            }

            try {
                // The charset is chosen by whether the name is valid UTF-8. On
                // UnsupportedEncodingException or a malformed escape the name keeps its undecoded form.
                if (StringUtils.isUtf8(fileName)) {
                    fileName = URLDecoder.decode(fileName, "UTF-8");
                } else {
                    fileName = URLDecoder.decode(fileName, "GBK");
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Backslashes are turned into slashes and only the last path part is kept, so
            // "books\\vol1\\a.txt" becomes "a.txt".
            if (fileName != null) {
                fileName = new File(fileName.replace('\\', '/')).getName();
            }

            // The size label stays at its default for a zero or negative length. For example 1536
            // bytes gives "1.50KB" and 3145728 gives "3.00MB".
            String strSize = "未知";

            if (contentLength > 1024 * 1024) {
                strSize = String.format("%.2fMB", contentLength / 1024f / 1024f);
            } else if (contentLength > 1024) {
                strSize = String.format("%.2fKB", contentLength / 1024f);
            } else if (contentLength > 0) {
                strSize = contentLength + "B";
            }

            String strNetwork = NetworkUtils.getNetworkType();

            final WarningDialog warningDialog = new WarningDialog(SearchAllWebViewActivity.this);
            warningDialog.setTitle(getString(R.string.alert_title));
            warningDialog.setMessage(String.format(getString(R.string.discover_download_notify), fileName, strSize, strNetwork));
            // A final copy is needed because the click listener captures it, and fileName was
            // reassigned above.
            final String finalFileName = fileName;
            warningDialog.setFinishButton(R.string.confirm, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    promptDownload(Uri.parse(url), finalFileName, mimeType);
                }
            });
            warningDialog.setSecondButton(getString(R.string.cancel), null);
            warningDialog.show();
        }
    }

    /**
     * Folder creation failing is not checked here; when the folder is not a directory afterwards,
     * nothing is downloaded and no message is shown.
     */
    private void promptDownload(Uri uri, String fileName, String mimeType) {
        // Must match the folder startDownload saves into, so that the existence and name checks
        // apply to the real destination.
        File destDir = Environment.getExternalStoragePublicDirectory("/hsreader-download");
        if (!destDir.exists()) {
            if (destDir.mkdir()) {
            }
        }

        final String finalFileName;
        if (destDir.isDirectory()) {
            // A name that resolves outside the folder, such as one holding "../", ends the prompt
            // without any message.
            if (!isDirectChild(destDir, fileName)) {
                return;
            }
            String destDirPath = destDir.getAbsolutePath();
            String destPath;
            String fileNameWithoutExt;
            String ext = "";
            if (FileUtils.hasExtension(fileName)) {
                int dotIndex = fileName.lastIndexOf(".");
                // A leading dot, as in ".config", is not treated as an extension split, so the
                // whole name is the base and ext stays empty.
                if (dotIndex > 0) {
                    fileNameWithoutExt = fileName.substring(0, dotIndex);
                    ext = fileName.substring(dotIndex);
                } else {
                    fileNameWithoutExt = fileName;
                }
            } else {
                fileNameWithoutExt = fileName;
            }

            // find a file name not yet taken in the download folder
            String newFileName = fileName;
            boolean renamed = false;
            int nameIndex = 1;
            // Numbers are appended until a free name is found. For example, if "a.txt" and
            // "a(1).txt" both exist, the second pass tries "a(1).txt" and the third settles on
            // "a(2).txt"; renamed stays true so the user is asked.
            do {
                destPath = destDirPath + "/" + newFileName;
                if (new File(destPath).exists()) {
                    newFileName = fileNameWithoutExt + "(" + nameIndex++ + ")" + ext;
                    renamed = true;
                } else {
                    finalFileName = newFileName;
                    break;
                }
            } while (true);

            // A rename needs consent: the dialog shows the old and new names and only its confirm
            // button starts the download.
            if (renamed) {
                WarningDialog warningDialog = new WarningDialog(this);
                warningDialog.setTitle(getString(R.string.alert_title));
                warningDialog.setMessage(String.format(getString(R.string.discover_download_file_existed),
                        fileName, finalFileName));
                warningDialog.setFinishButton(R.string.confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startDownload(uri, finalFileName, mimeType);
                    }
                });
                warningDialog.setSecondButton(getString(R.string.cancel), null);
                warningDialog.show();
            } else {
                startDownload(uri, fileName, mimeType);
            }
        }
    }

    /**
     * Compares canonical paths, which resolve "..", so the check is true only when name names a
     * file directly inside dir. A null name or an IOException while resolving gives false.
     */
    private static boolean isDirectChild(File dir, String name) {
        if (name == null) {
            return false;
        }
        try {
            File target = new File(dir, name).getCanonicalFile();
            return dir.getCanonicalFile().equals(target.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    private void startDownload(Uri uri, String fileName, String mimeType) {
        // When the system download component is off, the user is told and sent to enable it; the
        // download is not queued and must be started again.
        if (!DownloadManagerWrapper.isDownloadManagerEnable(this)) {
            showToastById(R.string.more_setting_plugin_downloadmanager_enable);
            DownloadManagerWrapper.openDownloadManagerComponent(this);
        } else {
            try {
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // Downloads may use mobile or Wi-Fi but are not allowed over roaming.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                request.setAllowedOverRoaming(false);
                request.setMimeType(mimeType);
                // The destination must be the same folder promptDownload checked, or the
                // name-clash and directory checks would not apply to the real file.
                request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory("/hsreader-download"), fileName)));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                request.setVisibleInDownloadsUi(true);
                request.setTitle(fileName);
                downloadManager.enqueue(request);
                // The toast is shown only when enqueue succeeded.
                showToastById(R.string.discover_download_toast);
            } catch (Exception e) {
                Logger.error("download manager", e);
            }
        }
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        // Progress is reset to 0 so a new page does not start from the previous page's value.
        progressBar.setProgress(0);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }
}
