/*
 * Hosts one BrowserWebView that loads UrlConfig.TAB_HAOSOU_URL and passes its page events on to
 * QEventBus. onCreateView sets up the view. A ProgressWebChromeClient drives the progress bar. A
 * HaosouWebViewClient reports page start and page error through this fragment's WebPageListener
 * methods, which repost them as PageStartedEvent and EmptyEvent. Bus registration in onCreateView
 * is paired with unregistration in onDestroyView, and pause, resume and back presses are passed
 * through to the web view.
 */
package com.qihoo.haosou.fragment;

import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.qihoo.haosou._public.events.ThemeChangeEvent;
import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.config.UrlConfig;
import com.qihoo.haosou.event.EmptyEvent;
import com.qihoo.haosou.event.PageStartedEvent;
import com.qihoo.haosou.event.RefreshEvent;
import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.haosou.skin.theme.attrs.ThemeAttrs;
import com.qihoo.haosou.view.webview.BrowserWebView;
import com.qihoo.haosou.view.webview.PageProgressView;
import com.qihoo.haosou.view.webview.chrome.ProgressWebChromeClient;
import com.qihoo.haosou.view.webview.client.HaosouWebViewClient;
import com.qihoo.haosou.view.webview.client.WebPageListener;

public class TabHaosouFragment extends BaseFragment implements
		WebPageListener {
	private BrowserWebView webView;
	private PageProgressView progressView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		QEventBus.getEventBus().registerSticky(this);
		View newsView = inflater.inflate(R.layout.fragment_tab_haosou, null);
		progressView = (PageProgressView) newsView.findViewById(R.id.progress);
		webView = (BrowserWebView) newsView.findViewById(R.id.tab_around_web);
		webView.setErrorBackListener(new ErrorBackHandler(this));
		webView.setWebChromeClient(new ProgressWebChromeClient(
				webView.getWebview(), progressView));
		HaosouWebViewClient client = new HaosouWebViewClient(webView);
		// The client is configured before it is attached: disabled, mode 1, and with this fragment
		// as page listener, so onPageStarted and onPageError below receive its callbacks.
		client.setEnabled(false);
		client.setMode(1);
		client.setPageListener(this);
		webView.setWebViewClient(client);
		// Loading starts only after both clients are attached, so the first page's progress and
		// start are reported.
		webView.loadUrl(UrlConfig.TAB_HAOSOU_URL);
		webView.setScrollBarShow(false);
		return newsView;
	}

	/**
	 * Bus callback delivered on the main thread; it reloads the current page.
	 */
	public void onEventMainThread(RefreshEvent event) {
		webView.Refresh();
	}

	@Override
	public void onPause() {
		// The null check covers a pause that arrives when onCreateView has not created the web
		// view.
		if (webView != null) {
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
		// Tears down the web view and stops bus delivery before the base class finishes destroying
		// the view.
		webView.destory();
		QEventBus.getEventBus().unregister(this);
		super.onDestroyView();
	}

	@Override
	public boolean handleBackPressed() {
		boolean handled = false;
		if (webView.canGoBack()) {
			webView.goBack();
			handled = true;
		}
		return handled;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		QEventBus.getEventBus().post(new PageStartedEvent(view, url));
	}

	@Override
	public void onPageFinished(WebView view, String url) {
	}

	@Override
	public void onPageError(WebView view, String url) {
		QEventBus.getEventBus().post(new EmptyEvent(view, url));
	}

	public void onEventMainThread(ThemeChangeEvent themeChangeEvent) {
		if (themeChangeEvent != null) {
			Theme currentTheme = getActivity().getTheme();
			TypedArray tta = currentTheme
					.obtainStyledAttributes(ThemeAttrs.nightTheme);
			tta.recycle();
		}
	}
}
