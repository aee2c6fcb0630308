/*
 * Web view with JavaScript and DOM storage enabled. Page start, finish, progress and errors from
 * its WebViewClient and WebChromeClient go to one replaceable WebErrorListener. A JavaScript
 * object named "novel" lets the page's postMessage and close calls reach the same listener on the
 * UI thread. The error flag is cleared at page start and set on a load error, and it decides
 * whether a finish also reports onLoaded.
 */
package com.zalratec.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The web view of the app's own pages (ads, comments, lists): tells a listener of the page's events and messages. */
public class NovelWebView extends WebView {

	/** Page events; override those wanted. */
	public static class WebErrorListener {
		public void onPageStarted(String url, Bitmap favicon) {
		}

		public void onPageFinished() {
		}

		/** The page finished; height is its content height in pixels. */
		public void onPageFinished(int height) {
		}

		/** The page finished without an error. */
		public void onLoaded() {
		}

		public void onProgressChanged(int progress) {
		}

		public void onReceivedError(int errorCode, String description, String failingUrl) {
		}

		/** A message the page sent through window.novel.postMessage(). */
		public void onJsMessage(String message) {
		}

		/** The page asked through window.novel.close() to be closed. */
		public void onClose() {
		}
	}

	/**
	 * The default has empty methods, so the callbacks below call the listener without null checks.
	 */
	private WebErrorListener listener = new WebErrorListener();
	private boolean error = false;

	public static NovelWebView create(Context context) {
		return new NovelWebView(context);
	}

	public NovelWebView(Context context) {
		this(context, null);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	public NovelWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Cleared at every page start, so an error on an earlier page does not hold back
				// onLoaded of this one.
				error = false;
				listener.onPageStarted(url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				listener.onPageFinished();
				// Content height is in CSS pixels; times density gives device pixels, for example
				// 800 at density 2 gives 1600.
				listener.onPageFinished((int) (view.getContentHeight() * getResources().getDisplayMetrics().density));
				if (!error) {
					listener.onLoaded();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Set before the failed load's onPageFinished, so that finish skips onLoaded.
				error = true;
				listener.onReceivedError(errorCode, description, failingUrl);
			}
		});
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				listener.onProgressChanged(newProgress);
			}
		});
		// Exposed to the page as window.novel.
		addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void postMessage(final String message) {
				// JavascriptInterface methods run on a WebView background thread, so the call is
				// posted to the UI thread before the listener sees it.
				post(new Runnable() {
					@Override
					public void run() {
						listener.onJsMessage(message);
					}
				});
			}

			@JavascriptInterface
			public void close() {
				post(new Runnable() {
					@Override
					public void run() {
						listener.onClose();
					}
				});
			}
		}, "novel");
	}

	public void setListener(WebErrorListener listener) {
		this.listener = listener;
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void setJSEnable(boolean enable) {
		// Only the setting changes; the novel interface stays added.
		getSettings().setJavaScriptEnabled(enable);
	}
}
