package com.qihoo.haosou.events;

import android.view.View;

/** Enters (fullScreen) or leaves full-screen video; view is the video's custom view. */
public class FullScreenEvent {
    public View view;
    public final boolean fullScreen;

    public FullScreenEvent(View view, boolean fullScreen) {
        this.view = view;
        this.fullScreen = fullScreen;
    }
}
