/*
 * Reads a JSON string from the "json" intent extra, puts its "title" in the title text, and loads
 * its "url" into the image view through the shared HttpManager image loader.
 */
package com.qihoo.haosou.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.qihoo.haosou._public.http.HttpManager;
import com.qihoo.haosou.msearchpublic.util.Logger;
import com.qihoo.haosou.subscribe.vertical.book.R;

import org.json.JSONException;
import org.json.JSONObject;

/** Shows one wallpaper given as JSON in the "json" extra (its "title" and picture "url"). */
public class WallpaperDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper_details);
        findViewById(R.id.back_img).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        try {
            // Text that is not a JSON object throws JSONException, which is logged; the screen
            // then shows with neither title nor image.
            JSONObject json = new JSONObject(getIntent().getStringExtra("json"));
            ((TextView) findViewById(R.id.back)).setText(json.optString("title"));
            ImageView image = (ImageView) findViewById(R.id.wallpaper_image);
            // Passing 0 for both resource ids sets no placeholder or error image. The picture
            // appears once it is loaded, straight from the 32-entry memory cache when it is
            // already there.
            HttpManager.getInstance().getImageLoader().get(json.optString("url"),
                    ImageLoader.getImageListener(image, 0, 0));
        } catch (JSONException e) {
            Logger.printException(e);
        }
    }
}
