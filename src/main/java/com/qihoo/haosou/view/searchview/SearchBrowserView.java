/*
 * Hosts a browser screen: a search result bar, a menu bar, a content frame that shows one tab's
 * web page at a time, and a separate video layer for full-screen playback. Between attach and
 * detach it listens on three event buses, and its onEventMainThread handlers turn bar, menu and
 * page events into commands on the current tab, which the TabManager singleton owns. Sticky
 * SearchRequestEvent and UrlOpenEvent requests wait until a ChannelReadyEvent sticky exists; they
 * are replayed on attach and on ChannelReadyEvent, then removed from the sticky store. URLs are
 * rewritten in loadUrl before a LoadUrlParam goes to TabManager.
 */
package com.qihoo.haosou.view.searchview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.qihoo.haosou.ChannelReadyEvent;
import com.qihoo.haosou.QihooApplication;
import com.qihoo.haosou.ViewBinder;
import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou._public.funccount.UrlCount;
import com.qihoo.haosou.activity.BrowserActivity;
import com.qihoo.haosou.activity.BrowserEvent;
import com.qihoo.haosou.activity.CloseEvent;
import com.qihoo.haosou.bean.MsoConfig;
import com.qihoo.haosou.config.AppConfig;
import com.qihoo.haosou.config.SearchUrlUtil;
import com.qihoo.haosou.db.DBFrontendManager;
import com.qihoo.haosou.db.DBFrontendObserver;
import com.qihoo.haosou.events.AwardShowEvent;
import com.qihoo.haosou.events.BackEvent;
import com.qihoo.haosou.events.ChannelTypeEvent;
import com.qihoo.haosou.events.DoRefreshEvent;
import com.qihoo.haosou.events.DoReloadEvent;
import com.qihoo.haosou.event.EmptyEvent;
import com.qihoo.haosou.events.FavoriteEvent;
import com.qihoo.haosou.event.ForwardEvent;
import com.qihoo.haosou.events.FullScreenEvent;
import com.qihoo.haosou.events.GoBackEvent;
import com.qihoo.haosou.events.GoForwardEvent;
import com.qihoo.haosou.events.MenuHideEvent;
import com.qihoo.haosou.events.MenuToggleEvent;
import com.qihoo.haosou.events.PageShareEvent;
import com.qihoo.haosou.event.PageStartedEvent;
import com.qihoo.haosou.events.RealWebviewEvent;
import com.qihoo.haosou.event.RefreshEvent;
import com.qihoo.haosou.events.ReloadEvent;
import com.qihoo.haosou.events.SearchBarVisibilityEvent;
import com.qihoo.haosou.events.SearchHistoryEvent;
import com.qihoo.haosou.event.SearchRequestEvent;
import com.qihoo.haosou.events.ShareEvent;
import com.qihoo.haosou.events.ToggleMenuEvent;
import com.qihoo.haosou.event.UrlOpenEvent;
import com.qihoo.haosou.events.WebMenuEvent;
import com.qihoo.haosou.fragment.BrowserFragment;
import com.qihoo.haosou.fragment.FragmentEvent;
import com.qihoo.haosou.fragment.FragmentVisibilityEvent;
import com.qihoo.haosou.msearchpublic.util.HashUtil;
import com.qihoo.haosou.msearchpublic.util.Logger;
import com.qihoo.haosou.msearchpublic.util.StatUtil;
import com.qihoo.haosou.msearchpublic.util.TraceUtil;
import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.haosou.utils.HintTextUtil;
import com.qihoo.haosou.utils.TokenUtil;
import com.qihoo.haosou.view.GetTouchEventFrameLayout;
import com.qihoo.haosou.view.navgation.MenuBar;
import com.qihoo.haosou.view.navgation.WebMenuPopupLayout;
import com.qihoo.haosou.view.webview.BrowserWebView;
import com.qihoo.haosou.view.webview.ChannelJsProxy;
import com.qihoo.haosou.view.webview.InjectJsType;
import com.qihoo.haosou.view.webview.VideoEnabledWebChromeClient;
import com.qihoo.haosou.view.webview.WebviewHelper;

import java.util.regex.Pattern;

public class SearchBrowserView extends RelativeLayout {

    static long lastClickTime = 0L;

