/*
 * Shows the community web page inside a tab fragment and keeps one inflated view and its web view
 * for the fragment's whole life. The page loads only on the first onCreateView. Later calls return
 * the same view, so the loaded page survives tab switches, and onDestroy releases the web view.
 */
package com.zalratec.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.utils.config.UrlConfigManager;

/**
 * The community tab: the community site (NEW_COMMUNITY_URL) in a web view.
 */
public class CommunityFragment extends Fragment {
    private View rootView;
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The page is kept across tab switches; a reused view is detached from its old parent.
        if (rootView == null) {
            // attachToRoot is false because the fragment manager attaches the returned view
            // itself.
            rootView = inflater.inflate(R.layout.fragment_community, container, false);
            webView = (WebView) rootView.findViewById(R.id.community_web_view);
            final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.community_progress);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            // The progress bar is visible from page start to page finish; while it is visible, the
            // chrome client below sets its value from 0 to 100.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    progressBar.setVisibility(View.GONE);
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    progressBar.setProgress(newProgress);
                }
            });
            // The address comes from UrlConfigManager by key and is loaded once; switching back to
            // the tab does not reload it.
            webView.loadUrl(UrlConfigManager.getInstance().getUrl("NEW_COMMUNITY_URL"));
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // webView is null only if onCreateView never ran, for example when the fragment was
        // destroyed without ever showing its view.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
