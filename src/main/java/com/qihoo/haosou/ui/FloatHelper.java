package com.qihoo.haosou.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.qihoo.haosou.activity.FloatWinGuideActivity;

/** The floating search window: until the system allows it, the guide screen is shown once. */
public class FloatHelper {

    public FloatHelper(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(activity)
                && !activity.getSharedPreferences("urlconfig_name", Activity.MODE_PRIVATE).getBoolean("float_guide_shown", false)) {
            activity.getSharedPreferences("urlconfig_name", Activity.MODE_PRIVATE).edit().putBoolean("float_guide_shown", true).apply();
            activity.startActivity(new Intent(activity, FloatWinGuideActivity.class));
        }
    }
}
