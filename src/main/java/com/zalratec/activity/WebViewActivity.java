package com.zalratec.activity;

import android.app.Activity;
import android.content.Intent;

/**
 * The in-app web page opened by URL alone; the page names itself.
 */
public class WebViewActivity extends ReaderWebActivity {

    public static void start(Activity activity, String url) {
        activity.startActivity(new Intent(activity, WebViewActivity.class).putExtra("url", url));
    }
}
