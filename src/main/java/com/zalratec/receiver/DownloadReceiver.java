/*
 * Reacts to download-complete broadcasts for files saved under the app's public download folder.
 * The constructor resolves that folder once. onReceive looks the download id up in the system
 * DownloadManager and ignores files outside the folder. On success it sets the config flag that a
 * new ebook is available; on failure it shows a short toast with the file name and a failure
 * message.
 */
package com.zalratec.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.control.ConfigManager;
import com.utils.io.CloseUtil;

import java.io.File;

public class DownloadReceiver extends BroadcastReceiver {
    private String downloadDir = null;
    private String finishFailText = "";

    public DownloadReceiver() {
        try {
            // Any error here leaves downloadDir null, which makes onReceive ignore every
            // broadcast.
            File downloadDirFile = Environment.getExternalStoragePublicDirectory("/hsreader-download");
            downloadDir = downloadDirFile.getAbsolutePath();
        } catch (Throwable e) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.isEmpty(downloadDir) || !((intent != null) & (context != null))) {
            return;
        }
        if (intent.hasExtra("extra_download_id")) {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) {
                return;
            }
            long downloadId = intent.getLongExtra("extra_download_id", -1L);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = null;
            try {
                cursor = dm.query(query);
                if (cursor != null && cursor.moveToFirst()) {
                    String localFilename = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    // The prefix check restricts handling to files in this app's download folder;
                    // downloads saved elsewhere are ignored.
                    if (!TextUtils.isEmpty(localFilename) && localFilename.startsWith(downloadDir)) {
                        int downloadState = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (downloadState == DownloadManager.STATUS_SUCCESSFUL) {
                            ConfigManager.setEbookDownloadHasNew(true);
                            return;
                        }
                        if (downloadState == DownloadManager.STATUS_FAILED){
                            // The failure text is loaded once and reused for later broadcasts to
                            // this instance.
                            if (TextUtils.isEmpty(finishFailText)) {
                                finishFailText = context.getString(R.string.community_dowload_finish_fail);
                            }
                            // Drops the folder path and its separator, so /dir/book.txt under /dir
                            // shows as book.txt followed by the failure text.
                            Toast.makeText(context, localFilename.substring(downloadDir.length() + 1)+ finishFailText, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } finally {
                // Closes the cursor on every path, including the early return after success.
                CloseUtil.close(cursor);
            }
        }
    }
}
