package com.qihoo.haosou.view.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** Thin loading bar over a page; hidden once the page has loaded. */
public class PageProgressView extends ProgressBar {

    public PageProgressView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setMax(100);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        setVisibility(progress >= 100 ? GONE : VISIBLE);
    }
}