    private ViewStub webMenuPopupStub;
    WebMenuPopupLayout menuPopupLayout;
    private ViewStub awardStub;
    private Pattern urlPattern = Pattern.compile("\\S+(haosou|so)\\.com\\S*");
    /**
     * Decides whether the next PageStartedEvent counts a search. MenuHideEvent clears it to skip
     * one count, and every page start sets it back to true.
     */
    private boolean shouldSearch = true;

    View awardView;

    BrowserSearchViewResult searchResultBar;
    MenuBar menuBar;

    GetTouchEventFrameLayout videoLayout;
    private View nonVideoLayout;
    private GetTouchEventFrameLayout contentLayout;
    private DBFrontendObserver dbObserver;
    /**
     * Requested together with dbObserver on the first favorite and passed to every addFavorite
     * call until CloseEvent drops the observer.
     */
    int favoriteToken;

    private LifecycleHelper lifecycleHelper;
    /**
     * Restored when full screen ends, if it has been set.
     */
    WebviewHelper webviewHelper = null;

    public SearchBrowserView(Context context) {
        super(context);
        initView(context);
    }

    public SearchBrowserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SearchBrowserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        QEventBus.getEventBus().registerSticky(this);
        QEventBus.getEventBus(BrowserActivity.class.getName()).register(this);
        QEventBus.getEventBus(BrowserFragment.class.getName()).register(this);
        // Replays the four sticky events by hand. Each handler returns early on null, so a missing
        // event does nothing, and the search and URL handlers also wait for ChannelReadyEvent.
        onEventMainThread(QEventBus.getEventBus().getStickyEvent(SearchRequestEvent.class));
        onEventMainThread(QEventBus.getEventBus().getStickyEvent(UrlOpenEvent.class));
        onEventMainThread(QEventBus.getEventBus().getStickyEvent(AwardShowEvent.class));
        onEventMainThread(QEventBus.getEventBus().getStickyEvent(SearchHistoryEvent.class));
        // lifecycleHelper is created in initView, which every constructor calls, so it is set
        // before attach.
        lifecycleHelper.onAttach();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Mirrors the three registrations in onAttachedToWindow so a detached view gets no further
        // events.
        QEventBus.getEventBus().unregister(this);
        QEventBus.getEventBus(BrowserActivity.class.getName()).unregister(this);
        QEventBus.getEventBus(BrowserFragment.class.getName()).unregister(this);
        lifecycleHelper.onDetach();
        super.onDetachedFromWindow();
    }

    /**
     * Tears down the page area: it removes the shown page, clears every tab, hides and releases
     * the helper, and drops the favorite observer so the next FavoriteEvent requests a new token.
     */
    public void onEventMainThread(CloseEvent message) {
        contentLayout.removeAllViews();
        TabManager.getInstance().clear();
        lifecycleHelper.hide();
        lifecycleHelper.release();
        if (dbObserver != null) {
            DBFrontendManager.getInstance().removeObserver(dbObserver);
            dbObserver = null;
        }
    }

    /**
     * Inflates the layout into this view and caches its children. The menu popup and award stubs
     * are kept uninflated until first use.
     */
    private void initView(Context context) {
        setBackgroundColor(Color.parseColor("#000000"));
        inflate(context, R.layout.search_browser_view, this);

        videoLayout = (GetTouchEventFrameLayout) findViewById(R.id.videoLayout);

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        nonVideoLayout = findViewById(R.id.nonVideoLayout);
        contentLayout = (GetTouchEventFrameLayout) findViewById(R.id.content_layout);
        menuBar = (MenuBar) findViewById(R.id.menu_bar);
        searchResultBar = (BrowserSearchViewResult) findViewById(R.id.search_result_bar);

        webMenuPopupStub = (ViewStub) findViewById(R.id.stub_web_menu_popup);
        awardStub = (ViewStub) findViewById(R.id.stub_award);

        searchResultBar.getTitleView().setOnClickListener(new TitleClickListener(this));
        setFadingEdgeLength(0);
        requestFocus();
        lifecycleHelper = new LifecycleHelper();
        ViewBinder.getInstance().bind(searchResultBar.getTitleView());
    }

    public String getQuery() {
        return searchResultBar.getText();
    }

    /**
     * A null query is ignored, so the bar keeps its text; an empty string clears it, which is how
     * clearQuery works.
     */
    public void setQuery(String query) {
        if (query != null) {
            searchResultBar.setText(query);
        }
    }

    /**
     * Builds the search URL from query, page type and src, then goes through loadUrl so the same
     * hint, parameter and video handling applies.
     */
    public void loadSearch(String query, String src, PageType pageType,
                           OpenMode openMode, SearchCallback callback) {
        String url = SearchUrlUtil.buildSearchUrl(query, pageType, src);
        LoadUrlParam loadUrlParam = new LoadUrlParam(url,
                pageType, openMode, callback);
        loadUrl(loadUrlParam);
    }

    public void loadUrl(LoadUrlParam param) {
        if (param == null) {
            Logger.error("searchBrowserView -> loadUrl", "err: urlParam is null");
            return;
        }

        String url = param.url;
        // A null type or PageType.Others gives an empty hint; any other type shows that type's
        // hint text.
        if (param.pageType != null && param.pageType != PageType.Others) {
            searchResultBar.setHint(HintTextUtil.getHint(param.pageType.getName()));
        } else {
            searchResultBar.setHint("");
        }
        boolean isLoadSearch = false;
        if (!TextUtils.isEmpty(url) && urlPattern.matcher(url).matches()) {
            if (!url.contains("&userid=")) {
                isLoadSearch = true;
            }
        }
        if (isLoadSearch) {
            MsoConfig msoc = QihooApplication.getInstance().getMsoConfig();
            if (msoc != null) {
                MsoConfig.InjectJs ijs = msoc.getIndectjs();
                if (ijs != null) {
                    if (ijs.UrlIsInWhiteList(url)) {
                        if (url.contains("?")) {
                            url = url + UrlCount.getUserInfoParam(QihooApplication.getInstance());
                        } else {
                            url = url + "?" + UrlCount.getUserInfoParam(QihooApplication.getInstance());
                        }

                    }
                }
            }
        }
        // While a video is shown full screen, the current tab's chrome client leaves full screen
        // before the new page loads.
        if (videoLayout.getVisibility() == View.VISIBLE) {
            if (TabManager.getInstance().getCurrentInstance() != null) {
                VideoEnabledWebChromeClient videoEnabledWebChromeClient = TabManager.getInstance().getCurrentInstance()
                        .getVideoEnabledWebChromeClient();
                if (videoEnabledWebChromeClient != null && videoEnabledWebChromeClient.isVideoFullscreen()) {
                    videoEnabledWebChromeClient.onHideCustomView();
                }
            }

        }

        // For this one fixed page, the uid and a token are appended. TokenUtil encodes "1" + uid +
        // "=" + "search_app". Both branches write the final url back into param.url, so TabManager
        // receives the rewritten URL.
        if (url.contains("http://m.leidian.com/resource/html/novel_app/index.html")) {
            String tk = TokenUtil.encode("1" + HashUtil.getUid(QihooApplication.getInstance()) + "=" + "search_app");
            url = url + "?uid=" + HashUtil.getUid(QihooApplication.getInstance()) + "&tk=" + tk;
            Logger.log("小说书架功能需要增加userid");
            param.url = url;
        } else {
            param.url = url;
        }
        // After the load is handed off, forward navigation is disabled, the menu bar is reset and
        // the bar's refresh view is turned off for the new page.
        TabManager.getInstance().loadUrl(getContext(), param);
        menuBar.setNavNextEnable(false);
        menuBar.reset();
        searchResultBar.setRefrshView(false);
    }

    /**
     * Runs the requests that the two handlers below held back while the channel was not ready;
     * they stayed sticky until now.
     */
    public void onEventMainThread(ChannelReadyEvent event) {
        onEventMainThread(QEventBus.getEventBus().getStickyEvent(SearchRequestEvent.class));
        onEventMainThread(QEventBus.getEventBus().getStickyEvent(UrlOpenEvent.class));
    }

    /**
     * The sticky event is removed only after it is handled, so an early return for a missing
     * channel keeps it for the ChannelReadyEvent replay.
     */
    public void onEventMainThread(UrlOpenEvent event) {
        if (event == null || event.url == null) {
            return;
        }
        // wait until the channel is ready
        if (QEventBus.getEventBus().getStickyEvent(ChannelReadyEvent.class) == null) {
            return;
        }
        // http and https URLs load directly. Any other text is reposted as a plain
        // SearchRequestEvent of type WebPage, which the handler below takes at once because the
        // channel is ready.
        if (URLUtil.isNetworkUrl(event.url)) {
            loadUrl(new LoadUrlParam(event.url, event.openMode, event.callback));
        } else {
            QEventBus
                    .getEventBus()
                    .post(new SearchRequestEvent(event.url, "msearch_czapp_index_input", PageType.WebPage.ordinal(),
                            event.openMode, event.callback));
        }
        QEventBus.getEventBus().removeStickyEvent(UrlOpenEvent.class);
    }

    public void onEventMainThread(SearchRequestEvent event) {
        if (event == null) {
            return;
        }
        // wait until the channel is ready
        if (QEventBus.getEventBus().getStickyEvent(ChannelReadyEvent.class) == null) {
            return;
        }
        if (TextUtils.isEmpty(event.query)) {
            loadSearch(event.query, event.src, PageType.fromIndex(event.pageType),
                    event.openMode, event.callback);
        } else {
            String query = event.query.trim();
            if (SearchUrlUtil.isTestUrl(query)) {
                // test url
                String tmpurl = query.replace("qihoo_test://", "");
                loadUrl(new LoadUrlParam(tmpurl, event.openMode, event.callback));
            } else if (query.contains(" ") || !URLUtil.isNetworkUrl(query)) {
                setQuery(query);
                loadSearch(query, event.src, PageType.fromIndex(event.pageType), event.openMode, event.callback);
            } else {
                loadUrl(new LoadUrlParam(query, PageType.fromIndex(event.pageType), event.openMode, event.callback));
            }
        }
        QEventBus.getEventBus().removeStickyEvent(SearchRequestEvent.class);
    }

    /**
     * Forward, back and refresh share one rule: with the menu popup open the event only closes it.
     * Otherwise the bar is cleared, the helper is hidden and the matching Go or Do event is posted
     * to the handlers below.
     */
    public void onEventMainThread(ForwardEvent message) {
        if (closeMenuPopupIfShown()) {
            return;
        }
        clearQuery();
        lifecycleHelper.hide();
        QEventBus.getEventBus().post(new GoForwardEvent());
    }

    public void onEventMainThread(BackEvent message) {
        if (closeMenuPopupIfShown()) {
            return;
        }
        clearQuery();
        lifecycleHelper.hide();
        QEventBus.getEventBus().post(new GoBackEvent());
    }

    public void onEventMainThread(RefreshEvent message) {
        if (closeMenuPopupIfShown()) {
            return;
        }
        clearQuery();
        lifecycleHelper.hide();
        QEventBus.getEventBus().post(new DoRefreshEvent());
    }

    /**
     * Ignored while the tab is loading. Otherwise it acts as a refresh, with shouldSearch set so
     * the page start that follows is counted.
     */
    public void onEventMainThread(ToggleMenuEvent message) {
        if (closeMenuPopupIfShown()) {
            return;
        }

        if (TabManager.getInstance().isLoading()) {
            return;
        }

        shouldSearch = true;
        onEventMainThread(new RefreshEvent());
    }

    /**
     * Makes the next PageStartedEvent skip its search count; that handler resets the flag
     * afterwards.
     */
    public void onEventMainThread(MenuHideEvent message) {
        shouldSearch = false;
    }

    private void clearQuery() {
        setQuery("");
    }

    /**
     * Only acts when a current tab with a web view exists.
     */
    public void onEventMainThread(ShareEvent message) {
        WebviewInstance ins = TabManager.getInstance().getCurrentInstance();
        if (ins != null) {
            String shareUrl = "";
            String content;
            Bitmap thumbImage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_url_share);
            BrowserWebView webView = ins.getBrowserWebView();
            if (webView != null) {
                String title = webView.getTitle();
                if (TextUtils.isEmpty(title) || !title.matches("\\S*\\.(cn|com)\\S*")) {
                }
                String url = webView.getUrl();
                PageType pageType = PageType.fromUrl(url);
                // Search result pages share a sentence naming the page type and the quoted query,
                // and shareUrl stays empty. Other pages share generic text and set shareUrl to the
                // page URL.
                if (pageType.isSearchType()) {
                    String query = PageType.getQueryFromUrl(url);
                    StringBuffer sb = new StringBuffer();
                    sb.append(QihooApplication.getInstance().getString(R.string.i_discover_nice))
                            .append(pageType.getName()).append('"').append(query).append('"')
                            .append(QihooApplication.getInstance().getString(R.string.url_share_content_common));
                    content = sb.toString();
                } else {
                    content = QihooApplication.getInstance().getString(R.string.publish_a_good_discover) + QihooApplication.getInstance().getString(R.string.url_share_content_common);
                    shareUrl = url;
                }
                // Adds a src parameter to the share URL and counts one Share function use.
                if (shareUrl != null) {
                    StatUtil.addParam(shareUrl, "src", "m_so_share_others");
                    com.qihoo.haosou._public.funccount.UrlCount.functionCount(com.qihoo.haosou._public.funccount.UrlCount.FunctionCount.Share);
                }
            }
        }
    }

    /**
     * Saves the current tab's page as a favorite; nothing happens without a current tab or web
     * view.
     */
    public void onEventMainThread(FavoriteEvent message) {
        WebviewInstance ins = TabManager.getInstance().getCurrentInstance();
        if (ins != null) {
            BrowserWebView webView = ins.getBrowserWebView();
            if (webView != null) {
                String title = webView.getTitle();
                String url = null;
                url = webView.getUrl();
                String originalUrl = webView.getOriginalUrl();
                // The token and observer are created on the first favorite and reused after that.
                // CloseEvent removes the observer again, so the next favorite creates them anew.
                if (dbObserver == null) {
                    favoriteToken = DBFrontendManager.getInstance().requestToken();
                    dbObserver = new FavoriteObserver(this);
                    DBFrontendManager.getInstance().addObserver(dbObserver);
                }
                // Stores the current url, title and original url under the token requested above.
                DBFrontendManager.getInstance().addFavorite(favoriteToken, url, title, originalUrl);
            }
        }
    }

    /**
     * Forward navigation is disabled on every page start, because a new page has no forward
     * history yet.
     */
    public void onEventMainThread(PageStartedEvent message) {
        if (message == null || message.url == null) {
            return;
        }

        menuBar.setNavNextEnable(false);

        // A non-empty query counts one search only while shouldSearch is set; search type 0 and
        // every other type go to different counters.
        String query = PageType.getQueryFromUrl(message.url);
        if (!TextUtils.isEmpty(query)) {
            if (shouldSearch) {
                if (QihooApplication.getInstance().getSearchType() == 0) {
                    com.qihoo.haosou._public.funccount.UrlCount.functionCount(com.qihoo.haosou._public.funccount.UrlCount.FunctionCount.MainSearch);
                } else {
                    com.qihoo.haosou._public.funccount.UrlCount.functionCount(com.qihoo.haosou._public.funccount.UrlCount.FunctionCount.Haosou_Search);
                }
            }
        }

        shouldSearch = true;

        // The bar shows the page's query. If getQueryFromUrl gives null, setQuery leaves the bar
        // unchanged.
        setQuery(query);
    }

    public void onEventMainThread(EmptyEvent message) {
        if (message == null) {
            return;
        }

        if (message.value == null) {
        }
    }

    /**
     * Sets the JS proxy's search type from the page URL, then re-injects the channel type unless
     * the URL is excluded.
     */
    public void onEventMainThread(ChannelTypeEvent event) {
        if (event == null || event.webView == null) {
            return;
        }

        ChannelJsProxy.setSearchType(PageType.fromUrl(event.url));

        if (!SearchUrlUtil.isExcludedUrl(event.url)) {
            InjectJsType.reInjectChannelType(event.webView);
        }
    }

    /**
     * getContext() must be an Activity and message.view a FrameLayout, or the casts below throw.
     */
    public void onEventMainThread(FullScreenEvent message) {
        if (message == null || message.view == null) {
            return;
        }
        Activity activity = (Activity) getContext();
        // Entering full screen hides the normal layout (INVISIBLE keeps its layout) and puts the
        // video view at index 0 of videoLayout. It then forces landscape, sets the fullscreen and
        // keep-screen-on flags, and dims the system bars on API 14 and up, where that flag exists.
        // The posted runnable runs after the current message finishes.
        if (message.fullScreen) {
            nonVideoLayout.setVisibility(View.INVISIBLE);
            videoLayout.addView(message.view, 0);
            FrameLayout frameLayout = (FrameLayout) message.view;
            frameLayout.getFocusedChild();

            videoLayout.setVisibility(View.VISIBLE);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            activity.getWindow().setAttributes(attrs);
            if (Build.VERSION.SDK_INT >= 14) {
                activity.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
            new Handler().post(new PostFullScreenRunnable(this));
        } else {
            // Leaving full screen reverses those steps. It restores the helper, removes the video
            // view and clears the event's reference to it, then returns to portrait and clears
            // both window flags.
            if (webviewHelper != null) {
                webviewHelper.restore();
            }

            videoLayout.setVisibility(View.INVISIBLE);
            videoLayout.removeView(message.view);
            message.view = null;

            nonVideoLayout.setVisibility(View.VISIBLE);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            activity.getWindow().setAttributes(attrs);
            if (Build.VERSION.SDK_INT >= 14) {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bars give their space to the page.
     */
    public void onEventMainThread(SearchBarVisibilityEvent message) {
        if (message == null) {
            return;
        }
        if (message.visible) {
            searchResultBar.setVisibility(View.VISIBLE);
            menuBar.setVisibility(View.VISIBLE);
        } else {
            searchResultBar.setVisibility(View.GONE);
            menuBar.setVisibility(View.GONE);
        }

    }

    /**
     * With the popup open, the event only closes it; otherwise TabManager handles the web menu.
     */
    public void onEventMainThread(WebMenuEvent message) {
        if (closeMenuPopupIfShown()) {
            return;
        }

        TabManager.getInstance().handleWebMenu();
    }

    public void onEventMainThread(MenuToggleEvent message) {
        toggleMenuPopup();
    }

    /**
     * ViewStub.inflate works only once, so the first call inflates and caches the popup and later
     * calls toggle its visibility.
     */
    public void toggleMenuPopup() {
        if (menuPopupLayout == null) {
            menuPopupLayout = (WebMenuPopupLayout) webMenuPopupStub.inflate();
            menuPopupLayout.attach(menuPopupLayout);
            menuPopupLayout.show();
        } else {
            if (menuPopupLayout.getVisibility() == View.VISIBLE) {
                menuPopupLayout.hide();
            } else {
                menuPopupLayout.show();
            }
        }
    }

    public void onEventMainThread(ReloadEvent message) {
        if (closeMenuPopupIfShown()) {
            return;
        }
        QEventBus.getEventBus().post(new DoReloadEvent());
    }

    // The bar's and the menu's requests are carried out on the current tab's page.
    public void onEventMainThread(DoRefreshEvent message) {
        WebviewInstance ins = TabManager.getInstance().getCurrentInstance();
        if (ins != null) {
            ins.getBrowserWebView().Refresh();
        }
    }

    /**
     * A reload is carried out as a refresh of the current page.
     */
    public void onEventMainThread(DoReloadEvent message) {
        onEventMainThread(new DoRefreshEvent());
    }

    public void onEventMainThread(GoBackEvent message) {
        WebviewInstance ins = TabManager.getInstance().getCurrentInstance();
        if (ins != null) {
            ins.getBrowserWebView().goBack();
        }
    }

    /**
     * Goes forward on the tab's real web view, while GoBackEvent goes back on its BrowserWebView.
     */
    public void onEventMainThread(GoForwardEvent message) {
        WebviewInstance ins = TabManager.getInstance().getCurrentInstance();
        if (ins != null) {
            ins.getRealWebview().goForward();
        }
    }

    public void onEventMainThread(BrowserEvent message) {

    }

    /**
     * Marks the chosen history tab as visited now, shows its query, swaps it into the content
     * frame and re-enables search counting. The sticky event is removed last.
     */
    public void onEventMainThread(SearchHistoryEvent event) {
        if (event == null || event.instance == null) {
            return;
        }
        event.instance.setLastVisitTime(System.currentTimeMillis());
        setQuery(event.instance.getQuery());
        switchWebInstance(event.instance);
        shouldSearch = true;
        QEventBus.getEventBus().removeStickyEvent(SearchHistoryEvent.class);
    }

    /**
     * contentLayout holds at most one child, which the assert checks. An empty frame gets the
     * instance added; a frame holding another view has it replaced; a frame already holding this
     * instance stays as it is, and the bar text is not updated.
     */
    private void switchWebInstance(WebviewInstance instance) {
        TraceUtil t = TraceUtil.getInstance();
        try {
            if (contentLayout == null) {
                return;
            }
            View oldView;
            TraceUtil.getInstance();
            int childCount = contentLayout.getChildCount();
            Logger.assertTrue(childCount <= 1);
            if (childCount == 0) {
                Logger.debug("FunctionTracer", "switchWebInstance, childCount==0, addView");
                // A View can have only one parent, so the instance is removed from any earlier
                // parent first; addView would throw otherwise.
                ViewParent parent = instance.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(instance);
                }
                setQuery(instance.getQuery());
                contentLayout.addView(instance);
            } else {
                oldView = contentLayout.getChildAt(0);
                if (oldView != instance) {
                    Logger.debug("FunctionTracer", "switchWebInstance, childCount!=0, removeOldView, addView");
                    contentLayout.removeView(oldView);
                    ViewParent parent = instance.getParent();
                    if (parent != null && parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(instance);
                    }
                    setQuery(instance.getQuery());
                    contentLayout.addView(instance);
                }
            }
        } finally {
            // The trace ends in finally, so it also closes on the early return for a null
            // contentLayout.
            t.end();
        }
    }

    public void onEventMainThread(FragmentVisibilityEvent event) {
        if (event == null) {
            return;
        }
        // Only hiding the fragment affects the award; showing it does not bring the award back.
        if (event.hidden) {
            if (awardView != null) {
                awardView.setVisibility(GONE);
            }
        }
    }

    /**
     * Passes the share content to the current tab and then posts its real web view in a
     * RealWebviewEvent.
     */
    public void onEventMainThread(PageShareEvent event) {
        if (event == null) {
            return;
        }
        WebviewInstance ins = TabManager.getInstance().getCurrentInstance();
        if (ins != null) {
            ins.onPageShare(event.content);
            QEventBus.getEventBus().post(new RealWebviewEvent(ins.getRealWebview()));
        }
    }

    public void onEventMainThread(FragmentEvent event) {
    }

    /**
     * Themes the bar, then the menu bar, then the popup. A popup that is not inflated yet is
     * skipped, so it gets no theme from this call.
     */
    public void applyTheme(int theme, android.content.res.TypedArray t) {
        applyResultbar(theme, t);
        applyMenubar(theme, t);
        applyMenuPopupLayout(theme, t);
    }

    /**
     * Returns true only when the popup is visible and not animating, and it hides the popup in
     * that case. During an animation it returns false, so callers go on with their own action.
     */
    private boolean closeMenuPopupIfShown() {
        boolean isShown;
        if (menuPopupLayout != null && menuPopupLayout.getVisibility() == View.VISIBLE
                && !menuPopupLayout.getIsAnimtion()) {
            menuPopupLayout.hide();
            isShown = true;
        } else {
            isShown = false;
        }
        return isShown;
    }

    private void applyResultbar(int theme, TypedArray attributes) {
        if (searchResultBar != null) {
            searchResultBar.applyTheme(theme, attributes);
        }
    }

    private void applyMenubar(int theme, TypedArray attributes) {
        if (menuBar != null) {
            menuBar.applyTheme(theme, attributes);
        }
    }

    private void applyMenuPopupLayout(int theme, TypedArray attributes) {
        if (menuPopupLayout != null) {
            menuPopupLayout.applyTheme(theme, attributes);
        }
    }

    /**
     * Returns the MD5 of uid + decimal time + type, for example md5(uid + "1000x") for time 1000
     * and type "x". It returns an empty string when the uid or the type is empty.
     */
    public String buildToken(long time, String type) {
        String uid = HashUtil.getUid(QihooApplication.getInstance());
        String timeStr = "" + time;
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(type)) return "";

        return HashUtil.md5(uid + timeStr + type);
    }

    public void onEventMainThread(AwardShowEvent event) {
        if (event == null) {
            return;
        }
        // A hide request does nothing and keeps the sticky event. A show request records the award
        // as shown, inflates the stub and wires both listeners on first use, shows the view and
        // removes the sticky event.
        if (event.show) {
            AppConfig.setAwardShown(true);
            if (awardView == null) {
                awardView = awardStub.inflate();
                awardView.findViewById(R.id.img_award_close).setOnClickListener(
                        new AwardCloseListener(this));
                awardView.findViewById(R.id.img_award).setOnClickListener(
                        new AwardClickListener(this));
            }
            awardView.setVisibility(View.VISIBLE);
            QEventBus.getEventBus()
                    .removeStickyEvent(AwardShowEvent.class);
        }
    }

    /**
     * Hiding takes effect at once, while showing is posted to run after 100 ms; a missing menu bar
     * makes this a no-op.
     */
    public void setMenuBarVisible(boolean isVisible) {
        if (menuBar != null) {
            if (!isVisible) {
                menuBar.setVisibility(View.GONE);
            } else {
                new Handler().postDelayed(new NavVisibleRunnable(this, isVisible), 100);
            }
        }
    }
}
