/*
 * Lets the user replace the profile head image: a click opens the photo dialog, activity results
 * move gallery or camera picks on to cropping, and the cropped picture becomes the bitmap held in
 * the global personal info. That bitmap is shown, written to storage on a background task, and
 * after a successful write its path is recorded and an upload is started. The host must forward
 * its activity results to onActivityResult, and setImageView must be called before anything is
 * displayed.
 */
package com.zalratec.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.zalratec.Global;
import com.zalratec.R;
import com.zalratec.activity.PhotoDialog;
import com.zalratec.control.PersonalInfoUploader;
import com.zalratec.util.StringUtils;
import com.utils.io.SDFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class HeadView {

	private static final String HEAD_IMAGE_FILE_NAME = "/head_img.png";

	private Context mContext;
	private PhotoDialog mPhotoDialog;
	private ImageView mImageView;

	public HeadView(Context context, Object parent) {
		mContext = context;
		mImageView = null;
		// The parent becomes the dialog's host, so the parent receives the activity results and
		// must pass them on here.
		mPhotoDialog = new PhotoDialog(mContext);
		mPhotoDialog.setHost(parent);
	}

	public void setImageView(ImageView imageView) {
		mImageView = imageView;
	}

	public void onClick() {
		mPhotoDialog.show();
	}

	/**
	 * Only RESULT_OK results are handled, and only for request codes 100, 101 and 103; cancelled
	 * results and other codes are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// picked from the gallery
			case 100:
				if (data != null) {
					mPhotoDialog.cropPhoto(data.getData());
				}
				break;

			// taken with the camera
			case 101:
				// A camera result is cropped from the uri kept by the dialog, not from the
				// returned intent.
				mPhotoDialog.cropPhoto(mPhotoDialog.getPhotoUri());
				break;

			// cropped image
			case 103:
				setPicToView(mPhotoDialog.getPhotoUri());
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The old bitmap is recycled only after the new one is on the view, so the view never draws a
	 * recycled bitmap; a failed load keeps the old image.
	 */
	private void setPicToView(Uri uri) {
		if (uri != null) {
			Bitmap emplyHead = Global.sUserInfo.mPersonalInfo.mHeadImg;
			try {
				Bitmap head = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), uri);
				if (head != null) {
					Global.sUserInfo.mPersonalInfo.mHeadImg = head;
					refreshHeadImage();
					if (emplyHead != null) {
						emplyHead.recycle();
					}
					writeHeadImage(Global.sUserInfo.mPersonalInfo.mHeadImg);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private AsyncTask<Bitmap, Object, Boolean> HEAD_IMAGE_WRITER = null;

	/**
	 * A running write is asked to cancel, so only the newest bitmap finishes; a cancelled task
	 * does not reach onPostExecute, so it records no path and starts no upload.
	 */
	void writeHeadImage(Bitmap head) {
		if (HEAD_IMAGE_WRITER != null) {
			HEAD_IMAGE_WRITER.cancel(true);
		}
		HEAD_IMAGE_WRITER = new AsyncTask<Bitmap, Object, Boolean>() {

			@Override
			protected Boolean doInBackground(Bitmap... params) {
				return SDFile.getInstance().writeBitmap(SDFile.getInstance().getPicDir() + "/" + HEAD_IMAGE_FILE_NAME, params[0]);
			}

			@Override
			protected void onPostExecute(Boolean Result) {
				if (Result) {
					Global.getPersonalInfo().setHeadImg(SDFile.getInstance().getPicAbsoluteDir() + "/" + HEAD_IMAGE_FILE_NAME);
					Global.getPersonalInfo().setHeadChange(true);

					PersonalInfoUploader.asyncUploadHead();

					refreshHeadImage();
				}
				HEAD_IMAGE_WRITER = null;
			}
		};
		HEAD_IMAGE_WRITER.execute(head);
	}

	/**
	 * Uses the in-memory bitmap if present, else decodes the recorded file path, else the default
	 * drawable; the result is cached in the global info so later calls skip decoding.
	 */
	public void refreshHeadImage() {
		if (mImageView != null) {
			if ((Global.sUserInfo.mPersonalInfo.mHeadImg == null) && !StringUtils.isEmpty(Global.sUserInfo.mPersonalInfo.getHeadImg())) {
				try {
					Global.sUserInfo.mPersonalInfo.mHeadImg = BitmapFactory.decodeFile(Global.sUserInfo.mPersonalInfo.getHeadImg());
				} catch (Exception e) {
					e.printStackTrace();
					Global.sUserInfo.mPersonalInfo.mHeadImg = null;
				}
			}
			if (Global.sUserInfo.mPersonalInfo.mHeadImg == null) {
				Global.sUserInfo.mPersonalInfo.mHeadImg = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_head);
			}
			mImageView.setImageBitmap(Global.sUserInfo.mPersonalInfo.mHeadImg);
		}
	}

}
