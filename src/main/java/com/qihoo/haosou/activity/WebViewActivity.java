/*
 * Shows a web page in a WebView under a back bar whose text is the caller's title, and the back
 * image closes the screen.
 */
package com.qihoo.haosou.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;

/** Opens the page of the "url" extra under the "title" extra. */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because every findViewById below looks up views in it.
        setContentView(R.layout.activity_haosou_webview);
        ((TextView) findViewById(R.id.back)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.back_img).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebView webView = (WebView) findViewById(R.id.haosou_webview);
        // Pages that need scripts would not run them without this switch.
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links clicked in the page loading inside this WebView
        // instead of handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        // With no "url" extra nothing is loaded and the WebView stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
