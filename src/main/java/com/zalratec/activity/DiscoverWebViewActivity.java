/*
 * Shows a web page from the "url" extra inside a WebView, with a progress bar, a favorites toggle
 * and a download flow. The WebViewClient tracks the last real page in currentUrl and sets the
 * collected flag on each page start. The chrome client feeds the progress bar and keeps a
 * favorite's stored title current. A WebView download goes from DownloadStartListener through a
 * confirmation dialog to checkAndDownload, which picks a free file name, and then to downloadFile,
 * which queues it with the system DownloadManager. The more menu is built lazily, so collected and
 * showIndicator hold its state until it exists and are applied to it afterwards.
 */
package com.zalratec.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.control.DiscoverFavorManager;
import com.zalratec.control.DownloadManagerWrapper;
import com.zalratec.control.GuideManager;
import com.zalratec.dialog.WarningDialog;
import com.zalratec.util.StringUtils;
import com.zalratec.view.OptionsPopup;
import com.zalratec.view.QihooWebView;
import com.utils.NetworkUtils;
import com.utils.TaskUtils;
import com.utils.io.FileUtils;
import com.utils.log.Log.Logger;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class DiscoverWebViewActivity extends BaseActivity {
    /**
     * Obtained in onCreate from the system download service and used only by downloadFile to
     * enqueue requests.
     */
    private DownloadManager downloadManager;
    /**
     * Last URL of a real page. onPageStarted sets it unless the URL is empty or the bundled error
     * page, so refresh and favorites keep pointing at the page that failed. It is null until the
     * first page starts.
     */
    private String currentUrl;
    /**
     * Whether currentUrl is among the favorites. updateCollectState mirrors it into the first menu
     * item's label, and onReceivedTitle checks it before saving a title.
     */
    private boolean collected;
    @AutoFind(viewId = R.id.webview)
    private QihooWebView webView;
    @AutoFind(viewId = R.id.button_back)
    private View backButton;
    @AutoFind(viewId = R.id.progress_bar)
    private ProgressBar progressBar;
    @AutoFind(viewId = R.id.button_more)
    private View moreButton;
    @AutoFind(viewId = R.id.button_refresh)
    private View refreshButton;

    @AutoFind(viewId = R.id.indicator)
    private View indicator;
    /**
     * Cached result of the last updateIndicator call. showMoreMenu reuses it to mark the download
     * item, so it reflects the state at the last onResume or download attempt.
     */
    private boolean showIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover_webview);

        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps navigation inside this WebView.
                // Empty URLs and about:blank return false and are left to the WebView's default
                // handling.
                boolean res = false;
                if (!StringUtils.isEmpty(url) && !url.equals("about:blank")) {
                    view.loadUrl(url);
                    res = true;
                }

                return res;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // Only connection failures and failed host lookups load the bundled error page.
                // Other error codes leave whatever the WebView shows.
                if (errorCode == WebViewClient.ERROR_CONNECT ||
                        errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                    view.loadUrl("file:///android_asset/404.html");
                }

                // Runs for every error code, not only the two above.
                hideProgress();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The error page is skipped so that currentUrl still names the page that failed,
                // and refresh retries that page.
                if(!StringUtils.isEmpty(url)
                        && !url.equals("file:///android_asset/404.html")) {
                    currentUrl = url;
                }

                // Runs on every page start, including the error page, so the flag and the menu
                // label follow currentUrl.
                if (DiscoverFavorManager.getInstance().isFavored(currentUrl)) {
                    updateCollectState(true);
                } else {
                    updateCollectState(false);
                }

                // 重置进度条
                initLoadingView();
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
            public void onReceivedTitle(WebView view, String title) {
                // A reported title overwrites the stored favorite only when the page is already
                // collected and is not the error page. This keeps the saved title in step with
                // what the page reports.
                if (collected && !"file:///android_asset/404.html".equals(view.getUrl())) {
                    DiscoverFavorManager.getInstance().update(currentUrl, title);
                }
            }
        });
        webView.getSettings().setSupportZoom(true);
        webView.setDownloadListener(new DownloadStartListener());

        // With no "url" extra the WebView stays blank, and currentUrl stays null until some page
        // starts.
        String url = getIntent().getStringExtra("url");
        if (!StringUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu();
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any current load is stopped first. currentUrl is reloaded instead of the
                // WebView's own URL, so the error page is never the page that gets reloaded.
                webView.stopLoading();
                webView.loadUrl(currentUrl);

                reportEvent("discover012");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateIndicator();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the WebView after the activity's own teardown. Nothing may use webView after
        // this point.
        webView.destroy();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and closes the activity only when there is no
        // earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    /**
     * Called from onPageStarted so that each new load shows the bar starting from zero.
     */
    private void initLoadingView() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
    }

    private void hideProgress(){
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Keeps collected and the first menu item's label in agreement. Before the menu exists, only
     * the flag changes, and showMoreMenu applies it when the menu is built.
     */
    private void updateCollectState(boolean collect) {
        if (collect) {
            collected = true;
            if (moreMenu != null) {
                moreMenu.setItemText(0, getString(R.string.discover_collected));
            }
        } else {
            collected = false;
            if (moreMenu != null) {
                moreMenu.setItemText(0, getString(R.string.discover_collect));
            }
        }
    }

    /**
     * Handles downloads the WebView starts. It builds a readable file name and a size text, then
     * asks the user before passing the request to checkAndDownload.
     */
    private class DownloadStartListener implements DownloadListener {
        @Override
        public void onDownloadStart(final String url, String userAgent,
                                    String contentDisposition, final String mimeType, long contentLength) {
            // The Content-Disposition name is preferred; the URL's file name is the fallback when
            // that is empty.
            String name = FileUtils.getFileNameFromDisposition(contentDisposition);
            if (StringUtils.isEmpty(name)) {
                name = FileUtils.getFileNameFromUrl(url);
            }

            try {
                // Percent-encoded names are decoded as UTF-8 when isUtf8 accepts them, otherwise
                // as GBK. A bad escape sequence or an unsupported charset leaves the name
                // undecoded and only prints the stack trace.
                if (StringUtils.isUtf8(name)) {
                    name = URLDecoder.decode(name, "UTF-8");
                } else {
                    name = URLDecoder.decode(name, "GBK");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            name = baseFileName(name);

            // Above 1 MiB the size is shown in MB, and above 1 KiB in KB, both with two decimals;
            // smaller positive sizes are shown in bytes. Zero or negative lengths keep the
            // fallback text. For example, 1572864 gives 1.50MB, 2048 gives 2.00KB and 500 gives
            // 500B.
            String size = "未知";
            if (contentLength > 1024 * 1024) {
                size = String.format("%.2fMB", contentLength / 1024.0f / 1024);
            } else if (contentLength > 1024) {
                size = String.format("%.2fKB", contentLength / 1024.0f);
            } else if (contentLength > 0) {
                size = contentLength + "B";
            }

            String networkType = NetworkUtils.getNetworkType();

            // Effectively final copy of name, which the anonymous click listener needs.
            final String finalName = name;
            WarningDialog dialog = new WarningDialog(DiscoverWebViewActivity.this);
            dialog.setTitle(getString(R.string.alert_title));
            dialog.setMessage(String.format(getString(R.string.discover_download_notify),
                    name, size, networkType));
            dialog.setFinishButton(R.string.confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkAndDownload(Uri.parse(url), finalName, mimeType);
                }
            });
            dialog.setSecondButton(getString(R.string.cancel), null);
            dialog.show();
        }
    }

    /**
     * Returns the text after the last '/' or '\'. When neither appears, lastIndexOf gives -1, so
     * substring(0) returns the whole name. A bare . or .. becomes empty, and null stays null.
     */
    private static String baseFileName(String name) {
        if (name == null) {
            return null;
        }
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String result = name.substring(index + 1);
        if (result.equals(".") || result.equals("..")) {
            return "";
        }
        return result;
    }

    /**
     * 执行下载
     */
    private void downloadFile(Uri uri, String name, String mimeType) {
        // When the system download component is disabled, the user is sent to enable it and
        // nothing is queued. The download must then be started again.
        if (!DownloadManagerWrapper.isDownloadManagerEnable(this)) {
            showToastById(R.string.more_setting_plugin_downloadmanager_enable);
            DownloadManagerWrapper.openDownloadManagerComponent(this);
        } else {
            DownloadManager.Request request;

            try {
                request = new DownloadManager.Request(uri);
                // Allows Wi-Fi and mobile data but not roaming.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                        | DownloadManager.Request.NETWORK_MOBILE);
                request.setAllowedOverRoaming(false);
                request.setMimeType(mimeType);
                // Writes into the same public external directory that checkAndDownload scanned,
                // using the name it chose, so any collision there has already been resolved.
                request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory("/hsreader-download"), name)));

                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                request.setVisibleInDownloadsUi(true);

                request.setTitle(name);

                downloadManager.enqueue(request);
                showToastById(R.string.discover_download_toast);
            } catch (Exception e) {
                Logger.log("download manager", e);
            }

            // Recomputed after each attempt so the download indicator updates without waiting for
            // onResume.
            updateIndicator();
        }
    }

    /**
     * 判断文件是否存在，若存在提示后再进行下载
     */
    private void checkAndDownload(final Uri uri, String name, final String mimeType) {
        // Same directory that downloadFile writes to. The rest of the method runs only if that
        // path is a directory.
        File dir = Environment.getExternalStoragePublicDirectory("/hsreader-download");
        if (!dir.exists()) {
            if (!dir.mkdir()) {
                // 创建失败
            }
        }

        if (dir.isDirectory()) {
            String path = dir.getAbsolutePath();
            String newName = name;
            String fileName = "";
            String suffix = "";
            int i = 0;
            boolean exists = false;

            // Splits the name at the last dot and keeps the dot in the suffix, so report.pdf
            // becomes report and .pdf. A dot at index 0, as in .config, keeps the whole name as
            // the base, and numbering is appended at the end.
            if (FileUtils.hasExtension(name)) {
                int index = name.lastIndexOf(".");
                if (index > 0) {
                    fileName = name.substring(0, index);
                    suffix = name.substring(index);
                } else {
                    fileName = name;
                }
            } else {
                fileName = name;
            }

            // Probes report.pdf, then report(1).pdf, report(2).pdf and so on until a name is free.
            // exists records whether any renaming happened.
            do {
                String file = path + "/" + newName;
                File f = new File(file);
                if (f.exists()) {
                    exists = true;
                    newName = fileName + "(" + (++i) + ")" + suffix;
                    continue;
                } else {
                    break;
                }
            } while (true);

            // A taken name triggers a second confirmation that shows the original name and the new
            // one. A free name downloads straight away.
            if (exists) {
                final String finalName = newName;

                WarningDialog dialog = new WarningDialog(this);
                dialog.setTitle(getString(R.string.alert_title));
                dialog.setMessage(String.format(getString(R.string.discover_download_file_existed),
                        name, newName));
                dialog.setFinishButton(R.string.confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadFile(uri, finalName, mimeType);
                    }
                });
                dialog.setSecondButton(getString(R.string.cancel), null);
                dialog.show();
            } else {
                downloadFile(uri, name, mimeType);
            }
        }
    }

    /**
     * Built on first open and then reused, which is why updateCollectState checks it for null.
     */
    private OptionsPopup moreMenu = null;
    /**
     * The order fixes the positions: 0 is the favorite toggle and 1 is the download entry. These
     * match the switch in showMoreMenu and the indexes passed to setItemText and setItemIndicator.
     */
    private int[] menuItems = new int[]{
            R.string.discover_collect,
            R.string.discover_more_download
    };

    private void showMoreMenu() {
        if (moreMenu == null) {
            moreMenu = new OptionsPopup(this, menuItems);

            Window window = moreMenu.getWindow();
            WindowManager.LayoutParams wl = window.getAttributes();
            // Anchors the popup 150dp wide at the top end edge. Its top sits 4dp above the bottom
            // of the action bar, so the popup slightly overlaps the bar.
            wl.width = TaskUtils.dpToPx(150.0F);
            wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
            wl.gravity = Gravity.END | Gravity.TOP;
            wl.x = TaskUtils.dpToPx(0.0F);
            wl.y = getResources().getDimensionPixelSize(R.dimen.actionbar_height) -
                    TaskUtils.dpToPx(4.0F);
            // 去除背景变暗
            wl.flags = wl.flags & ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

            moreMenu.setOnItemSelectListener(new OptionsPopup.OnItemSelectListener() {
                @Override
                public void onItemSelected(int position) {
                    switch (position) {
                        case 0:
                            // Needs a page URL, so tapping the item does nothing before any page
                            // has started.
                            if (!StringUtils.isEmpty(currentUrl)) {
                                if (collected) {
                                    DiscoverFavorManager.getInstance().remove(currentUrl);
                                    updateCollectState(false);
                                    showToastById(R.string.discover_uncollect_success);
                                    reportEvent("discover014");
                                } else {
                                    // The first collection shows a separate first-time toast once
                                    // and then marks the guide as shown.
                                    if (GuideManager.getInstance().shouldShow(GuideManager.COLLECT_GUIDE)) {
                                        showToastById(R.string.discover_collect_success_first);
                                        GuideManager.getInstance().markShown(GuideManager.COLLECT_GUIDE);
                                    } else {
                                        showToastById(R.string.discover_collect_success);
                                    }
                                    // Stores the WebView's current title. Titles that arrive later
                                    // are synced by onReceivedTitle.
                                    DiscoverFavorManager.getInstance().add(currentUrl, webView.getTitle());
                                    updateCollectState(true);
                                    reportEvent("discover013");
                                }
                            }
                            break;
                        case 1:
                            Intent intent = new Intent(DiscoverWebViewActivity.this, CacheManagerActivity.class);
                            intent.putExtra("select", 1);
                            openActivityIntent(intent);
                            break;
                    }
                }
            });

            // Applies the flag, which may have changed while the menu did not exist.
            updateCollectState(collected);
        }

        moreMenu.show();
        // Set after show() on each opening, using the value cached by the last updateIndicator
        // call.
        moreMenu.setItemIndicator(1, showIndicator);
    }

    private void updateIndicator() {
        if (indicator != null) {
            // The dot shows only while the download guide is still pending and the cache directory
            // has content.
            showIndicator = GuideManager.getInstance().shouldShow(GuideManager.DOWNLOAD_GUIDE)
                    && !CacheEbookManagerFragment.isCacheDirEmpty();
            if (showIndicator) {
                indicator.setVisibility(View.VISIBLE);
            } else {
                indicator.setVisibility(View.GONE);
            }
        }
    }
}
