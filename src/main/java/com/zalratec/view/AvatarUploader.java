/*
 * Drives avatar changes for a host screen: it opens a PhotoDialog, routes the host's activity
 * results through cropping, and when the final result arrives encodes the chosen image and sends
 * it to the account service through JyAccountManager. Only after that request succeeds does it
 * reload the shown head image and send a PNG copy through HeadShotUploader as a second upload. The
 * host must forward its onActivityResult calls here for any of this to run.
 */
package com.zalratec.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.qihoo360.accounts.service.request.HeadShotUploader;
import com.qihoo360.accounts.service.request.listener.HeadShotListener;
import com.zalratec.activity.PhotoDialog;
import com.zalratec.control.UserManager;
import com.zalratec.modal.PersonalInfo;
import com.zalratec.uc.JyAccountManager;
import com.zalratec.util.Base64Utils;
import com.zalratec.util.BitmapUtils;
import com.zalratec.util.ImageOptions;
import com.utils.ImageLoader;
import com.utils.log.Log.LogUtils;
import com.utils.HttpClient.HttpCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 头像上传器
 */
public class AvatarUploader {
	private static final String logTag = AvatarUploader.class.getSimpleName();

	private PhotoDialog photoDialog;
	private ImageView headView;
	private Context context;
	/**
	 * Main looper of the host, handed to HeadShotUploader; it stays null when the host is neither
	 * an Activity nor a support Fragment.
	 */
	private Looper looper;

	public AvatarUploader(Context context, Object host) {
		this.context = context;
		this.headView = null;
		photoDialog = new PhotoDialog(context);
		photoDialog.setHost(host);

		if (host instanceof Activity) {
			looper = ((Activity) host).getMainLooper();
		} else if (host instanceof Fragment) {
			// The Fragment must already be attached, since the result of getActivity() is
			// dereferenced here.
			looper = ((Fragment) host).getActivity().getMainLooper();
		}
	}

	public void setHeadView(ImageView view) {
		this.headView = view;
	}

	public void show2() {
		photoDialog.show();
	}

	/**
	 * Results other than RESULT_OK are dropped, so a cancelled pick or crop leaves the avatar
	 * unchanged. Codes 100 and 101 hand an image Uri to the dialog for cropping, and 103 uploads
	 * whatever Uri the dialog holds at that point.
	 */
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (resultCode != Activity.RESULT_OK)
			return;

		switch (requestCode) {
		case 100: // 结果中带有图片 Uri
			// A missing Intent is skipped rather than passing a null Uri on to cropping.
			if (data != null)
				photoDialog.cropPhoto(data.getData());
			break;

		case 101: // 使用对话框保存的图片 Uri
			photoDialog.cropPhoto(photoDialog.getPhotoUri());
			break;

		case 103: // 上传对话框给出的图片
			final Uri iconPath = photoDialog.getPhotoUri();
			uploadHead(iconPath);
			break;
		}
	}

	/**
	 * Returns true only when decoding, encoding or issuing the request throws; a started request
	 * returns false, because its outcome arrives later through the callback.
	 */
	private boolean uploadHead(final Uri iconPath) {
		String path = iconPath.getPath();
		if (!TextUtils.isEmpty(path)) {
			try {
				// The file is decoded through BitmapUtils.decodeScaled with 720 by 1280 bounds and
				// then Base64 encoded for the request body.
				String base64 = Base64Utils.encodeStream(BitmapUtils.decodeScaled(path, 720.0f, 1280.0f));
				JyAccountManager.getInstance().updateHeadPic(context, base64, new HttpCallback() {
					@Override
					public void onSuccess(String result) {
						// The head view is refreshed from the URL held in UserManager's
						// PersonalInfo before the second upload starts.
						refreshHead();
						uploadBitmap(iconPath);
					}

					@Override
					public void onFailure(int code, String error) {
						Toast.makeText(context, "上传头像失败", Toast.LENGTH_SHORT).show();
						LogUtils.debug(logTag, "upload head fail.  code:" + code + " msg:" + error);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(context, "上传头像失败", Toast.LENGTH_SHORT).show();
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Reads the full bitmap through the content resolver and uploads it as PNG with the account's
	 * q and t values. The result is only logged, and I/O failures are printed and swallowed.
	 */
	private void uploadBitmap(Uri iconPath) {
		try {
			if(iconPath != null) {
				Bitmap bmp = MediaStore.Images.Media.getBitmap(context.getContentResolver(), iconPath);
				if(bmp != null) {
					PersonalInfo info = UserManager.getInstance().getPersonalInfo();
					HeadShotUploader headShotUploader = new HeadShotUploader(context,
							UserManager.getInstance().getAccountClient(), looper, new HeadShotListener() {
								
								@Override
								public void onUploadError(int resultcode, int errorCode, String errorMsg) {
									LogUtils.info(logTag, "upload head fail type:" + resultcode + " code:" + errorCode + " msg:" + errorMsg);
								}
								
								@Override
								public void onUploadSuccess(String resp, String t, String q) {
									LogUtils.info(logTag, "upload head success");
								}
							});
					
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Quality falls in proportion to width above 200 px: a 400 px wide bitmap
					// gives (int)(200/400*100) = 50, and an 800 px one gives 25.
					int quality = 100;
					if(bmp.getWidth() > 200) {
						quality = (int)(200.0f/bmp.getWidth()*100);
					}
					bmp.compress(Bitmap.CompressFormat.PNG, quality, bos);
					headShotUploader.uploadHeadShot(info.getQ(), info.getT(), "b", 
							new DataInputStream(new ByteArrayInputStream(bos.toByteArray())), "png");
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing until setHeadView has supplied a view.
	 */
	public void refreshHead() {
		if (headView != null) {
			String url = UserManager.getInstance().getPersonalInfo().getHeadImg();
			ImageLoader.getInstance().displayImage(url, headView, ImageOptions.headOptions);
			LogUtils.info("HeadView", "refresh url:" + url);
		}
	}

}
