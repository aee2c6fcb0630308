package com.qihoo.haosou.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** A finished download of the system is passed on to the browser screens as "brocast_download". */
public class DownloadBrocastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            context.sendBroadcast(new Intent("brocast_download").setPackage(context.getPackageName()));
        }
    }
}
