package com.qihoo.haosou.fragment;

/** Posted on the BrowserFragment bus when the browser is hidden or shown. */
public class FragmentVisibilityEvent {
    public final boolean hidden;

    public FragmentVisibilityEvent(boolean hidden) {
        this.hidden = hidden;
    }
}
