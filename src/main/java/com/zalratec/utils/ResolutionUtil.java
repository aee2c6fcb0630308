package com.zalratec.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.zalratec.ReaderApplication;
import com.zalratec.util.ScreenUtils;

/**
 * Screen sizes for the reading views: the window size as in ScreenUtils, and the real size of the
 * display including system bars.
 */
public class ResolutionUtil {

	public static int dip2px(float dp) {
		return ScreenUtils.dpToPx(dp);
	}

	public static int getScreenWidth() {
		return ScreenUtils.getScreenWidth();
	}

	public static int getScreenHeight() {
		return ScreenUtils.getScreenHeight();
	}

	public static int getScreenWidthReal() {
		return getRealMetrics().widthPixels;
	}

	public static int getScreenHeightReal() {
		return getRealMetrics().heightPixels;
	}

	public static boolean isAccelerometerRotaion() {
		return ScreenUtils.isAutoRotateOn();
	}

	private static DisplayMetrics getRealMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) ReaderApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getRealMetrics(metrics);
		return metrics;
	}
}
