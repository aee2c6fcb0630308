/*
 * Lays out the message screen, sets its title, makes the back image close it, and stores false
 * under "msginfo_icon" in the shared "urlconfig_name" preferences.
 */
package com.qihoo.haosou.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;

/** Message screen; opening it clears the "new message" mark of the my-info tab. */
public class MsgInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_haosou_msginfo);
        ((TextView) findViewById(R.id.back)).setText(R.string.haosou_msg_info);
        findViewById(R.id.back_img).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // MODE_MULTI_PROCESS is the same mode SessionManager uses for this file. apply changes the
        // value in memory at once and writes it to disk later.
        getSharedPreferences("urlconfig_name", Context.MODE_MULTI_PROCESS).edit()
                .putBoolean("msginfo_icon", false).apply();
    }
}
