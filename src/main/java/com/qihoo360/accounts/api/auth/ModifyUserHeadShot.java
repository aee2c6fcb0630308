/*
 * Uploads a new head image through HeadShotUploader and reports the outcome to an
 * IUploadHeadSheatListenser, turning each HeadShotListener event into the listener method of the
 * same role. request hands q, t, headType, the image stream and fileType straight on.
 */
package com.qihoo360.accounts.api.auth;

import android.content.Context;
import android.os.Looper;

import com.qihoo360.accounts.api.auth.i.IUploadHeadSheatListenser;
import com.qihoo360.accounts.service.request.HeadShotUploader;
import com.qihoo360.accounts.service.request.config.AccountConfig;
import com.qihoo360.accounts.service.request.listener.HeadShotListener;

import java.io.DataInputStream;

/**
 * 修改头像请求: sends the image through HeadShotUploader (UserIntf.modifyUserHeadShot).
 */
public class ModifyUserHeadShot {

    private final HeadShotUploader uploader;

    public ModifyUserHeadShot(Context context, AccountConfig accountConfig, Looper looper, final IUploadHeadSheatListenser listener) {
        uploader = new HeadShotUploader(context, accountConfig, looper, new HeadShotListener() {
            @Override
            public void onUploadSuccess(String url, String q, String t) {
                // On success the listener gets the url and the q and t values the uploader
                // reports, in that order.
                listener.onRpcSuccess(url, q, t);
            }

            @Override
            public void onUploadError(int errorType, int errorCode, String errorMessage) {
                listener.onRpcError(errorType, errorCode, errorMessage);
            }
        });
    }

    public void request(String q, String t, String headType, DataInputStream in, String fileType) {
        // The stream goes to the uploader as given; this class neither reads nor closes it.
        uploader.uploadHeadShot(q, t, headType, in, fileType);
    }
}
