/*
 * A dialog whose buttons start the gallery picker or the camera for a head picture; cropPhoto
 * starts a square crop of a given image. Every activity is started through the host set by
 * setHost, so its result arrives in that Activity's or Fragment's onActivityResult with request
 * code 100, 101 or 103. The camera and the crop both write to the same file, head_photo.jpg, in
 * the external cache folder, or in the internal cache when there is none.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.dialog.BaseDialog;

import java.io.File;

/**
 * Asks for a head picture from the gallery (result 100) or the camera (101), and crops it into
 * getPhotoUri (103). The results go to the host, an Activity or a Fragment.
 */
public class PhotoDialog extends BaseDialog implements View.OnClickListener {
    private static final int REQUEST_GALLERY = 100;
    private static final int REQUEST_CAMERA = 101;
    private static final int REQUEST_CROP = 103;
    private static final int HEAD_SIZE = 200;

    /**
     * If host is null or is neither a Fragment nor an Activity, startForResult does nothing, so
     * setHost must be called before a button is tapped.
     */
    private Object host;
    private final Uri photoUri;

    public PhotoDialog(Context context) {
        super(context);
        // getExternalCacheDir returns null when shared storage is unavailable; the internal cache
        // folder is used instead.
        photoUri = Uri.fromFile(new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir()
                : context.getCacheDir(), "head_photo.jpg"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_photo_picker);
        findViewById(R.id.photo_from_gallery).setOnClickListener(this);
        findViewById(R.id.photo_from_camera).setOnClickListener(this);
        findViewById(R.id.photo_cancel).setOnClickListener(this);
    }

    public void setHost(Object host) {
        this.host = host;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    @Override
    public void onClick(View v) {
        // Every button dismisses the dialog first; cancel does nothing more.
        dismiss();
        if (v.getId() == R.id.photo_from_gallery) {
            startForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_GALLERY);
        } else if (v.getId() == R.id.photo_from_camera) {
            startForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, photoUri),
                    REQUEST_CAMERA);
        }
    }

    /**
     * Crops the picture to a square head picture written to getPhotoUri.
     */
    public void cropPhoto(Uri uri) {
        // The extras ask for a 1:1 crop scaled to 200×200 pixels and written to photoUri, not
        // returned as data in the result Intent (return-data false).
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", HEAD_SIZE);
        intent.putExtra("outputY", HEAD_SIZE);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startForResult(intent, REQUEST_CROP);
    }

    private void startForResult(Intent intent, int requestCode) {
        // A Fragment host is checked first so that the result reaches the fragment's
        // onActivityResult.
        if (host instanceof Fragment) {
            ((Fragment) host).startActivityForResult(intent, requestCode);
        } else if (host instanceof Activity) {
            ((Activity) host).startActivityForResult(intent, requestCode);
        }
    }
}
