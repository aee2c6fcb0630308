package com.zalratec.utils;

import android.app.Activity;

import com.zalratec.util.StatusBarUtil;

/**
 * Tints the status bar of an activity whose content fits the system windows.
 */
public class SystemBarTintManager {

	public static void useSystemBar(Activity activity, int colorRes) {
		StatusBarUtil.setStatusBarColor(activity, colorRes);
	}
}
