/*
 * Shows a chapter's HTML in an embedded web view, loading the chapter content as the document with
 * the chapter title as its base URL. Navigation is refused and subresource requests are filtered
 * against that base domain and a fixed host set. A night style is injected or removed by script,
 * both from refresh and once per load at 50% progress. Scrolling near the bottom asks the menu
 * listener to hide the menu, and scrolling away shows it again. The whole chapter counts as one
 * page, so the paging methods do nothing, and text size is applied as a web zoom derived from the
 * font level.
 */
package com.zalratec.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.Global;
import com.zalratec.activity.readview.BaseReadViewActivity;
import com.zalratec.setting.ReadSetting;
import com.zalratec.util.PageLayouter;
import com.zalratec.util.ScreenUtils;
import com.utils.TaskUtils;
import com.utils.TimeUtils;
import com.utils.log.Log.Logger;

import java.net.URL;
import java.util.HashSet;

public class WebReadView extends FrameLayout implements PageControl {

    private static final String TAG = WebReadView.class.getSimpleName();

    private QihooWebView webView;

    private PageLayouter.Chapter chapter;

    private MenuRequestListener menuListener;

    /**
     * Static and shared by all instances. Requests whose domain, as returned by
     * TaskUtils.getDomainName, is in this set load unfiltered.
     */
    private static HashSet<String> whitelistHosts = new HashSet<String>();
    static {

        whitelistHosts.add("exampleimg");
        whitelistHosts.add("example");
        whitelistHosts.add("zongheng");
        whitelistHosts.add("17k");
    }

    private ProgressBar progressBar;


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public WebReadView(Context context) {
        // Skips creating the web view in the layout editor's preview, where isInEditMode is true.
        super(context);
        if (!isInEditMode()) {
            initWebView(context);
        }
    }

