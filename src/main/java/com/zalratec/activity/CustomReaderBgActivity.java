/*
 * The pick button opens a content picker. onActivityResult decodes the chosen image into picture
 * and previews it, and the OK button compresses picture to a JPEG at quality 90. picture is the
 * only state shared by these two steps. OK does nothing while picture is null, and its button is
 * enabled only after a decode returned a bitmap.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.utils.log.Log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks a picture for the custom reading mode and stores it, scaled to the screen, as
 * files/custom_background, where ReadSetting.getCustomBackground reads it. RESULT_OK once stored.
 */
public class CustomReaderBgActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = CustomReaderBgActivity.class.getSimpleName();
    private static final int REQUEST_PICK = 1;

    @AutoFind(viewId = R.id.custom_bg_preview)
    private ImageView preview;
    @AutoFind(viewId = R.id.custom_bg_pick)
    private View pickButton;
    @AutoFind(viewId = R.id.custom_bg_ok)
    private View okButton;

    private Bitmap picture;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_reader_bg);
        pickButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == pickButton) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK);
        } else if (v == okButton && picture != null) {
            OutputStream out = null;
            try {
                out = new FileOutputStream(new File(getFilesDir(), "custom_background"));
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
                setResult(RESULT_OK);
                finish();
            } catch (Exception e) {
                Logger.logException(TAG, e);
                showToastById(R.string.err_modify_fail);
            } finally {
                // The stream is closed on both paths; a failure to close is only logged.
                try {
                    if (out != null) out.close();
                } catch (Exception e) {
                    Logger.logException(TAG, e);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled picker and results that carry no content URI.
        if (requestCode != REQUEST_PICK || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        InputStream in = null;
        try {
            // The first pass, with inJustDecodeBounds, reads only the image size into outWidth and
            // outHeight and allocates no pixels. The stream is then opened again, because the
            // first decode has consumed it.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            in = getContentResolver().openInputStream(data.getData());
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            // Decoded at no more than twice the screen size in each direction.
            options.inSampleSize = 1;
            // Doubling stops as soon as another halving would take either side below the screen.
            // Example: a 4320×7680 image on a 1080×1920 screen gets 2, then 4, then stops because
            // 4320/8 = 540 < 1080, so it decodes at 1080×1920.
            while (options.outWidth / (options.inSampleSize * 2) >= dm.widthPixels
                    && options.outHeight / (options.inSampleSize * 2) >= dm.heightPixels) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            in = getContentResolver().openInputStream(data.getData());
            // If decodeStream returns null, picture becomes null. If an exception is thrown first,
            // picture keeps whatever it held before.
            picture = BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            Logger.logException(TAG, e);
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }
        // The preview and the OK button both follow picture as it stands after the decode.
        preview.setImageBitmap(picture);
        okButton.setEnabled(picture != null);
    }
}
