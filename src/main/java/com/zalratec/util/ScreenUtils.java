/*
 * Reads screen metrics, orientation and the auto-rotate setting from the application context's
 * resources and the system settings. Every method is static and reads the current values on each
 * call, with nothing cached.
 */
package com.zalratec.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.provider.Settings;

import com.zalratec.ReaderApplication;
import com.zalratec.setting.ReadSetting;
import com.utils.TaskUtils;

public class ScreenUtils {

	/**
	 * Rounds half away from zero. dp 1.5 at density 1.5 gives 2.25 + 0.5 = 2.75, truncated to 2.
	 * dp -2 at density 1.5 gives -3 - 0.5 = -3.5, truncated to -3.
	 */
	public static int dpToPx(float dp) {
		return (int) (dp * getDensity() + (dp >= 0 ? 0.5f : -0.5f));
	}


    public static float getDensity() {
        return ReaderApplication.getAppContext().getResources().getDisplayMetrics().density;
    }

    public static int getDensityDpi() {
        return ReaderApplication.getAppContext().getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Returns the longer pixel side whatever the orientation, for example 1920 for a 1080 x 1920
     * display.
     */
    public static int getMaxScreenSide() {
        int with = ReaderApplication.getAppContext().getResources().getDisplayMetrics().widthPixels;
        int height = ReaderApplication.getAppContext().getResources().getDisplayMetrics().heightPixels;
        return with > height ? with : height ;
    }

    public static int getScreenWidth() {
        return ReaderApplication.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return ReaderApplication.getAppContext().getResources().getDisplayMetrics().heightPixels ;
    }

    /**
     * Width is the full display width. Height loses the status bar unless the reading setting is
     * full screen; for example, 1920 with a 63 px bar gives 1857. The context is used only to get
     * the status bar height.
     */
    public static Point getUsableSize(Context activity) {
        int w ,h ;
        int x = 0, y = 0;
        final Point position = new Point();
        w = ReaderApplication.getAppContext().getResources().getDisplayMetrics().widthPixels;
        h = ReaderApplication.getAppContext().getResources().getDisplayMetrics().heightPixels;

        if (ReadSetting.getInstance().isFullScreen()) {
            x = w;
            y = h;
        } else {
            int statusBarHeight = TaskUtils.getStatusBarHeight(activity);
            x = w;
            y = h - statusBarHeight;
        }
        position.set(x, y);
        return position;
    }

    /**
     * Compares pixel sides, so a square display is not landscape, while isPortrait reads the
     * configuration orientation. The two use different sources and need not be exact opposites.
     */
    public static boolean isLandscape() {
        return ReaderApplication.getAppContext().getResources().getDisplayMetrics().widthPixels > ReaderApplication.getAppContext().getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isPortrait() {
        return ReaderApplication.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /** The screen may follow the sensor only while the system's auto-rotate is on. */
    public static boolean isSensorOrientationSupported() {
        return isAutoRotateOn();
    }

    /**
     * A missing setting prints the exception and counts as off; only the value 1 means on.
     */
    public static boolean isAutoRotateOn() {
        try {
            return Settings.System.getInt(ReaderApplication.getAppContext().getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION) == 1;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
}
