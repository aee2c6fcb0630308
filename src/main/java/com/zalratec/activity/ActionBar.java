/*
 * Binds a shared header inside an activity. If the activity's layout contains the header view, its
 * text becomes the given title and its left image button finishes the activity; if the header is
 * absent, nothing happens.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;

public class ActionBar {
    public static void bindHeader(final Activity activity, String title) {
        View actionbar = activity.findViewById(R.id.actionbar_head);
        if (actionbar != null) {
            TextView txt = (TextView) actionbar.findViewById(R.id.actionbar_content);
            txt.setText(title);

            ImageButton btn = (ImageButton) actionbar.findViewById(R.id.actionbar_imagebutton_left);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }
    }
}
