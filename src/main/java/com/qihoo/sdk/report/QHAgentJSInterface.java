/*
 * Wraps a caller-supplied WebChromeClient in an AgentChromeClient, installs that wrapper on the
 * given WebView, and turns on JavaScript for the WebView.
 */
package com.qihoo.sdk.report;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class QHAgentJSInterface {

	private WebChromeClient webChromeClient;

	public QHAgentJSInterface(Context context, WebView webView) {
		// With no client supplied, a plain WebChromeClient is the one wrapped.
		this(context, webView, new WebChromeClient());
	}

	public QHAgentJSInterface(Context context, WebView webView,
			WebChromeClient webChromeClient) {
		this.webChromeClient = new AgentChromeClient(webChromeClient, context);

		webView.setWebChromeClient(this.webChromeClient);
		webView.getSettings().setJavaScriptEnabled(true);
	}

	/**
	 * Returns the installed wrapper, not the client that was passed in.
	 */
	public WebChromeClient getWebChromeClient() {
		return webChromeClient;
	}
}
