package com.qihoo.haosou.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** A new download or push message refreshes the marks of the my-info tab. */
public class DownloadPushReceiver extends BroadcastReceiver {
    private final TabMyInfoFragment fragment;

    public DownloadPushReceiver(TabMyInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (fragment.getActivity() != null) {
            fragment.refresh();
        }
    }
}