    private boolean initWebView(Context context) {
        // Detaches and destroys any web view held from before, then builds a new one. The 2 dp
        // progress bar is added after it, so it is drawn over the top edge of the page.
        unregisterBatteryReceiver();
        webView = new QihooWebView(context);
        addView(webView, new FrameLayout.LayoutParams(-1, -1));
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progressbar_url_loading));
        progressBar.setIndeterminateDrawable(context.getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));
        addView(progressBar,  new FrameLayout.LayoutParams(-1, TaskUtils.dpToPx(2, context)));
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true; // 所有页面跳转禁止掉
            }

            @Override
            public void onReceivedError(WebView webview, int i, String s, String s2) {
                super.onReceivedError(webview, i, s, s2);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView webview, String s, Bitmap bitmap) {
                super.onPageStarted(webview, s, bitmap);
                // Starts the bar at 15, which onProgressChanged does not go below. It clears the
                // style-injection flag and opens the request window that shouldInterceptRequest
                // checks.
                progressBar.setProgress(15);
                progressBar.setVisibility(View.VISIBLE);
                loading = false;
                pageStartTime = TimeUtils.now();
                Logger.debug("WapReadview", "page start:" + s);
            }

            @Override
            public void onPageFinished(WebView webview, String s) {
                progressBar.setVisibility(View.GONE);
                // Resets pageStartTime to 0, the value that means no load is running, then
                // reapplies the theme style to the finished page.
                pageStartTime = 0;
                Logger.debug("WapReadview", "page finish:" + s);
                refresh();
            }

            @Override
            public void onLoadResource(WebView webview, String s) {
                super.onLoadResource(webview, s);
                Logger.debug("WapReadview", "on load rs:" + s);
            }

            /**
             * 只允许给出的网站内容
             */
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webview, String s) {
                // A null return lets the request load, and an empty WebResourceResponse blocks it.
                // Requests pass only when all of these hold: the URL is non-empty and not a
                // favicon, no load is running or it began under 1000 ms ago, and either the domain
                // is whitelisted or it matches the chapter's base domain and ends in .js or .css
                // (a query string may follow). A URL that fails to parse is discarded.
                if (!TextUtils.isEmpty(s) && !s.contains("favicon.ico") && (pageStartTime == 0 || (TimeUtils.now() - pageStartTime) < 1000)) {
                    try {
                        String curHost = TaskUtils.getDomainName(new URL(s).getHost());
                        String chapterHost;
                        if (chapter != null && !TextUtils.isEmpty(chapter.title)) {
                            chapterHost = TaskUtils.getDomainName(new URL(chapter.title.toString()).getHost());
                            // 白名单可以忽略这条规则
                            if (whitelistHosts.contains(curHost)) {
                                return null;
                            }
                            if (chapterHost.equals(curHost)) {
                                // 只允许js css 内容，其他请求全部都给堵上
                                if (s.matches("(?i).+\\.(js|css)$") || s.matches("(?i).+\\.(js|css)\\?.*")) {
                                    return null;
                                }
                                Logger.debug("WapReadview", "load rs:" + s);
                                return new WebResourceResponse(null, null, null);
                            }
                        }
                    } catch (Exception e) {
                    }
                    Logger.debug("WapReadview", "discard rs:" + s);
                    return new WebResourceResponse(null, null, null);
                } else {
                    return new WebResourceResponse(null, null, null);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView webview, int i) {
                // Progress at or below 15 leaves the bar at the value onPageStarted set. The
                // loading flag makes the style script run once, when progress first reaches 50. It
                // resets below 50, so a new load can run the script again.
                if (i > 15) {
                    progressBar.setProgress(i);
                }
                super.onProgressChanged(webview, i);
                if (i >= 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
                if (i < 50) {
                    loading = false;
                } else if (!loading) {
                    loading = true;
                    if (ReadSetting.getInstance().isNightTheme()) {
                        // Adds or reuses a style element with id novel_adjust_mode at the top of
                        // body, forcing one text colour and transparent backgrounds. The else
                        // branch removes that element.
                        runScript("javascript: (function () { var css = '* {color: #4C4C4C !important; background: transparent !important }',head = document.getElementsByTagName('body')[0],style = document.getElementById('novel_adjust_mode');if (!style) {style = document.createElement('style');}style.type = 'text/css';style.id = 'novel_adjust_mode';if (style.styleSheet){style.styleSheet.cssText = css;} else {style.appendChild(document.createTextNode(css));}head.insertBefore(style, head.childNodes[0]);}());");
                    } else {
                        runScript("javascript: (function() {style = document.getElementById('novel_adjust_mode');if (style) {style.parentNode.removeChild(style);}}());");
                    }
                }
            }

            // Alerts, confirms and prompts are cancelled and reported as handled, so no dialog appears.
            @Override
            public boolean onJsAlert(WebView webview, String s, String s2, JsResult jsresult) {
                jsresult.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView webview, String s, String s2, JsResult jsresult) {
                jsresult.cancel();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView webview, String s, String s2, String s3, JsPromptResult jspromptresult) {
                jspromptresult.cancel();
                return true;
            }
        });

        webView.setOnScrollChangedListener(new QihooWebView.OnScrollChangedListener() {
            private float lastScrollY = 0;
            private boolean menuHidden = false;

            @Override
            public void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Content height is scaled to screen pixels before comparing. Nothing happens when
                // the content fits within the view plus 20 px. It also does nothing while the
                // scroll keeps moving in the direction of the last toggle, past lastScrollY.
                // Reaching within 20 px of the bottom hides the menu, and leaving that zone shows
                // it again. Each toggle records its scroll position, and menuListener must be set.
                float scale = webView.getScale();
                float height = webView.getContentHeight() * scale;
                float webViewHeight = webView.getHeight();
                float y = webView.getScrollY();
                float bottom = y + webViewHeight;
                if (height <= webView.getHeight() + 20 ||
                        (menuHidden && (y > lastScrollY)) ||
                        (!menuHidden && y < lastScrollY)) {

                } else if (height <= bottom + 20) {
                    if (!menuHidden) {
                        lastScrollY = y;
                        menuHidden = true;
                        menuListener.onMenuRequest(MenuRequestListener.MenuAction.MENU_HIDE);
                    }
                } else  {
                    if (menuHidden) {
                        lastScrollY = y;
                        menuHidden = false;
                        menuListener.onMenuRequest(MenuRequestListener.MenuAction.MENU_SHOW);
                    }
                }
            }
        });
        applyTextZoom();
        return true;
    }

    /**
     * Nonzero only between onPageStarted and onPageFinished, and read by the request filter.
     */
    private long pageStartTime = 0;

    @Override
    public void clearChapter(){

    }

    @Override
    public void setChapter(PageLayouter.Chapter c, int i) {
        if (c != null) {
            this.chapter = c;
            chapterIndex = i;
            Logger.debug(TAG, "go new chapter:" + c.chapterIndex);
            webView.loadDataWithBaseURL(c.title.toString(), c.content.toString(), "text/html", "utf-8", "");
        }
    }

    @Override
    public void goToPage(int page, PageTurnDirection ptd) {
        // do nothing
    }

    @Override
    public boolean nextPage() {
        return false;
    }

    @Override
    public boolean prevPage() {
        return false;
    }

    @Override
    public PageLayouter.Chapter getCurChapter() {
        return chapter;
    }

    @Override
    public int getCurPageIdx() {
        return 0;
    }

    @Override
    public int getTotalPageNum() {
        return 1;
    }

    private int chapterIndex = 0;

    @Override
    public int getTotalChapterNum() {
        return chapterIndex;
    }

    @Override
    public void unregisterBatteryReceiver() {
        if (webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.stopLoading();
            webView.removeAllViews();
            webView.destroy();
        }
    }

    @Override
    public void setOnPageChangedListener(BaseReadViewActivity.PageChangeListener pageChangeListener) {
    }

    @Override
    public void setMenuRequestListener(MenuRequestListener mrl) {
        menuListener = mrl;
    }

    @Override
    public void refresh() {
        if (ReadSetting.getInstance().isNightTheme()) {
            runScript("javascript: (function () { var css = '* {color: #4C4C4C !important; background: transparent !important }',head = document.getElementsByTagName('body')[0],style = document.getElementById('novel_adjust_mode');if (!style) {style = document.createElement('style');}style.type = 'text/css';style.id = 'novel_adjust_mode';if (style.styleSheet){style.styleSheet.cssText = css;} else {style.appendChild(document.createTextNode(css));}head.insertBefore(style, head.childNodes[0]);}());");
            webView.setBackgroundColor(ReadSetting.ColorMode.NIGHT.BgColor);
        } else {
            runScript("javascript: (function() {style = document.getElementById('novel_adjust_mode');if (style) {style.parentNode.removeChild(style);}}());");
            webView.setBackgroundColor(getResources().getColor(R.color.ui_brown));
        }
    }

    boolean loading = false;

    @Override
    public void reloadChapter() {
        if (chapter != null) {
            applyTextZoom();
        }
    }

    @Override
    public void setPageController(PageController pc) {
    }

    /**
     * Level 4 maps to 100%, and each level adds or removes 10%: level 6 gives (6-4)*10+100 = 120,
     * level 1 gives 70. Below API 14, where setTextZoom is unavailable, levels 0-2, 3, 4 and 5 map
     * to fixed TextSize steps, and higher levels map to LARGEST.
     */
    private void applyTextZoom() {
        WebSettings settings = webView.getSettings();
        if (settings != null) {

            int fontSize = ReadSetting.getInstance().getReaderFontSizeLevel();
            int fs = ((fontSize - 4) * 10) + 100;
            if (Build.VERSION.SDK_INT >= 14) {
                settings.setTextZoom(fs);
            } else {
                WebSettings.TextSize zs = WebSettings.TextSize.NORMAL;
                switch (fontSize) {
                    case 0:
                    case 1:
                    case 2:
                        zs = WebSettings.TextSize.SMALLEST;
                        break;
                    case 3:
                        zs = WebSettings.TextSize.SMALLER;
                        break;
                    case 4:
                        zs = WebSettings.TextSize.NORMAL;
                        break;
                    case 5:
                        zs = WebSettings.TextSize.LARGER;
                        break;
                    default:
                        zs = WebSettings.TextSize.LARGEST;
                }
                settings.setTextSize(zs);
            }
        }
    }

    private void runScript(String js) {
        Logger.info(TAG, "load it");
        // evaluateJavascript exists from API 19. If it throws, the script is run as a javascript:
        // URL through loadUrl, which older levels always use.
        if (Global.getApiLevel() >= 19) {
            try {
                webView.evaluateJavascript(js, null);
            } catch (Exception e) {
                webView.loadUrl(js);
            }
        } else {
            webView.loadUrl(js);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.e(TAG, String.format("change size w:%d h:%d to oldw:%d oldh:%d", w, h, oldw, oldh));
        Point ups = ScreenUtils.getUsableSize(getContext());
        int width = ups.x;
        int height = ups.y;
        LayoutParams lp = (LayoutParams)getLayoutParams();
        if (lp == null) {
            lp = new LayoutParams(width, height);
        }

        lp.height = height - TaskUtils.dpToPx(125, getContext());
        lp.width = width;
        setLayoutParams(lp);
        refresh();
    }

    @Override
    public void relayout() {
    }
}
