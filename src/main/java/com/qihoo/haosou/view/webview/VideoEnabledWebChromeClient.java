/*
 * Keeps the view and callback the WebView hands over when a page goes full screen, and posts a
 * FullScreenEvent to show it or take it away. isVideoFullscreen answers from whether that view is
 * still held.
 */
package com.qihoo.haosou.view.webview;

import android.view.View;
import android.webkit.WebChromeClient;

import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.events.FullScreenEvent;

/** Chrome client of a browser tab that puts a page's video full screen through FullScreenEvent. */
public class VideoEnabledWebChromeClient extends WebChromeClient {
    private View videoView;
    private CustomViewCallback videoCallback;

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        videoView = view;
        videoCallback = callback;
        QEventBus.getEventBus().post(new FullScreenEvent(view, true));
    }

    @Override
    public void onHideCustomView() {
        // A hide with no shown view is ignored, so a repeated hide posts no second event.
        if (videoView == null) {
            return;
        }
        QEventBus.getEventBus().post(new FullScreenEvent(videoView, false));
        videoView = null;
        if (videoCallback != null) {
            // The callback is told after the event is posted and then dropped, so it is called at
            // most once per shown view.
            videoCallback.onCustomViewHidden();
            videoCallback = null;
        }
    }

    public boolean isVideoFullscreen() {
        return videoView != null;
    }
}
