/*
 * Full-screen web page with its own title bar. The url extra loads with JavaScript on, and a
 * progress bar tracks the loading. A non-empty title extra takes precedence over the page's title.
 * Back first walks the page history and leaves the activity only from its first page, and the web
 * view is destroyed together with the activity.
 */
package com.zalratec.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;

/**
 * Shows the web page of the "url" extra under the "title" extra (or the page's own title).
 */
public class ReaderWebActivity extends BaseActivity {
    private WebView webView;
    private TextView titleView;
    private View backButton;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader_web);
        webView = (WebView) findViewById(R.id.reader_web_view);
        titleView = (TextView) findViewById(R.id.reader_web_title);
        backButton = findViewById(R.id.reader_web_back);
        progressBar = (ProgressBar) findViewById(R.id.reader_web_progress);

        // Declared final so that the chrome client can read it. A null or empty extra leaves the
        // title to onReceivedTitle.
        final String title = getIntent().getStringExtra("title");
        titleView.setText(title);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        // The bar shows from page start to page finish; in between, the chrome client sets its
        // value from 0 to 100.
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

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                // This is checked for every page title, so without the extra the title bar follows
                // navigation inside the page.
                if (TextUtils.isEmpty(title)) {
                    titleView.setText(pageTitle);
                }
            }
        });

        // Without a url extra nothing is loaded and the page stays blank.
        String url = getIntent().getStringExtra("url");
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves through the pages visited inside the web view before it leaves the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The web view is destroyed before super.onDestroy and is not used after this.
        webView.destroy();
        super.onDestroy();
    }
}
