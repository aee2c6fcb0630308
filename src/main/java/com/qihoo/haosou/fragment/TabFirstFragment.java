/*
 * Shows the first tab: a result bar over a web view that loads SearchUrlUtil.firstTabUrl, with a
 * progress view driven by the chrome client. HaosouWebViewClient reports page events back here,
 * and page start and page error are rebroadcast on the event bus. Bus events refresh the page,
 * reload home or restyle the bar. onBackPressed reports whether the web view went back, which
 * TabBaseFragment uses to decide whether to start its exit prompt.
 */
package com.qihoo.haosou.fragment;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou._public.events.ThemeChangeEvent;
import com.qihoo.haosou.event.BackToFirstTabEvent;
import com.qihoo.haosou.event.EmptyEvent;
import com.qihoo.haosou.event.PageStartedEvent;
import com.qihoo.haosou.event.RefreshEvent2;
import com.qihoo.haosou.event.ReloadHomeEvent;
import com.qihoo.haosou.config.SearchUrlUtil;
import com.qihoo.haosou.skin.theme.attrs.ThemeAttrs;
import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.haosou.view.searchview.BrowserSearchViewResult;
import com.qihoo.haosou.view.webview.BrowserWebView;
import com.qihoo.haosou.view.webview.PageProgressView;
import com.qihoo.haosou.view.webview.chrome.ProgressWebChromeClient;
import com.qihoo.haosou.view.webview.client.HaosouWebViewClient;
import com.qihoo.haosou.view.webview.client.WebPageListener;

public class TabFirstFragment extends BaseFragment implements WebPageListener {

    BrowserSearchViewResult resultBar;
    BrowserWebView webView;
    private PageProgressView progressView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Sticky registration, undone in onDestroyView.
        QEventBus.getEventBus().registerSticky(this);

        View view = inflater.inflate(R.layout.fragment_tab_first, null);

        resultBar = (BrowserSearchViewResult) view.findViewById(R.id.search_result_bar);

        progressView = (PageProgressView) view.findViewById(R.id.progress);
        resultBar.getTitleView().setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title posts BackToFirstTabEvent, which TabBaseFragment handles by
                // showing this tab and selecting indicator item 0.
                QEventBus.getEventBus().post(new BackToFirstTabEvent());
            }
        });
        resultBar.setRefreshButton(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh button calls home() on the web view rather than reloading the
                // current page.
                if(webView != null)
                    webView.home();
            }
        });

        webView = (BrowserWebView) view.findViewById(R.id.tab_around_web);
        webView.setErrorBackListener(new BrowserWebView.ErrorBackListener() {
            @Override
            public void versionErrActive() {

            }

            @Override
            public void retryNetError() {
            }

            @Override
            public void backUpActive(String page) {

            }
        });
        // The chrome client feeds load progress into progressView.
        webView.setWebChromeClient(new ProgressWebChromeClient(webView.getWebview(), progressView));
        HaosouWebViewClient haosouWebViewClient = new HaosouWebViewClient(webView);
        haosouWebViewClient.setTabMode(true);
        haosouWebViewClient.setPageType(0);
        // This fragment becomes the page listener, receiving the onPageStarted, onPageFinished and
        // onPageError callbacks below.
        haosouWebViewClient.setPageListener(this);
        webView.setWebViewClient(haosouWebViewClient);
        webView.setScrollBarShow(false);
        webView.loadUrl(SearchUrlUtil.firstTabUrl);
        return view;
    }

    public void onEventMainThread(RefreshEvent2 event) {
        webView.Refresh();
    }

    public void onEventMainThread(ReloadHomeEvent event) {
        // Clears the web view history first, then loads the first-tab URL.
        webView.clearHistory();
        webView.loadUrl(SearchUrlUtil.firstTabUrl);
    }

    @Override
    public void onPause() {
        if (webView != null) {
            // Pauses the web view before the fragment itself pauses; onResume resumes it in the
            // same order.
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Destroys the web view, then stops bus delivery for this fragment.
        webView.destory();
        QEventBus.getEventBus().unregister(this);
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {

        // True only when the web view had history and went back; false lets TabBaseFragment go on
        // to its exit prompt.
        boolean back = false;
        if (webView.canGoBack()) {
            webView.goBack();
            back = true;
        }

        return back;
    }

    public void onEventMainThread(ThemeChangeEvent event) {
        if(event != null) {
            Activity activity = getActivity();
            // Restyles the result bar from the night-theme array, then recycles it.
            TypedArray typedArray = activity.getTheme().obtainStyledAttributes(ThemeAttrs.nightTheme);
            if(resultBar != null)
                resultBar.onThemeChanged(event.theme, typedArray);
            typedArray.recycle();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Each page start is rebroadcast as a PageStartedEvent with the web view and URL.
        QEventBus.getEventBus().post(new PageStartedEvent(view, url));
    }

    @Override
    public void onPageFinished(WebView view, String url) {

    }

    @Override
    public void onPageError(WebView view, String url) {
        // Load errors are rebroadcast as an EmptyEvent carrying the web view and the failing URL.
        QEventBus.getEventBus().post(new EmptyEvent(view, url));
    }
}
