/*
 * Puts a NovelWebView inside the webview frame and loads the vote page URL from UrlConfigManager,
 * switching to a bundled 404 page when the web view reports an error.
 */
package com.zalratec.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.web.NovelWebView;
import com.utils.config.UrlConfigManager;

public class VoteActivity extends BaseActivity {

    private NovelWebView webView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote);
        initLoadingView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initLoadingView() {
        FrameLayout layoutView = (FrameLayout) findViewById(R.id.webview);
        // A view can have only one parent, so an existing web view is removed from its old frame
        // before being added here; a new web view gets the error fallback listener.
        if (webView == null) {
            webView = NovelWebView.create(this);
            webView.setListener(new NovelWebView.WebErrorListener() {
                @Override
                public void onReceivedError(int errorCode, String description,
                                    String failingUrl) {
                    webView.loadUrl("file:///android_asset/404.html");
                }
            });
        } else {
            ((FrameLayout) webView.getParent()).removeAllViews();
        }
        layoutView.addView(webView);
        webView.loadUrl(UrlConfigManager.getInstance().getUrl("VOTE_URL"));
    }

}
