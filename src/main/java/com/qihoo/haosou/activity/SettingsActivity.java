/*
 * Settings screen with a back image that finishes it and a night mode row whose click posts a
 * ToggleNightModeEvent on the default bus. The activity does not change the theme itself; that is
 * left to the subscribers of the event.
 */
package com.qihoo.haosou.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou._public.events.ToggleNightModeEvent;
import com.qihoo.haosou.subscribe.vertical.book.R;

/** Browser settings: the night mode switch. */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_haosou_settings);
        ((TextView) findViewById(R.id.back)).setText(R.string.haosou_settings);
        findViewById(R.id.back_img).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.setting_night_mode).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event carries no target state, so each click flips whatever mode the
                // subscriber holds, and two quick clicks toggle twice.
                QEventBus.getEventBus().post(new ToggleNightModeEvent());
            }
        });
    }
}
