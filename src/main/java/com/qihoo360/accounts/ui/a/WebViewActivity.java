package com.qihoo360.accounts.ui.a;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows an account web page (find or change password, bind phone, licence) given by the "title"
 * and "url" extras; the "Q" and "T" extras, when present, go along as the page's cookies.
 */
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        setTitle(getIntent().getStringExtra("title"));
        String q = getIntent().getStringExtra("Q");
        String t = getIntent().getStringExtra("T");
        if (!TextUtils.isEmpty(q) && !TextUtils.isEmpty(t)) {
            CookieManager cookies = CookieManager.getInstance();
            cookies.setCookie(url, "Q=" + q);
            cookies.setCookie(url, "T=" + t);
        }
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(url);
    }
}
